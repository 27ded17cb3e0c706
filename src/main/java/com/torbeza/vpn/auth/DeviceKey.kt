/*
 * Keeps an RSA key pair in the Android Keystore and uses it to receive secrets from a server.
 * publicKeyB64 creates the pair on first use and exports the public half. The server can use that
 * public half to wrap an AES key with RSA-OAEP. unwrap turns a wrapped key back into raw key
 * bytes, while decrypt does the unwrap and an AES-GCM decryption of a payload in one step. The
 * keystore object is loaded once and shared by every call.
 */
package com.torbeza.vpn.auth

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Clé RSA de l'appareil dans l'Android Keystore : la clé privée ne sort jamais du coffre.
 */
object DeviceKey {
    private const val ALIAS = "kala_pro_device_key_v1" // clé RSA-OAEP-SHA1
    private val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * Pins SHA-1 for both the OAEP hash and MGF1, so the sender must use the same padding. The key
     * is generated with SHA-1 among its allowed digests so the keystore accepts this spec.
     */
    private val oaep = OAEPParameterSpec(
        "SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT,
    )

    /** Clé publique au format X.509 SubjectPublicKeyInfo, base64. La paire est
     *  générée si elle n'existe pas encore. */
    fun publicKeyB64(): String {
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                .apply {
                    initialize(
                        KeyGenParameterSpec.Builder(
                            ALIAS,
                            // DECRYPT seul.
                            KeyProperties.PURPOSE_DECRYPT,
                        )
                            .setKeySize(2048)
                            .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .build(),
                    )
                }
                .generateKeyPair()
        }
        // The public key comes from the certificate the keystore holds under the alias; encoded
        // yields X.509 SubjectPublicKeyInfo bytes, which are then base64-encoded without line
        // breaks.
        val pub = store.getCertificate(ALIAS).publicKey.encoded
        return Base64.encodeToString(pub, Base64.NO_WRAP)
    }

    /** SubjectPublicKeyInfo brut. */
    fun spki(): ByteArray = Base64.decode(publicKeyB64(), Base64.NO_WRAP)

    /** Déballe la clé AES (RSA-OAEP-SHA1) livrée par le serveur. */
    fun unwrap(wrapped: ByteArray): ByteArray {
        publicKeyB64() // s'assure que la clé existe
        val key = store.getKey(ALIAS, null) as PrivateKey
        return Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(Cipher.DECRYPT_MODE, key, oaep)
        }.doFinal(wrapped)
    }

    /** « Fabricant Modèle » de cet appareil. */
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Déchiffre en mémoire un contenu AES-GCM dont la clé AES est enveloppée en RSA-OAEP.
     * Retourne le texte brut (UTF-8).
     */
    fun decrypt(key: String, iv: String, ct: String): String {
        val privateKey = store.getKey(ALIAS, null) as PrivateKey
        val aes = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(Cipher.DECRYPT_MODE, privateKey, oaep)
        }.doFinal(Base64.decode(key, Base64.NO_WRAP))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The GCM tag length is fixed at 128 bits. doFinal checks the tag and throws if the
            // ciphertext, IV or key do not match, so mismatched input never yields text.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        }
        return gcm.doFinal(Base64.decode(ct, Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }
}
