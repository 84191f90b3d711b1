/*
 * Creates and checks the phone's TLS client key in the Android key store. The private key never
 * leaves the key store; it can only sign, with the digests and paddings TLS client
 * authentication uses.
 */
package au.com.garlevo.wakeudp

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey

internal object AgentIdentity {
    private const val PROVIDER = "AndroidKeyStore"
    /** TLS 1.2 signs with PKCS#1 over a raw or SHA-2 digest; TLS 1.3 with PSS over SHA-2. */
    private val digests = arrayOf(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256,
        KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
    private val paddings = arrayOf(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
        KeyProperties.SIGNATURE_PADDING_RSA_PSS)

    /**
     * Generates an RSA 2048 key pair stored under [alias] in the Android key store.
     */
    fun generate(alias: String): KeyPair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER)
        .apply {
            initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setKeySize(2048)
                .setDigests(*digests)
                .setSignaturePaddings(*paddings)
                .build())
        }.generateKeyPair()

    /**
     * Fails with IllegalStateException unless [key] is a key-store RSA key that may sign with
     * every digest and padding TLS client authentication uses.
     */
    fun requireTlsSigning(key: PrivateKey) {
        val info = runCatching {
            KeyFactory.getInstance(key.algorithm, PROVIDER).getKeySpec(key, KeyInfo::class.java)
        }.getOrNull()
        check(key.algorithm == KeyProperties.KEY_ALGORITHM_RSA && info != null &&
            info.purposes and KeyProperties.PURPOSE_SIGN != 0 &&
            info.digests.toSet().containsAll(digests.toList()) &&
            info.signaturePaddings.toSet().containsAll(paddings.toList())) {
            "Phone identity cannot sign for TLS. Pair again."
        }
    }
}
