/*
 * Wraps a private preferences file in typed properties, each getter reading a key with its default
 * and each setter writing through apply(), so no value is cached in the object. The companion
 * holds fixed defaults and helpers: random text for the hotspot proxy credentials, which are
 * created on first read and then kept, and an IPv4 check. ipRanges is the one property with extra
 * logic, passing any earlier stored value once through IpRangeDefaults.migrate before normal
 * reads.
 */
package com.torbeza.vpn.settings

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * Persistent app preferences: onboarding flag, theme mode, general options and security options.
 *
 * Backed by [SharedPreferences].
 */
class AppSettings(ctx: Context) {
    companion object {
        /** Default IP ranges. */
        const val DEFAULT_IP_RANGES =
            "10.41;10.42;10.43;10.44;10.45;10.46;10.47;10.48;10.51;" +
            "10.61;10.62;10.63;10.65;10.66;10.67;10.68;10.71;10.72;10.73;" +
            "10.74;10.75;10.76;10.77;" +
            "10.101;10.102;10.143;10.161;10.165;10.191;10.192;10.193;" +
            "10.194;10.195;10.196;10.197;10.198;10.199;10.204;10.205;" +
            "10.206;10.207;10.208;10.209;10.212;10.213;10.214;10.215;" +
            "10.216;10.217;10.218;10.219;10.220;10.221;10.222;10.223;" +
            "10.224;10.225;10.226;10.227;10.228;10.229;10.230;" +
            "100."

        /** Local HTTP proxy port used by the hotspot sharing feature. */
        const val HOTSPOT_HTTP_PORT = 10809
        /** Local SOCKS proxy port used by the hotspot sharing feature. */
        const val HOTSPOT_SOCKS_PORT = 10810

        /**
         * Draws n characters from a 31-character alphabet with SecureRandom; the alphabet leaves
         * out i, l, o, 0 and 1.
         */
        private fun randomText(n: Int): String {
            val chars = "abcdefghjkmnpqrstuvwxyz23456789"
            val r = SecureRandom()
            return (1..n).map { chars[r.nextInt(chars.length)] }.joinToString("")
        }

        private val IPV4 =
            Regex("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$")

        /** Checks whether the trimmed string is a dotted IPv4 address. */
        fun isIpv4(s: String): Boolean = IPV4.matches(s.trim())
    }

    /**
     * This is a separate file from the usage store, so clearing that store leaves these settings
     * intact.
     */
    private val p = ctx.getSharedPreferences("kala_settings", Context.MODE_PRIVATE)

    var onboardingDone: Boolean
        get() = p.getBoolean("onboarding_done", false)
        set(v) { p.edit().putBoolean("onboarding_done", v).apply() }

    /** True once the onboarding flag has been stored, whatever its value. */
    val hasOnboardingFlag: Boolean get() = p.contains("onboarding_done")

    var themeMode: Int
        get() = p.getInt("theme_mode", 0)
        set(v) { p.edit().putInt("theme_mode", v).apply() }

    /**
     * Defaults to true, unlike most other flags here, which default to false.
     */
    var autoReconnect: Boolean
        get() = p.getBoolean("auto_reconnect", true)
        set(v) { p.edit().putBoolean("auto_reconnect", v).apply() }

    var adblock: Boolean
        get() = p.getBoolean("adblock", false)
        set(v) { p.edit().putBoolean("adblock", v).apply() }

    /** User dismissed the battery-optimization warning. */
    var batteryWarningDismissed: Boolean
        get() = p.getBoolean("battery_warning_dismissed", false)
        set(v) { p.edit().putBoolean("battery_warning_dismissed", v).apply() }

    // --- Security settings ---

    /** Block QUIC/HTTP3; enabled by default. */
    var blockQuic: Boolean
        get() = p.getBoolean("block_quic", true)
        set(v) { p.edit().putBoolean("block_quic", v).apply() }

    /** Share the tunnel through the local hotspot proxy ports. */
    var hotspot: Boolean
        get() = p.getBoolean("hotspot", false)
        set(v) { p.edit().putBoolean("hotspot", v).apply() }

    /** Random hotspot proxy user name (generated once, stable across restarts). */
    val hotspotUser: String
        get() = p.getString("hs_user", null) ?: ("kala" + randomText(4)).also {
            // Persisted on first read so the user name, "kala" plus four random characters, stays
            // the same afterwards.
            p.edit().putString("hs_user", it).apply()
        }

    /** Random hotspot proxy password (generated once, stable across restarts). */
    val hotspotPass: String
        get() = p.getString("hs_pass", null) ?: randomText(10).also {
            p.edit().putString("hs_pass", it).apply()
        }

    /** Regenerate the shared hotspot proxy password. */
    fun renewHotspotPass(): String = randomText(10).also {
        // Overwrites the stored password and returns the new one, which hotspotPass then reads
        // back.
        p.edit().putString("hs_pass", it).apply()
    }

    /**
     * Semicolon-separated IP ranges. Existing stored values are migrated exactly once
     * to the current migration table.
     */
    var ipRanges: String
        @Synchronized get() {
            // Null means no value has been stored.
            val raw = p.getString("ip_ranges", null)
            // Once the flag is set, reads skip migration and fall back to DEFAULT_IP_RANGES only
            // when nothing is stored.
            if (p.getBoolean("ip_ranges_201_applied", false)) {
                return raw ?: DEFAULT_IP_RANGES
            }
            // Runs at most once per stored file, because the result and the flag are written
            // together and later reads take the early return; a null raw is passed through as
            // well.
            val migrated = IpRangeDefaults.migrate(raw)
            p.edit()
                .putString("ip_ranges", migrated)
                .putBoolean("ip_ranges_201_applied", true)
                .apply()
            return migrated
        }
        @Synchronized set(v) {
            // Setting the flag here keeps a value the user chose from being passed to migrate on a
            // later read.
            p.edit().putString("ip_ranges", v).putBoolean("ip_ranges_201_applied", true).apply()
        }

    /** Custom DNS servers, stored trimmed. Empty by default. */
    var dns1: String
        get() = p.getString("dns1", "") ?: ""
        set(v) { p.edit().putString("dns1", v.trim()).apply() }
    /**
     * Same as dns1: defaults to empty and is trimmed on write.
     */
    var dns2: String
        get() = p.getString("dns2", "") ?: ""
        set(v) { p.edit().putString("dns2", v.trim()).apply() }

    var mtu: Int
        get() = p.getInt("mtu", 0)
        set(v) { p.edit().putInt("mtu", v).apply() }

    var killSwitch: Boolean
        get() = p.getBoolean("kill_switch", false)
        set(v) { p.edit().putBoolean("kill_switch", v).apply() }

    var ipv6Tunnel: Boolean
        get() = p.getBoolean("ipv6_tunnel", false)
        set(v) { p.edit().putBoolean("ipv6_tunnel", v).apply() }

    /** Per-app split tunneling mode; 0 by default. */
    var splitMode: Int
        get() = p.getInt("split_mode", 0)
        set(v) { p.edit().putInt("split_mode", v).apply() }

    /** Selected package names for per-app split tunneling. */
    var splitApps: Set<String>
        get() = p.getStringSet("split_apps", emptySet()) ?: emptySet()
        set(v) { p.edit().putStringSet("split_apps", v).apply() }

    /** MUX multiplexing — always on (not user-toggleable). */
    val mux: Boolean get() = MuxPolicy.enabled
    /**
     * Fixed at 4 and never stored, like mux.
     */
    val muxConcurrency: Int get() = MuxPolicy.concurrency
}
