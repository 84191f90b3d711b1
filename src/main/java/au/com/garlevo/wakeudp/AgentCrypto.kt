/*
 * The cryptography and address rules that pairing and relay status share: private IPv4 checks,
 * the PKCS#10 request the agent signs, and AES-GCM decryption of relay snapshots.
 */
package au.com.garlevo.wakeudp

import android.util.Base64
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder

internal object AgentCrypto {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    /**
     * True for a plain dotted-quad address, decimal octets without leading zeros, in 10/8,
     * 172.16/12 or 192.168/16.
     */
    fun privateIpv4(address: String): Boolean {
        val parts = address.split(".")
        if (parts.size != 4 || !parts.all { it.matches(Regex("0|[1-9][0-9]{0,2}")) && it.toInt() <= 255 }) return false
        val (first, second) = parts.map { it.toInt() }
        return first == 10 || (first == 172 && second in 16..31) || (first == 192 && second == 168)
    }

    /**
     * A PKCS#10 certificate request for [publicKey] with the given common name, signed with
     * SHA256withRSA by [privateKey], as base64 DER.
     */
    fun csr(privateKey: PrivateKey, publicKey: PublicKey, commonName: String): String {
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(privateKey)
        val request = JcaPKCS10CertificationRequestBuilder(X500Name("CN=$commonName"), publicKey).build(signer)
        return Base64.encodeToString(request.encoded, Base64.NO_WRAP)
    }

    /**
     * Decrypts AES-256-GCM [data] laid out as the 12-byte nonce, then the ciphertext with its
     * 128-bit tag; fails on a wrong key or altered data.
     */
    fun decrypt(key: ByteArray, data: ByteArray): ByteArray {
        require(key.size == 32 && data.size >= NONCE_BYTES + TAG_BITS / 8) { "Invalid encrypted snapshot." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES))
        return cipher.doFinal(data, NONCE_BYTES, data.size - NONCE_BYTES)
    }
}
