package com.torbeza.vpn.ui

/** Sekme indeksini olduğu gibi döndürür. */
internal object IdentityInt : (Int) -> Int { override fun invoke(i: Int) = i }
