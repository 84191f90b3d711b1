/*
 * Stand-in for Android's AndroidKeyStore JCA provider, which Robolectric lacks (not Android's
 * code). RSA key pairs are made by the JVM's own provider from a KeyGenParameterSpec and kept in
 * this process's memory under their alias; KeyFactory reports each key's KeyInfo from that spec.
 */
package au.com.garlevo.wakeudp.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store") {
    /** One generated key pair and the spec it was made under. */
    private class Entry(val pair: KeyPair, val spec: KeyGenParameterSpec)

    private val stored = ConcurrentHashMap<String, Entry>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "KeyStore", null, null) {
            override fun newInstance(parameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "RSA", "KeyPairGenerator", null, null) {
            override fun newInstance(parameter: Any?): Any = Generator()
        })
        putService(object : Service(this, "KeyFactory", "RSA", "KeyFactory", null, null) {
            override fun newInstance(parameter: Any?): Any = Factory()
        })
    }

    /** Makes RSA key pairs of the spec's size and stores them under the spec's alias. */
    private inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.")
        }

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("The key store needs a KeyGenParameterSpec.")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Key pair generator is not initialized." }
            val size = if (spec.keySize > 0) spec.keySize else 2048
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(size) }.generateKeyPair()
            stored[spec.keystoreAlias] = Entry(pair, spec)
            return pair
        }
    }

    /** Reports the KeyInfo of a stored private key. */
    private inner class Factory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val (alias, entry) = stored.entries.firstOrNull { it.value.pair.private == key }?.toPair()
                ?: throw InvalidKeySpecException("Key is not in the key store.")
            if (!keySpec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("Only KeyInfo is available.")
            val spec = entry.spec
            val info = KeyInfo(alias, false, KeyProperties.ORIGIN_GENERATED, spec.keySize.takeIf { it > 0 } ?: 2048,
                null, null, null, spec.purposes, spec.encryptionPaddings, spec.signaturePaddings, spec.digests,
                spec.blockModes, false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT)
            return keySpec.cast(info)
        }

        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey =
            throw InvalidKeySpecException("Keys are only made by the key pair generator.")

        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey =
            throw InvalidKeySpecException("Keys are only made by the key pair generator.")

        override fun engineTranslateKey(key: Key?): Key =
            throw java.security.InvalidKeyException("Keys are only made by the key pair generator.")
    }

    /** Gets, lists and deletes the stored keys by alias. */
    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.pair?.private
        /**
         * Always null in this stub, whereas the Android key store holds a self-signed certificate
         * chain for each generated key pair, so code that reads the public key from a certificate
         * gets nothing here.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Always null in this stub; the Android key store reports the date each entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing a key always throws here, unlike the Android key store, which can import a
         * private key with its certificate chain.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are only made by the key pair generator.")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are only made by the key pair generator.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not stored.")
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The key store is not written out.")
        /**
         * Ignores both arguments, while the Android key store throws when given a non-null stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    companion object {
        /** Installs a fresh provider in place of any earlier one, as the device has it. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
