/*
 * Pins the first endpoint seen under a consent value. A different endpoint is then refused until
 * consent changes.
 */
package com.torbeza.vpn.share

/** Épingle le point d'accès pendant une session et exige un nouveau consentement sur un autre réseau. */
class ShareResumeGuard {
    private var generation: Long? = null
    private var pinned: ShareEndpoint? = null

    enum class Decision { WAIT, ALLOW, REQUIRE_CONSENT }

    fun observe(consent: Long, requested: Boolean, endpoint: ShareEndpoint?): Decision {
        // A new consent value, or a request that is no longer active, forgets the pinned endpoint.
        if (generation != consent || !requested) {
            generation = consent
            pinned = null
        }
        if (!requested || endpoint == null) return Decision.WAIT
        val bound = pinned
        // REQUIRE_CONSENT leaves the pin untouched, so returning to the original endpoint is
        // allowed again.
        if (bound != null && bound != endpoint) return Decision.REQUIRE_CONSENT
        pinned = endpoint
        return Decision.ALLOW
    }
}
