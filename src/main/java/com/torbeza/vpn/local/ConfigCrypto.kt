/*
 * Turns a config payload (name, protocol, JSON config, metadata) into a text token and back. seal
 * serialises the payload to JSON and encrypts it with AES-GCM under a key chosen by the mode. It
 * stores IV, ciphertext, salt and, in DEVICES mode, per-recipient RSA-wrapped keys in a JSON
 * envelope, then gzips it and base64url-encodes it behind PREFIX. open walks the same path in
 * reverse and returns an Opened value for every outcome instead of throwing. The mode code is also
 * fed into the GCM additional data, so changing the envelope's "m" field makes decryption fail.
 */
package com.torbeza.vpn.local

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * Chiffrement des fichiers KALA.
 * Format : "KALA1:" + base64url(gzip(JSON enveloppe)).
 *
 * 3 modes :
 *  - DEVICES  : clé AES aléatoire, re-wrappée en RSA-OAEP pour chaque appareil
 *  - PASSWORD : clé = PBKDF2-SHA256(mdp, sel, 200 000 itérations)
 *  - OPEN     : clé dérivée du sel seul (fichier visible de tous)
 */
object ConfigCrypto {

    const val PREFIX = "KALA1:"
    const val ID_PREFIX = "KALA-ID1:"
    /**
     * PBKDF2 iteration count; changing it makes existing PASSWORD files derive a different key and
     * fail to open.
     */
    private const val ITERATIONS = 200_000

    /**
     * The short code is what is written to the envelope's "m" field and the AAD; open looks modes
     * up by it, so codes must stay unique and unchanged.
     */
    enum class Mode(val code: String) { DEVICES("d"), PASSWORD("p"), OPEN("o") }

    data class Payload(
        val name: String,
        val protocol: String,
        val cfg: JSONObject,
        val meta: ConfigMeta
    )

    /**
     * NotForThisDevice carries the local fingerprint for display, and NeedPassword means open
     * should be called again with a password.
     */
    sealed interface Opened {
        object NeedPassword : Opened
        data class NotForThisDevice(val myId: String) : Opened
        data class Ok(val payload: Payload) : Opened
        data class Invalid(val reason: String) : Opened
    }

    private val urlEnc = Base64.getUrlEncoder().withoutPadding()
    private val urlDec = Base64.getUrlDecoder()
    private val rnd = SecureRandom()

    // ---------- utilitaires base64url / identité ----------

    fun b64(b: ByteArray): String = urlEnc.encodeToString(b)
    /**
     * Trimming first tolerates whitespace or newlines around pasted text; any other invalid
     * character makes the decoder throw.
     */
    fun unb64(s: String): ByteArray = urlDec.decode(s.trim())

    /** Empreinte 12 hex (48 bits) de la clé publique : SHA-256 tronqué. */
    fun fingerprint(spki: ByteArray): String {
        // The hex string is 64 characters and take(12) keeps the first 6 bytes in uppercase; open
        // compares this exact format against keys.fingerprint().
        val d = MessageDigest.getInstance("SHA-256").digest(spki)
        return d.joinToString("") { "%02X".format(it) }.take(12)
    }

    /**
     * For example "A1B2C3D4E5F6" becomes "A1B2-C3D4-E5F6".
     */
    fun pretty(fp: String): String = fp.chunked(4).joinToString("-")

    fun deviceCode(spki: ByteArray): String = ID_PREFIX + b64(spki)
    fun spkiFromDeviceCode(code: String): ByteArray =
        unb64(code.trim().removePrefix(ID_PREFIX))

    // ---------- scellage ----------

    /**
     * Scelle une config.
     * @param recipients liste des clés SPKI (mode DEVICES, non vide)
     * @param password mot de passe (mode PASSWORD)
     */
    fun seal(
        p: Payload,
        mode: Mode,
        recipients: List<ByteArray> = emptyList(),
        password: String? = null
    ): String {
        // A new salt is drawn for every seal; in DEVICES mode it is stored but plays no part in
        // the key.
        val salt = ByteArray(16).also { rnd.nextBytes(it) }
        val key = when (mode) {
            Mode.DEVICES -> {
                require(recipients.isNotEmpty()) { "Aucun appareil destinataire" }
                // Random 32-byte key, so AES-256; its only copies leave this method wrapped per
                // recipient.
                ByteArray(32).also { rnd.nextBytes(it) }
            }
            Mode.PASSWORD -> pbkdf2(requireNotNull(password) { "Mot de passe requis" }, salt)
            Mode.OPEN -> openKey(salt)
        }
        // 12-byte random nonce, the standard GCM size; GCM needs a nonce that is not repeated
        // under the same key.
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val ct = gcm(Cipher.ENCRYPT_MODE, key, iv, aad(mode),
            payloadJson(p).toString().toByteArray(Charsets.UTF_8))

        // "v" is checked by open, and "ct" holds the ciphertext with the 16-byte GCM tag appended.
        val env = JSONObject()
            .put("v", 1).put("m", mode.code)
            .put("iv", b64(iv)).put("ct", b64(ct)).put("s", b64(salt))
        if (mode == Mode.DEVICES) {
            val arr = JSONArray()
            for (spki in recipients) {
                // Every recipient wraps the same AES key under its own public key; the stored
                // fingerprint lets open find its entry without trying each one.
                val w = wrap(spki, key)
                arr.put(JSONObject().put("f", fingerprint(spki)).put("w", b64(w)))
            }
            env.put("k", arr)
        }
        return PREFIX + b64(gzip(env.toString().toByteArray(Charsets.UTF_8)))
    }

    // ---------- ouverture ----------

    fun open(text: String, keys: DeviceKeys, password: String? = null): Opened {
        // Any exception here, such as bad base64, a missing JSON field, a gzip error or an unwrap
        // failure, ends in the outer catch as Invalid.
        return try {
            val body = text.trim()
            require(body.startsWith(PREFIX)) { "Format non reconnu" }
            val env = JSONObject(String(gunzip(unb64(body.removePrefix(PREFIX))), Charsets.UTF_8))
            require(env.getInt("v") == 1) { "Version de fichier non prise en charge" }
            val mode = Mode.values().firstOrNull { it.code == env.getString("m") }
                ?: error("Mode inconnu")
            val iv = unb64(env.getString("iv"))
            val ct = unb64(env.getString("ct"))
            val salt = unb64(env.getString("s"))

            val key = when (mode) {
                Mode.DEVICES -> {
                    val myFp = keys.fingerprint()
                    val arr = env.getJSONArray("k")
                    // Only the first entry with a matching fingerprint is used; if none matches,
                    // open returns early before any decryption.
                    val entry = (0 until arr.length()).map { arr.getJSONObject(it) }
                        .firstOrNull { it.getString("f") == myFp }
                        ?: return Opened.NotForThisDevice(myFp)
                    keys.unwrap(unb64(entry.getString("w")))
                }
                Mode.PASSWORD -> {
                    // A null password stops before key derivation; an empty string is still passed
                    // to PBKDF2.
                    if (password == null) return Opened.NeedPassword
                    pbkdf2(password, salt)
                }
                Mode.OPEN -> openKey(salt)
            }
            // A failed tag check throws here; in PASSWORD mode a wrong password is the usual
            // cause, otherwise the ciphertext, IV or mode was altered.
            val plain = try {
                gcm(Cipher.DECRYPT_MODE, key, iv, aad(mode), ct)
            } catch (e: Exception) {
                return Opened.Invalid(
                    if (mode == Mode.PASSWORD) "Mot de passe incorrect"
                    else "Fichier modifié ou corrompu"
                )
            }
            val j = JSONObject(String(plain, Charsets.UTF_8))
            Opened.Ok(payloadFromJson(j))
        } catch (e: Exception) {
            // Short exception messages, such as the require texts above, are shown as they are;
            // longer or missing ones become a generic text.
            Opened.Invalid(e.message?.takeIf { it.length < 80 } ?: "Fichier invalide")
        }
    }

    // ---------- internes ----------

    private fun payloadJson(p: Payload): JSONObject = JSONObject()
        .put("n", p.name).put("p", p.protocol)
        .put("c", p.cfg).put("m", p.meta.toJson())

    private fun payloadFromJson(j: JSONObject): Payload = Payload(
        name = j.getString("n"),
        protocol = j.getString("p"),
        cfg = j.getJSONObject("c"),
        meta = metaFromJson(j.getJSONObject("m"))
    )

    /**
     * For example PASSWORD mode gives the bytes of "kala1|p".
     */
    private fun aad(mode: Mode): ByteArray = ("kala1|${mode.code}").toByteArray(Charsets.UTF_8)

    /** Clé du mode OPEN : sha256("KALA-OPEN-V1" ++ sel). */
    private fun openKey(salt: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256")
            .digest("KALA-OPEN-V1".toByteArray(Charsets.UTF_8) + salt)

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // A 256-bit output gives a 32-byte AES key, the same length as the DEVICES and OPEN keys.
        return f.generateSecret(
            PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        ).encoded
    }

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // 128-bit tag, matching the 16 bytes appended by encryption.
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(aad)
        return c.doFinal(data)
    }

    /**
     * OAEP digest and MGF1 are fixed explicitly to SHA-1; whoever unwraps must use the same
     * parameters or RSA decryption fails.
     */
    private val oaep = OAEPParameterSpec(
        "SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT
    )

    private fun wrap(spki: ByteArray, key: ByteArray): ByteArray {
        // Bytes must be an X.509 SubjectPublicKeyInfo RSA key; anything else throws and aborts
        // seal.
        val pub = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(spki))
        val c = Cipher.getInstance("RSA/ECB/OAEPPadding")
        c.init(Cipher.ENCRYPT_MODE, pub, oaep)
        return c.doFinal(key)
    }

    private fun gzip(b: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        // Closing the gzip stream writes its trailer, so the buffer is read only after use ends.
        GZIPOutputStream(o).use { it.write(b) }
        return o.toByteArray()
    }

    private fun gunzip(b: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(b)).use { g ->
        val o = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = g.read(buf)
            if (n < 0) break
            // Caps the output at 1,000,000 bytes before writing; for example, 995,000 held plus an
            // 8,192-byte read throws, and open reports this message as Invalid.
            if (o.size() + n > 1_000_000) throw IllegalArgumentException("Fichier trop volumineux")
            o.write(buf, 0, n)
        }
        o.toByteArray()
    }
}
