/*
 * The rules the paired-agent jobs rest on: pairing input checks, the pin, the allowed requests,
 * relay details kept only for the current key, private addresses, snapshot integrity and the
 * key's signing rights.
 */
package au.com.garlevo.wakeudp

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import au.com.garlevo.wakeudp.example.ExampleHost
import au.com.garlevo.wakeudp.stubs.ShadowDnsNetwork
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.net.ssl.SSLException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Checks the rules under the agent functions in two ways: through the module definition for
 * refused arguments and pairing, and by calling AgentStore, AgentCrypto and AgentIdentity
 * directly. The refusal helper runs one module function, expects IllegalArgumentException and
 * returns its message for comparison. The id is a fresh UUID that is never paired, so each refusal
 * asserted with it has to come before the not-paired error that AgentStore.get would raise.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDnsNetwork::class])
class AgentRulesTest {
    private val module = ExampleHost.start()
    private val id = UUID.randomUUID().toString()

    private fun refusal(vararg arguments: Any?, function: String = "agentRequest") =
        assertThrows(IllegalArgumentException::class.java) { module.call(function, *arguments) }.message

    @Test
    fun pairingDetailsAreChecked() {
        // expiresAt is one second in the past, while every other field has a valid shape: a
        // private address, the pairing port, and a 64-character pin and token.
        val invitation = JSONObject().put("version", 1).put("agentId", id).put("address", "192.168.77.2")
            .put("port", 49271).put("pin", "a".repeat(64)).put("token", "b".repeat(64))
            .put("expiresAt", System.currentTimeMillis() / 1000 - 1)
        // This call has both an empty phone name and an expired invitation, and the test expects
        // the message for the bad details, not the expiry.
        assertEquals("Invalid pairing details.", refusal(invitation.toString(), "", function = "pairAgent"))
        assertEquals("Invitation is invalid or expired. Create a new one on the PC.",
            refusal(invitation.toString(), "Phone", function = "pairAgent"))
    }

    @Test
    fun wrongPinEndsPairingAtOnce() = AgentProcess("--approve-after-ms", "0").use { agent ->
        val invitation = JSONObject(agent.invitation).put("pin", "0".repeat(64)).toString()
        val started = System.nanoTime()
        assertThrows(SSLException::class.java) { module.call("pairAgent", invitation, "Phone") }
        // The call must fail in under 3 seconds, with none of the waiting that a pending request
        // goes through.
        assertTrue(System.nanoTime() - started < 3_000_000_000)
        // No request line means that the TLS handshake failed before any HTTP request was sent.
        assertNull(agent.next(1))
        // The failed attempt must leave no key in the key store.
        assertEquals(0, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())
    }

    @Test
    fun onlyTheAllowedRequestsPass() {
        val unsupported = "Unsupported agent request."
        // Each case has an allowed shape with one wrong part: the method for that path, a command
        // id or agent id that is not a UUID, a path that climbs back out with .., or a command
        // body of 8193 characters.
        assertEquals(unsupported, refusal(id, "/v1/device", "POST", null))
        assertEquals(unsupported, refusal(id, "/v1/commands", "GET", null))
        assertEquals(unsupported, refusal(id, "/v1/commands/42", "DELETE", null))
        assertEquals(unsupported, refusal(id, "/v1/status/../commands", "GET", null))
        assertEquals(unsupported, refusal("42", "/v1/status", "GET", null))
        assertEquals(unsupported, refusal(id, "/v1/commands", "POST", "x".repeat(8193)))
    }

    @Test
    fun relayDetailsChangeOnlyWhileTheKeyAliasMatches() {
        // Works on the store directly, with records that hold only the device object and the key
        // alias.
        val store = AgentStore(RuntimeEnvironment.getApplication())
        fun record(alias: String) = JSONObject().put("device", JSONObject().put("agentId", id)).put("keyAlias", alias)
        assertNull(store.save(id, record("first")))
        // save returns the alias it replaced: null the first time, then first.
        assertEquals("first", store.save(id, record("second")))
        // This update is ignored, because the record now holds the alias second.
        store.updateRelay(id, "first", JSONObject().put("token", "t"))
        assertFalse(store.get(id).has("relay"))
        store.updateRelay(id, "second", JSONObject().put("token", "t"))
        assertEquals("t", store.get(id).getJSONObject("relay").getString("token"))
        // Passing null removes the relay details.
        store.updateRelay(id, "second", null)
        assertFalse(store.get(id).has("relay"))
        assertEquals("second", store.forget(id))
        // Forgetting twice returns the alias the first time and null the second.
        assertNull(store.forget(id))
    }

    @Test
    fun onlyPrivateDottedQuadsAreAgentAddresses() {
        // These include the edges of 172.16/12: a second octet of 16 or 31 passes, while 15 and 32
        // fail below.
        listOf("10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.77.2").forEach { assertTrue(AgentCrypto.privateIpv4(it)) }
        listOf("172.15.0.1", "172.32.0.1", "192.169.0.1", "11.0.0.1", "010.0.0.1", "10.0.0", "10.0.0.256", "::1")
            .forEach { assertFalse(it, AgentCrypto.privateIpv4(it)) }
    }

    @Test
    fun alteredSnapshotsAreRejected() {
        val key = ByteArray(32)
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"),
            javax.crypto.spec.GCMParameterSpec(128, ByteArray(12)))
        // The data has the layout decrypt expects: a 12-byte nonce matching the one passed to the
        // cipher, then the ciphertext and a 16-byte tag. For the two bytes of {} that is 12 + 2 +
        // 16 = 30 bytes, above the 28-byte minimum.
        val data = ByteArray(12) + cipher.doFinal("{}".toByteArray())
        assertEquals("{}", String(AgentCrypto.decrypt(key, data)))
        // Changing the last byte alters the tag, so GCM authentication fails.
        data[data.size - 1] = (data.last() + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { AgentCrypto.decrypt(key, data) }
    }

    @Test
    fun onlyKeysThatSignForTlsPass() {
        val software = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // A key generated in software is refused, because it is not held by the Android key store.
        assertThrows(IllegalStateException::class.java) { AgentIdentity.requireTlsSigning(software.private) }
        val pkcs1Only = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder("pkcs1", KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build())
        }.generateKeyPair()
        // This key-store key is limited to SHA-256 with PKCS#1 padding, so it lacks the other
        // digests and PSS, and the containsAll checks fail.
        assertThrows(IllegalStateException::class.java) { AgentIdentity.requireTlsSigning(pkcs1Only.private) }
        // A key from AgentIdentity.generate carries every required digest and padding, so the
        // check passes without throwing.
        AgentIdentity.requireTlsSigning(AgentIdentity.generate("tls").private)
    }
}
