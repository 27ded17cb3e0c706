/*
 * Exposes the device key through the DeviceKeys interface. The fingerprint, device code and
 * display id all derive through ConfigCrypto from the same DeviceKey.spki() bytes. unwrap hands
 * wrapped data to DeviceKey.unwrap and declares its key store and cipher exceptions.
 */
package com.torbeza.vpn.local

import com.torbeza.vpn.auth.DeviceKey

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object AndroidDeviceKeys : DeviceKeys {
    override fun fingerprint(): String = ConfigCrypto.fingerprint(DeviceKey.spki())

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, UnrecoverableKeyException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    override fun unwrap(wrapped: ByteArray): ByteArray = DeviceKey.unwrap(wrapped)
    fun deviceCode(): String = ConfigCrypto.deviceCode(DeviceKey.spki())
    /**
     * Formats the result of fingerprint(), so the display id always tracks that value.
     */
    fun prettyId(): String = ConfigCrypto.pretty(fingerprint())
}
