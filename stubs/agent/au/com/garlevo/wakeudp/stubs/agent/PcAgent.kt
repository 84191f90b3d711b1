/*
 * Stand-in for the PC agent and its relay (not the real agent), run inside the wakelan network
 * namespace by stubs/pc-agent. At start it makes a self-signed agent certificate for its address
 * and prints an invitation JSON line; then it answers pairing on 49271, signing the phone's CSR
 * once the request has waited --approve-after-ms, serves the API on 49270 to the phones it paired
 * (client certificate required), serves relay.example on 443 with its status encrypted under the
 * relay key it hands out, and listens for Wake-on-LAN packets on UDP port 9. Each request it
 * answers is logged on standard output.
 */
package au.com.garlevo.wakeudp.stubs.agent

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.json.JSONArray
import org.json.JSONObject

/** Starts the agent: --address, --relay-dir, --name and --approve-after-ms. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it[1] }
    PcAgent(
        InetAddress.getByName(options["address"] ?: "192.168.77.2"),
        File(options["relay-dir"] ?: "target/relay"),
        options["name"] ?: "Office PC",
        options["approve-after-ms"]?.toLong() ?: 1000
    ).start()
}

class PcAgent(
    private val address: InetAddress,
    private val relayDir: File,
    private val name: String,
    private val approveAfterMs: Long
) {
    private val random = SecureRandom()
    private val agentId = UUID.randomUUID().toString()
    private val token = hex(32)
    private val expiresAt = System.currentTimeMillis() / 1000 + 240
    private val agentKeys = rsa()
    private val agentName = X500Name("CN=Wake Agent $agentId")
    private val agentCertificate = certificate(agentName, agentName, agentKeys,
        SubjectPublicKeyInfo.getInstance(agentKeys.public.encoded), KeyPurposeId.id_kp_serverAuth,
        GeneralName(GeneralName.iPAddress, address.hostAddress))
    private val relayToken = hex(32)
    private val relayKey = ByteArray(32).also { random.nextBytes(it) }
    private val device = JSONObject().put("agentId", agentId).put("name", name)
        .put("address", address.hostAddress).put("port", API_PORT).put("macAddress", mac())
    /** CSRs waiting for approval, with the time each was first received. */
    private val pending = ConcurrentHashMap<String, Long>()
    private var invitationUsed = false
    /** Serial numbers of the phone certificates this agent signed, with the phones' names. */
    private val phones = ConcurrentHashMap<BigInteger, String>()
    /** Commands by their UUID. */
    private val commands = ConcurrentHashMap<String, JSONObject>()
    @Volatile private var asleep = false
    private val started = System.currentTimeMillis()
    private lateinit var api: HttpsServer

    /** Opens every port, then prints the invitation. */
    fun start() {
        val agentContext = serverContext(agentKeys, agentCertificate, arrayOf(PhoneTrust()))
        server(PAIR_PORT, agentContext, false, ::pair)
        api = server(API_PORT, agentContext, true, ::api)
        val (relayKeys, relayCertificate) = relayIdentity()
        server(RELAY_PORT, serverContext(relayKeys, relayCertificate, null), false, ::relay)
        Thread(::listenForWake).apply { isDaemon = true }.start()
        val pin = hex(MessageDigest.getInstance("SHA-256").digest(agentCertificate.encoded))
        log(JSONObject().put("version", 1).put("agentId", agentId).put("address", address.hostAddress)
            .put("port", PAIR_PORT).put("pin", pin).put("token", token).put("expiresAt", expiresAt).toString())
    }

    /** POST /pair/v2/requests: 202 while the request waits for approval, then 200 with the signed certificate. */
    @Synchronized
    private fun pair(method: String, path: String, body: String): Pair<Int, JSONObject> {
        if (method != "POST" || path != "/pair/v2/requests") return error(404, "Not found.")
        val request = JSONObject(body)
        if (invitationUsed || request.optString("token") != token || System.currentTimeMillis() / 1000 > expiresAt)
            return error(403, "Invitation is invalid or expired.")
        val csrText = request.getString("csr")
        val csr = PKCS10CertificationRequest(Base64.getDecoder().decode(csrText))
        if (!csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.subjectPublicKeyInfo)))
            return error(400, "Invalid certificate request.")
        val now = System.currentTimeMillis()
        if (now - pending.getOrPut(csrText) { now } < approveAfterMs) return 202 to JSONObject().put("status", "pending")
        invitationUsed = true
        pending.clear()
        val phone = certificate(csr.subject, agentName, agentKeys, csr.subjectPublicKeyInfo, KeyPurposeId.id_kp_clientAuth, null)
        phones[phone.serialNumber] = request.getString("name")
        return 200 to JSONObject().put("device", device)
            .put("certificate", Base64.getEncoder().encodeToString(phone.encoded))
    }

    /** The API of paired phones: device, status and commands. */
    private fun api(method: String, path: String, body: String): Pair<Int, JSONObject> {
        val commandId = path.removePrefix("/v1/commands/").takeIf { it != path }
        return when {
            method == "GET" && path == "/v1/device" -> 200 to JSONObject().put("device", device)
            method == "GET" && path == "/v1/status" -> 200 to status().put("relay", JSONObject()
                .put("url", "https://relay.example").put("agentId", agentId).put("token", relayToken)
                .put("key", Base64.getEncoder().encodeToString(relayKey)))
            method == "POST" && path == "/v1/commands" -> command(JSONObject(body))
            commandId != null && method == "GET" -> commands[commandId]?.let { 200 to JSONObject().put("command", it) }
                ?: error(404, "Command not found.")
            commandId != null && method == "DELETE" -> commands.remove(commandId)?.let {
                200 to JSONObject().put("command", it.put("state", "cancelled"))
            } ?: error(404, "Command not found.")
            else -> error(404, "Not found.")
        }
    }

    /**
     * Accepts a command of a known type under the UUID the phone chose, or a new one; a sleep puts
     * the PC to sleep once it is answered.
     */
    private fun command(request: JSONObject): Pair<Int, JSONObject> {
        val type = request.optString("type")
        if (type !in COMMAND_TYPES) return error(400, "Unsupported command type.")
        val id = request.optString("id").ifEmpty { UUID.randomUUID().toString() }
        if (runCatching { UUID.fromString(id) }.isFailure || commands.containsKey(id)) return error(409, "Invalid command id.")
        val command = JSONObject().put("id", id).put("type", type)
            .put("state", if (type == "sleep") "done" else "pending")
            .put("createdAt", System.currentTimeMillis() / 1000)
        commands[command.getString("id")] = command
        if (type == "sleep") asleep = true
        return 201 to JSONObject().put("command", command)
    }

    /** GET /v1/agents/{id}/snapshot: the status encrypted under the relay key, for the relay token only. */
    private fun relay(method: String, path: String, body: String, authorization: String?): Pair<Int, JSONObject> {
        if (method != "GET" || path != "/v1/agents/$agentId/snapshot") return error(404, "Not found.")
        if (authorization != "Bearer $relayToken") return error(401, "Unauthorized.")
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(relayKey, "AES"), GCMParameterSpec(128, nonce))
        val encrypted = nonce + cipher.doFinal(status().toString().toByteArray(Charsets.UTF_8))
        return 200 to JSONObject().put("encrypted", Base64.getEncoder().encodeToString(encrypted))
    }

    /** The PC's state as the agent reports it. */
    private fun status() = JSONObject().put("device", device).put("state", if (asleep) "asleep" else "awake")
        .put("uptimeSeconds", (System.currentTimeMillis() - started) / 1000)
        .put("commands", JSONArray(commands.values.map { it.getString("id") }.sorted()))
        .put("updatedAt", System.currentTimeMillis() / 1000)

    /** Logs each UDP datagram on port 9, naming the MAC address of a magic packet. */
    private fun listenForWake() = DatagramSocket(InetSocketAddress(WAKE_PORT)).use { socket ->
        val buffer = ByteArray(512)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val data = packet.data.copyOf(packet.length)
            val target = data.copyOfRange(6, 12.coerceAtMost(data.size))
            val magic = data.size == 102 && data.take(6).all { it == 0xFF.toByte() } &&
                (0 until 16).all { data.copyOfRange(6 + it * 6, 12 + it * 6).contentEquals(target) }
            log(if (magic) "WAKE ${target.joinToString(":") { "%02X".format(it) }}"
                else "UDP ${data.size} bytes, not a magic packet")
        }
    }

    /** Trusts only the unexpired phone certificates that this agent signed. */
    private inner class PhoneTrust : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            val phone = chain.firstOrNull() ?: throw CertificateException("No phone certificate.")
            phone.verify(agentKeys.public)
            phone.checkValidity()
            if (!phones.containsKey(phone.serialNumber)) throw CertificateException("Phone is not paired.")
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) =
            throw CertificateException("The agent trusts no servers.")
        override fun getAcceptedIssuers() = arrayOf(agentCertificate)
    }

    /** An HTTPS server on [port] of the agent's address that hands each request to [handle]. */
    private fun server(port: Int, context: SSLContext, clientAuth: Boolean,
                       handle: (String, String, String, String?) -> Pair<Int, JSONObject>): HttpsServer {
        val server = HttpsServer.create(InetSocketAddress(address, port), 16)
        server.httpsConfigurator = object : HttpsConfigurator(context) {
            override fun configure(parameters: HttpsParameters) {
                parameters.setSSLParameters(context.defaultSSLParameters.apply { needClientAuth = clientAuth })
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> answer(exchange, handle) }
        server.start()
        return server
    }

    private fun server(port: Int, context: SSLContext, clientAuth: Boolean,
                       handle: (String, String, String) -> Pair<Int, JSONObject>) =
        server(port, context, clientAuth) { method, path, body, _ -> handle(method, path, body) }

    /** Runs one exchange; after a sleep command has been answered the API port closes. */
    private fun answer(exchange: HttpExchange, handle: (String, String, String, String?) -> Pair<Int, JSONObject>) {
        val (code, json) = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            handle(exchange.requestMethod, exchange.requestURI.path, body, exchange.requestHeaders.getFirst("Authorization"))
        } catch (exception: Exception) {
            error(400, "Invalid request: ${exception.message}")
        }
        val raw = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, raw.size.toLong())
        exchange.responseBody.use { it.write(raw) }
        log("${exchange.requestMethod} ${exchange.requestURI.path} $code")
        if (asleep && exchange.localAddress.port == API_PORT) Thread { api.stop(0) }.start()
    }

    /** The relay's key and certificate, made once and kept in the relay folder with a trust store for the phone. */
    private fun relayIdentity(): Pair<KeyPair, X509Certificate> {
        val password = RELAY_PASSWORD.toCharArray()
        val identityFile = File(relayDir, "relay.p12")
        if (!identityFile.exists()) {
            relayDir.mkdirs()
            val keys = rsa()
            val relayName = X500Name("CN=relay.example")
            val certificate = certificate(relayName, relayName, keys,
                SubjectPublicKeyInfo.getInstance(keys.public.encoded), KeyPurposeId.id_kp_serverAuth,
                GeneralName(GeneralName.dNSName, "relay.example"))
            val trustFile = File(relayDir, "trust.p12")
            KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("relay", certificate) }
                .let { store -> trustFile.outputStream().use { store.store(it, password) } }
            KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("relay", keys.private, password, arrayOf(certificate)) }
                .let { store -> identityFile.outputStream().use { store.store(it, password) } }
        }
        val store = KeyStore.getInstance("PKCS12").apply { identityFile.inputStream().use { load(it, password) } }
        val certificate = store.getCertificate("relay") as X509Certificate
        return KeyPair(certificate.publicKey, store.getKey("relay", password) as java.security.PrivateKey) to certificate
    }

    /** A TLS server context presenting [certificate]. */
    private fun serverContext(keys: KeyPair, certificate: X509Certificate, trust: Array<TrustManager>?): SSLContext {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null); setKeyEntry("server", keys.private, CharArray(0), arrayOf(certificate))
        }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(store, CharArray(0)) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trust, random) }
    }

    /**
     * A certificate for [subjectKey] with one extended key usage, signed by [issuerKeys] in the
     * name of [issuer]; self-signed when the issuer is the subject.
     */
    private fun certificate(subject: X500Name, issuer: X500Name, issuerKeys: KeyPair,
                            subjectKey: SubjectPublicKeyInfo, purpose: KeyPurposeId, altName: GeneralName?): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = X509v3CertificateBuilder(issuer, BigInteger(64, random).add(BigInteger.ONE),
            Date(now - 3_600_000), Date(now + 365L * 86_400_000), subject, subjectKey)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(false))
            .addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(purpose))
        altName?.let { builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(it)) }
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    private fun rsa() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, random) }.generateKeyPair()

    private fun hex(bytes: Int) = hex(ByteArray(bytes).also { random.nextBytes(it) })

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** The MAC address of the interface that holds the agent's address, as six uppercase hex pairs. */
    private fun mac() = (NetworkInterface.getByInetAddress(address)?.hardwareAddress ?: byteArrayOf(2, 0, 0, 0, 0, 1))
        .joinToString(":") { "%02X".format(it) }

    private fun error(code: Int, message: String) = code to JSONObject().put("error", message)

    private fun log(line: String) = synchronized(System.out) { println(line); System.out.flush() }

    private companion object {
        const val PAIR_PORT = 49271
        const val API_PORT = 49270
        const val RELAY_PORT = 443
        const val WAKE_PORT = 9
        const val RELAY_PASSWORD = "relay-trust"
        val COMMAND_TYPES = setOf("sleep", "lock", "restart", "shutdown")
    }
}
