// Stand-in for the device's keystore (a host part): registered by the tests and the start, not app code.
package com.torbeza.vpn.stubs

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.asn1.*
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.*
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.util.*
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: software keys kept
 * in a process-wide map (per Robolectric sandbox). KeyStore "AndroidKeyStore", KeyGenerator "AES" and
 * KeyPairGenerator "RSA", both initialised with a KeyGenParameterSpec whose keystoreAlias names the entry.
 * Keys are plain JDK keys, so Cipher/Signature come from the ordinary providers.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Robolectric stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    class Entry(val key: Key?, val cert: Certificate?, val created: Date = Date())

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.cert
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.cert?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { entries[alias] = Entry(null, cert) }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries[alias]?.key != null
        override fun engineIsCertificateEntry(alias: String) = entries[alias]?.let { it.key == null } ?: false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.cert == cert }?.key
        // the JDK default demands a password for key entries; Android's keystore takes null
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { e ->
                when (val k = e.key) {
                    is PrivateKey -> KeyStore.PrivateKeyEntry(k, arrayOf(e.cert))
                    is SecretKey -> KeyStore.SecretKeyEntry(k)
                    else -> KeyStore.TrustedCertificateEntry(e.cert)
                }
            }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = specOf(params) }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "not initialised" }
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 128) / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { entries[s.keystoreAlias] = Entry(it, null) }
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = specOf(params) }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun generateKeyPair(): KeyPair {
            val s = checkNotNull(spec) { "not initialised" }
            // our provider sits last, so this is SunRsaSign (or Conscrypt), never ourselves
            val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(if (s.keySize > 0) s.keySize else 2048) }.generateKeyPair()
            entries[s.keystoreAlias] = Entry(kp.private, selfSigned(kp, s))
            return kp
        }

        /** Self-signed X.509 certificate from the spec's subject/serial/dates, built with bcprov's ASN.1 only. */
        private fun selfSigned(kp: KeyPair, s: KeyGenParameterSpec): Certificate {
            val sigAlg = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
            val name = X500Name.getInstance(s.certificateSubject.encoded)
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(s.certificateSerialNumber)); setSignature(sigAlg)
                setIssuer(name); setSubject(name)
                setStartDate(Time(s.certificateNotBefore)); setEndDate(Time(s.certificateNotAfter))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.public.encoded))
            }.generateTBSCertificate()
            val sig = Signature.getInstance("SHA256withRSA").run { initSign(kp.private); update(tbs.encoded); sign() }
            val der = DERSequence(arrayOf(tbs, sigAlg, DERBitString(sig))).encoded
            return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream())
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /** alias -> entry; lives as long as this class, i.e. the Robolectric sandbox (normally the whole test JVM). */
        val entries = ConcurrentHashMap<String, Entry>()

        private fun specOf(p: AlgorithmParameterSpec?) =
            p as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec, got $p")

        /**
         * Registers the stand-in last (as Android does), so plain getInstance("RSA"/"AES") calls never reach it.
         * The provider list is JVM-global but this class belongs to one sandbox class loader: replace a copy
         * registered from another sandbox, whose KeyGenParameterSpec would be a different class.
         */
        @JvmStatic fun install() {
            if (Security.getProvider(NAME)?.javaClass !== AndroidKeyStoreStandIn::class.java) {
                Security.removeProvider(NAME)
                Security.addProvider(AndroidKeyStoreStandIn())
            }
        }
    }
}

/** Robolectric calls this inside the sandbox at the start of every test, before the Application is created
 *  (listed in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin). */
class AndroidKeyStoreStandInPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreStandIn.install()
}
