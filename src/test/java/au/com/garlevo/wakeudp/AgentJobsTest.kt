/*
 * Jobs 5-11 through the module's definition as the example host creates it, each against its own
 * PC agent stand-in in wakelan: pairing, the list, device and status requests, commands, the
 * relay fallback, forgetting, and the lifecycle that pauses pairing.
 */
package au.com.garlevo.wakeudp

import au.com.garlevo.wakeudp.example.ExampleHost
import au.com.garlevo.wakeudp.stubs.ShadowDnsNetwork
import expo.modules.kotlin.modules.EventName
import java.io.IOException
import java.security.KeyStore
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Drives the paired-agent functions end to end. Each test starts a PcAgent through AgentProcess,
 * calls the module definition that ExampleHost.start builds for this test instance, and checks
 * both the returned JSON and the request lines the agent logs. Most tests pass --approve-after-ms
 * 0, so the agent signs the first pairing POST at once; the first test keeps the 1000 ms default
 * so it can see the waiting step. The helpers turn the string results into JSONObject and open the
 * Android key store, which must be loaded with null before its entries can be counted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDnsNetwork::class])
class AgentJobsTest {
    /**
     * This field is built once per test instance, so every test gets a newly created module, with
     * the key store provider installed and wake0's addresses on the Wi-Fi network. Construction
     * fails when no wake0 interface exists.
     */
    private val module = ExampleHost.start()

    private fun pair(agent: AgentProcess) = JSONObject(module.call("pairAgent", agent.invitation, "Phone") as String)

    private fun request(agent: AgentProcess, path: String, method: String = "GET", body: String? = null) =
        JSONObject(module.call("agentRequest", agent.id, path, method, body) as String)

    private fun keys() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    @Test
    fun pairingPollsUntilThePcApproves() = AgentProcess().use { agent ->
        val device = pair(agent)
        assertEquals(agent.id, device.getString("agentId"))
        assertEquals(49270, device.getInt("port"))
        // With the default 1000 ms approval delay the agent first answers 202 pending, so the test
        // expects exactly one retry, and that retry gets 200 with the signed certificate.
        assertEquals(listOf("POST /pair/v2/requests 202", "POST /pair/v2/requests 200"), listOf(agent.next(), agent.next()))
        // After one pairing the test expects exactly one entry in the Android key store.
        assertEquals(1, keys().size())
    }

    @Test
    fun listShowsPairedDevicesWithoutSecrets() = AgentProcess("--approve-after-ms", "0").use { agent ->
        val device = pair(agent)
        val listed = JSONArray(module.call("listAgents") as String)
        assertEquals(1, listed.length())
        // The listed entry must equal the device object that pairAgent returned, field for field,
        // so no pin, key alias, certificate or relay secret appears in the list.
        assertEquals(device.toString(), listed.getJSONObject(0).toString())
    }

    @Test
    fun deviceAndStatusAnswerForThePairedPc() = AgentProcess("--approve-after-ms", "0").use { agent ->
        pair(agent)
        assertEquals(agent.id, request(agent, "/v1/device").getJSONObject("device").getString("agentId"))
        val status = request(agent, "/v1/status")
        assertEquals(agent.id, status.getJSONObject("device").getString("agentId"))
        // The agent's /v1/status answer carries a relay object with a token and key, so this
        // checks that the module keeps it out of what JavaScript receives.
        assertFalse(status.has("relay"))
    }

    @Test
    fun commandsAreMadeReadAndCancelled() = AgentProcess("--approve-after-ms", "0").use { agent ->
        pair(agent)
        val id = UUID.randomUUID().toString()
        // The agent keeps the UUID the phone chose, and a lock command stays pending.
        val made = request(agent, "/v1/commands", "POST", """{"id":"$id","type":"lock"}""").getJSONObject("command")
        assertEquals(id, made.getString("id"))
        assertEquals("pending", request(agent, "/v1/commands/$id").getJSONObject("command").getString("state"))
        assertEquals("cancelled", request(agent, "/v1/commands/$id", "DELETE").getJSONObject("command").getString("state"))
        // DELETE removed the command, so a later GET gets the agent's 404, and its error text
        // becomes the exception message.
        val unknown = assertThrows(Exception::class.java) { request(agent, "/v1/commands/$id") }
        assertEquals("Command not found.", unknown.message)
    }

    @Test
    fun statusComesFromTheRelayOnlyWhileThePcSleeps() = AgentProcess("--approve-after-ms", "0").use { agent ->
        pair(agent)
        // This first status is answered directly, and it is the answer that carries the agent's
        // relay details.
        assertFalse(request(agent, "/v1/status").has("remote"))
        // A sleep command marks the agent asleep, and after answering it the agent stops its API
        // server, so direct requests fail from then on.
        request(agent, "/v1/commands", "POST", """{"type":"sleep"}""")
        // Only a status falls back; other requests fail with the network error.
        assertThrows(IOException::class.java) { request(agent, "/v1/device") }
        // This status comes from the encrypted relay snapshot instead: it is marked remote and
        // reports the asleep state.
        val remote = request(agent, "/v1/status")
        assertTrue(remote.getBoolean("remote"))
        assertEquals("asleep", remote.getString("state"))
        assertEquals(agent.id, remote.getJSONObject("device").getString("agentId"))
    }

    @Test
    fun forgetRemovesThePairingAndItsKey() = AgentProcess("--approve-after-ms", "0").use { agent ->
        pair(agent)
        module.call("forgetAgent", agent.id)
        assertEquals("[]", module.call("listAgents"))
        assertEquals(0, keys().size())
        val forgotten = assertThrows(IllegalStateException::class.java) { request(agent, "/v1/status") }
        // The message comes from AgentStore.get, because the record is gone.
        assertEquals("This PC is not paired. Pair it again.", forgotten.message)
    }

    @Test
    fun backgroundPausesPairingUntilForeground() = AgentProcess("--approve-after-ms", "0").use { agent ->
        module.post(EventName.ACTIVITY_ENTERS_BACKGROUND)
        var device: Any? = null
        val pairing = thread { device = module.call("pairAgent", agent.invitation, "Phone") }
        // While the activity is in the background, pairing must not reach the agent, so no log
        // line may appear within 3 seconds.
        assertNull(agent.next(3))
        module.post(EventName.ACTIVITY_ENTERS_FOREGROUND)
        pairing.join(20_000)
        // Back in the foreground the waiting call goes on, and since approval takes 0 ms its first
        // POST is answered 200.
        assertEquals("POST /pair/v2/requests 200", agent.next())
        assertEquals(agent.id, JSONObject(device as String).getString("agentId"))
    }
}
