/*
 * Holds one profile's identity, protocol, region and optional expiry and removal times.
 */
package com.torbeza.vpn.net

data class ProfileInfo(
  val id: String,
  val name: String,
  val protocol: String,
  val region: String,
  val countryCode: String?,
  val expiresAt: String? = null,
  val expired: Boolean = false,
  val removalAt: String? = null,
)
