package com.torbeza.vpn.ui

/** Returns the tab index unchanged. */
internal object IdentityInt : (Int) -> Int { override fun invoke(i: Int) = i }
