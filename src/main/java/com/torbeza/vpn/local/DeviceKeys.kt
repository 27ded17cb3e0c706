/*
 * Abstracts the device key behind a string fingerprint and an unwrap operation, so code can depend
 * on this interface rather than on a concrete key source.
 */
package com.torbeza.vpn.local

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface DeviceKeys {
    fun fingerprint(): String

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, UnrecoverableKeyException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * The declared exceptions cover key store lookup, cipher setup and decryption failures.
     */
    fun unwrap(wrapped: ByteArray): ByteArray
}
