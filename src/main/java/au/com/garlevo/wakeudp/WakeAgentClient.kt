/*
 * Sends commands and status requests to paired PC agents over HTTPS on the Wi-Fi network, and runs
 * the pairing flow that creates the phone's client identity. Every local call goes through
 * local(), which checks the address, binds to a Wi-Fi network, and installs a TLS context from
 * tls() that accepts only the server certificate matching a stored SHA-256 pin. exchange() then
 * sends a size-limited JSON body and reads a size-limited reply. pair() stores the pin, key alias
 * and signed certificate that request() later reads. A failed status poll can fall back to an
 * encrypted snapshot from the relay.
 */
package au.com.garlevo.wakeudp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

// Talks to paired PC agents over pinned TLS on the local Wi-Fi network, with a relay fallback for status.
internal class WakeAgentClient(private val context: Context) {
    /**
     * Holds paired-agent records keyed by agent id; pair() writes them and request() reads them.
     */
    private val store = AgentStore(context)
    /**
     * Set only while pair() runs, so a second concurrent pair() fails fast instead of generating a
     * competing key.
     */
    private val pairing = AtomicBoolean(false)
    /**
     * Read by the pair() polling loop, which pauses while this is false; volatile because it is
     * set outside that coroutine.
     */
    @Volatile var foreground = true
    /**
     * Exactly 64 lowercase hex characters, used for certificate pins and tokens; uppercase hex is
     * rejected.
     */
    private val hex = Regex("[a-f0-9]{64}")
    private val uuid = Regex("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")
    private val relayUrl = "https://relay.example"

    private data class Response(val code: Int, val json: JSONObject)

    /**
     * Loads a fresh AndroidKeyStore handle on every call rather than caching one.
     */
    private fun keys(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * A null alias is a no-op, so callers can pass lookup results straight through.
     */
    private fun delete(alias: String?) {
        alias?.let { keys().deleteEntry(it) }
    }

    fun list(): String = JSONArray(store.list()).toString()

    /**
     * Removes the record and deletes whatever key alias the store returns for it.
     */
    fun forget(id: String) = delete(store.forget(id))

    /**
     * Expects base64 DER and fails with a cast or parse exception on anything else.
     */
    private fun certificate(encoded: String): X509Certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT))) as X509Certificate

    /**
     * With a null record, as during pairing, the context presents no client certificate; with a
     * record it offers the stored phone key and certificate.
     */
    internal fun tls(pin: String, record: JSONObject?): SSLContext {
        require(hex.matches(pin)) { "Invalid agent certificate pin." }
        val trust = object : X509TrustManager {
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                val certificate = chain.firstOrNull() ?: throw CertificateException("Missing agent certificate.")
                val actual = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                // Two hex characters become one byte, e.g. "a1" gives 0xA1, so a 64-character pin
                // yields the 32 bytes a SHA-256 digest has.
                val expected = pin.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                if (!MessageDigest.isEqual(expected, actual))
                    throw CertificateException("Agent identity changed. Check the PC and pair again.")
                certificate.checkValidity()
                // Require the server-authentication extended key usage.
                if (certificate.extendedKeyUsage?.contains("1.3.6.1.5.5.7.3.1") != true)
                    throw CertificateException("Invalid agent certificate purpose.")
                // The leaf must verify under its own public key, so only a self-signed agent
                // certificate passes.
                certificate.verify(certificate.publicKey)
            }
            // This context only ever acts as a client, so any request to trust a client chain is
            // refused.
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
                throw CertificateException("Unexpected client trust request.")
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // Fails before any connection if the key alias is gone or the stored certificate has
        // expired.
        val managers = record?.let {
            val alias = it.getString("keyAlias")
            val key = keys().getKey(alias, null) as? PrivateKey
                ?: throw IllegalStateException("Phone identity is unavailable. Pair again.")
            AgentIdentity.requireTlsSigning(key)
            val certificate = certificate(it.getString("certificate")).also { value -> value.checkValidity() }
            // Offers the single stored alias only when RSA is asked for; any other key type gets
            // no certificate.
            arrayOf<KeyManager>(object : X509ExtendedKeyManager() {
                override fun getClientAliases(type: String?, issuers: Array<Principal>?) =
                    if (type == "RSA") arrayOf(alias) else null
                override fun chooseClientAlias(types: Array<String>?, issuers: Array<Principal>?, socket: Socket?) =
                    if (types?.contains("RSA") == true) alias else null
                override fun chooseEngineClientAlias(types: Array<String>?, issuers: Array<Principal>?,
                    engine: SSLEngine?) = chooseClientAlias(types, issuers, null)
                override fun getCertificateChain(chosenAlias: String?) =
                    if (chosenAlias == alias) arrayOf(certificate) else null
                override fun getPrivateKey(chosenAlias: String?) = if (chosenAlias == alias) key else null
                override fun chooseServerAlias(type: String?, issuers: Array<Principal>?, socket: Socket?) = null
                override fun getServerAliases(type: String?, issuers: Array<Principal>?) = null
            })
        }
        return SSLContext.getInstance("TLS").apply { init(managers, arrayOf(trust), null) }
    }

    /**
     * Always disconnects in finally, whether the exchange succeeds, fails validation or throws
     * HttpFailure.
     */
    private fun exchange(connection: HttpsURLConnection, method: String, body: String?): Response = try {
        connection.instanceFollowRedirects = false; connection.useCaches = false
        connection.connectTimeout = 8000; connection.readTimeout = 8000
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        // Sends an empty Cookie header with every request.
        connection.setRequestProperty("Cookie", "")
        if (body != null) {
            val raw = body.toByteArray(Charsets.UTF_8)
            require(raw.size <= 8192) { "Agent request is too large." }
            connection.doOutput = true; connection.setFixedLengthStreamingMode(raw.size)
            connection.outputStream.use { it.write(raw) }
        }
        val code = connection.responseCode
        // Reads the error stream for non-2xx codes; a missing stream becomes an empty body.
        val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)?.use { input ->
            ByteArrayOutputStream().also { buffer ->
                val chunk = ByteArray(4096)
                while (true) { val read = input.read(chunk); if (read == -1) break
                    // The limit is checked before each write, e.g. 63 KiB buffered plus a
                    // 4,096-byte read gives 68,608, which exceeds 65,536 and throws.
                    check(buffer.size() + read <= 65536) { "Agent response is too large." }
                    buffer.write(chunk, 0, read) }
            }.toByteArray()
        } ?: ByteArray(0)
        if (code !in 200..299) {
            // Uses the JSON "error" field, cut to 300 characters; unparsable or blank bodies fall
            // back to the generic message.
            val message = runCatching {
                JSONObject(String(raw, Charsets.UTF_8)).optString("error")
            }.getOrNull()?.takeIf { it.isNotBlank() }
                ?.take(300) ?: "Agent request failed ($code). Check pairing and permissions on the PC."
            throw HttpFailure(message)
        }
        // A 2xx body must be a JSON object, so an empty success body throws here.
        Response(code, JSONObject(String(raw, Charsets.UTF_8)))
    } finally { connection.disconnect() }

    /**
     * Accepts only private IPv4 addresses and the two agent ports, and uses the first network
     * reporting Wi-Fi transport so requests do not leave over mobile data.
     */
    private fun local(address: String, port: Int, path: String, method: String, body: String?,
                      pin: String, record: JSONObject?): Response {
        require(AgentCrypto.privateIpv4(address) && port in listOf(49270, 49271)) { "Invalid agent address." }
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.allNetworks.firstOrNull {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: throw IOException("Connect to the computer's Wi-Fi network.")
        val connection = network.openConnection(URL("https://$address:$port$path")) as HttpsURLConnection
        connection.sslSocketFactory = tls(pin, record).socketFactory
        return exchange(connection, method, body)
    }

    /**
     * Returns the agent's device JSON once the PC approves the request; any failure deletes the
     * freshly generated key.
     */
    suspend fun pair(json: String, name: String): String {
        require(json.toByteArray(Charsets.UTF_8).size <= 4096 &&
            name.length in 1..64 && name.all { !it.isISOControl() }) { "Invalid pairing details." }
        val invite = JSONObject(json)
        // In seconds, so expiresAt must lie 1 to 300 seconds ahead: with now 1000 it must be
        // within 1001..1300.
        val now = System.currentTimeMillis() / 1000
        val agentId = invite.getString("agentId")
        val address = invite.getString("address")
        val pin = invite.getString("pin")
        val valid = invite.getInt("version") == 1 &&
            uuid.matches(agentId) &&
            AgentCrypto.privateIpv4(address) &&
            invite.getInt("port") == 49271 && hex.matches(pin) &&
            hex.matches(invite.getString("token")) &&
            invite.getLong("expiresAt") in (now + 1)..(now + 300)
        require(valid) { "Invitation is invalid or expired. Create a new one on the PC." }
        check(pairing.compareAndSet(false, true)) {
            "Another pairing is in progress. Return to that pairing screen."
        }
        // A new random alias per attempt keeps a failed attempt from touching an existing
        // pairing's key.
        val alias = "WakeAgent.Phone.${UUID.randomUUID()}"
        var completed = false
        try {
            val keys = AgentIdentity.generate(alias)
            AgentIdentity.requireTlsSigning(keys.private)
            val body = JSONObject()
                .put("token", invite.getString("token"))
                .put("name", name)
                .put("csr", AgentCrypto.csr(keys.private, keys.public, "Wake Phone ${UUID.randomUUID()}"))
                .toString()
            // Uses elapsedRealtime, which ignores wall-clock changes, to bound polling to five
            // minutes.
            val deadline = android.os.SystemClock.elapsedRealtime() + 300_000
            while (android.os.SystemClock.elapsedRealtime() < deadline) {
                // While in the background it only waits, sending nothing, but the deadline keeps
                // running.
                if (!foreground) { kotlinx.coroutines.delay(500); continue }
                val response = try {
                    local(address, 49271, "/pair/v2/requests", "POST", body, pin, null)
                } catch (exception: IOException) {
                    // Network errors are retried every three seconds, while TLS errors such as a
                    // pin mismatch end pairing at once.
                    if (exception is javax.net.ssl.SSLException) throw exception
                    kotlinx.coroutines.delay(3000); continue
                }
                // A 202 reply keeps the loop polling; only 200 carries the result.
                if (response.code == 202) { kotlinx.coroutines.delay(3000); continue }
                check(response.code == 200) { "Invalid pairing response." }
                val device = response.json.getJSONObject("device")
                // The reply must repeat the invitation's agent and address, report port 49270, and
                // give a MAC as six uppercase hex pairs joined by colons.
                require(device.getString("agentId") == agentId &&
                    device.getString("address") == address &&
                    device.getInt("port") == 49270 &&
                    Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(device.getString("macAddress"))) {
                    "Agent returned invalid identity details."
                }
                val certificateText = response.json.getString("certificate")
                val certificate = certificate(certificateText)
                certificate.checkValidity()
                // The signed certificate must carry this attempt's public key and the listed
                // extended key usage, so a certificate for another key is rejected.
                check(certificate.publicKey.encoded.contentEquals(keys.public.encoded) &&
                    certificate.extendedKeyUsage?.contains("1.3.6.1.5.5.7.3.2") == true) {
                    "Phone certificate does not match this pairing."
                }
                val saved = store.save(agentId, JSONObject()
                    .put("device", device).put("pin", pin)
                    .put("keyAlias", alias).put("certificate", certificateText))
                // completed is set before the delete so the finally block keeps the new alias;
                // only the alias returned by save is removed.
                completed = true; delete(saved)
                return device.toString()
            }
            throw IllegalStateException("Pairing timed out. Create a new invitation on the PC.")
        } finally {
            try {
                if (!completed) delete(alias)
            } finally {
                pairing.set(false)
            }
        }
    }

    /**
     * Only a fixed set of method and path pairs passes, and the agent id must be a UUID.
     */
    fun request(id: String, path: String, method: String, body: String?): String {
        // True for paths of the form /v1/commands/ followed by a UUID.
        val command = path.startsWith("/v1/commands/") && uuid.matches(
            path.removePrefix("/v1/commands/")
        )
        val allowed = uuid.matches(id) && when {
            method == "GET" && (path == "/v1/device" || path == "/v1/status" || command) -> true
            method == "POST" && path == "/v1/commands" -> true
            method == "DELETE" && command -> true
            else -> false
        }
        require(allowed && (body?.toByteArray(Charsets.UTF_8)?.size ?: 0) <= 8192) {
            "Unsupported agent request."
        }
        val record = store.get(id)
        val device = record.getJSONObject("device")
        val statusPoll = method == "GET" && path == "/v1/status"
        val response = try {
            local(device.getString("address"), device.getInt("port"), path, method, body,
                record.getString("pin"), record).json
        } catch (exception: Exception) {
            // TLS failures are never retried through the relay.
            if (exception is javax.net.ssl.SSLException) throw exception
            val relay = record.optJSONObject("relay")
            // Only a status GET falls back to the relay, and only after a network error or an HTTP
            // error reply; everything else is rethrown.
            if (statusPoll && relay != null &&
                (exception is IOException || exception is HttpFailure)
            ) return remoteStatus(id, relay)
            throw exception
        }
        // A successful local status refreshes the stored relay details, passing null when the
        // agent sent none.
        if (statusPoll) {
            check(response.getJSONObject("device").getString("agentId") == id) {
                "Agent identity mismatch."
            }
            val relay = response.optJSONObject("relay")
            relay?.let { validateRelay(id, it) }
            store.updateRelay(id, record.getString("keyAlias"), relay)
        }
        // The relay token and key are stripped from every reply before it reaches the caller.
        response.remove("relay")
        return response.toString()
    }

    /**
     * Returns the decoded 32-byte snapshot key after checking the URL, agent id and token format.
     */
    private fun validateRelay(id: String, relay: JSONObject): ByteArray {
        require(relay.getString("url") == relayUrl && relay.getString("agentId") == id &&
            hex.matches(relay.getString("token"))) {
            "Invalid cloud pairing. Refresh locally."
        }
        val key = Base64.decode(relay.getString("key"), Base64.DEFAULT)
        require(key.size == 32) { "Invalid cloud encryption key." }
        return key
    }

    /**
     * Fetches the snapshot with the relay token as a bearer credential, decrypts it with the
     * stored key, checks it belongs to this agent, and marks it remote.
     */
    private fun remoteStatus(id: String, relay: JSONObject): String {
        val key = validateRelay(id, relay)
        // Uses the default network, not the Wi-Fi binding that local() applies.
        val connection = URL("$relayUrl/v1/agents/$id/snapshot").openConnection() as HttpsURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${relay.getString("token")}")
        val response = exchange(connection, "GET", null)
        check(response.code == 200) { "Cloud history unavailable." }
        val decrypted = AgentCrypto.decrypt(
            key, Base64.decode(response.json.getString("encrypted"), Base64.DEFAULT)
        )
        val snapshot = JSONObject(String(decrypted, Charsets.UTF_8))
        check(snapshot.getJSONObject("device").getString("agentId") == id) { "Cloud identity mismatch." }
        snapshot.remove("relay")
        return snapshot.put("remote", true).toString()
    }

    /**
     * Carries the agent's error text so request() can tell HTTP rejections apart from other
     * failures.
     */
    private class HttpFailure(message: String) : Exception(message)
}
