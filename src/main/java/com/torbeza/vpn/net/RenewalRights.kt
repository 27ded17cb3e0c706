package com.torbeza.vpn.net

object RenewalRights {
  const val REFRESH_AHEAD_MS = 3 * 60_000L
  const val RETRY_MS = 30_000L

  fun shouldRefresh(
    now: Long,
    local: Long?,
    cachedAccount: Long?,
    ackAccount: Long?,
    lastAttempt: Long,
    elapsed: Long,
  ): Boolean {
    if (lastAttempt != 0L && elapsed - lastAttempt < RETRY_MS) return false
    return cachedAccount != ackAccount || local == null || local - now <= REFRESH_AHEAD_MS
  }

  fun shorten(local: Long?, ackAccount: Long?): Long? =
    ackAccount?.let { minOf(local ?: it, it) } ?: local

  // Only an unchanged revision with matching account timestamps yields a confirmed
  // expiry, capped by the fresh account value and required to lie in the future.
  fun confirmedUntil(
    configUntil: Long,
    freshAccount: Long?,
    ackAccount: Long?,
    now: Long,
    sameRevision: Boolean,
  ): Long? {
    if (!sameRevision ||
      configUntil !in 1L until (1L shl 53) ||
      freshAccount != ackAccount) return null
    return minOf(configUntil, freshAccount ?: configUntil).takeIf { it > now }
  }
}
