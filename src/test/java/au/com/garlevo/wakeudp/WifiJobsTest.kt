/*
 * Jobs 1-4 through the module's definition as the example host creates it: the Wi-Fi network,
 * Wake-on-LAN sends and the TCP probe, with the argument checks they rest on.
 */
package au.com.garlevo.wakeudp

import android.content.Context
import android.net.ConnectivityManager
import au.com.garlevo.wakeudp.example.ExampleHost
import au.com.garlevo.wakeudp.stubs.ShadowDnsNetwork
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Exercises the Wi-Fi, UDP and TCP functions through the module definition, using wake0 and the
 * loopback address as targets. magicPacket is a Wake-on-LAN packet written as JavaScript numbers:
 * six 0xFF values, then the MAC repeated 16 times, for 6 + 96 = 102 entries, the size the PcAgent
 * checks before it logs WAKE.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDnsNetwork::class])
class WifiJobsTest {
    private val module = ExampleHost.start()
    private val mac = listOf(0x02, 0x11, 0x22, 0x33, 0x44, 0x55)
    private val magicPacket = List(6) { 0xFF } + List(16) { mac }.flatten()

    @Test
    fun wifiNetworkIsReported() {
        // ExampleHost copied wake0's addresses onto the Wi-Fi network, and the expected mask means
        // wake0 has a 24-bit prefix.
        assertEquals(mapOf("address" to "192.168.77.1", "subnetMask" to "255.255.255.0", "interfaceName" to "wake0"),
            module.call("getActiveWifiIpv4Network"))
    }

    @Test
    fun wakePacketReachesThePcThroughWifi() = AgentProcess().use { agent ->
        module.call("send", magicPacket, "192.168.77.255", 9)
        // The packet goes to the broadcast address on port 9, where the PcAgent listens, and the
        // agent logs the MAC address it finds in the packet.
        assertEquals("WAKE 02:11:22:33:44:55", agent.next())
    }

    @Test
    fun remoteWakePacketFollowsTheDefaultRoute() = DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { listener ->
        listener.soTimeout = 5000
        // sendRemote targets loopback, outside the Wi-Fi network, and the listener gives up after
        // 5 seconds.
        module.call("sendRemote", magicPacket, "127.0.0.1", listener.localPort)
        val packet = DatagramPacket(ByteArray(200), 200).also { listener.receive(it) }
        // The bytes are masked to 0..255 because Kotlin bytes are signed, so 0xFF reads back as
        // 255 and not as -1.
        assertEquals(magicPacket, packet.data.take(packet.length).map { it.toInt() and 0xFF })
    }

    @Test
    fun probeTellsAnOpenPortFromAClosedOne() {
        // The port comes from a socket that is closed at once, so nothing is listening there.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            assertEquals(true, module.call("probeTcp", "127.0.0.1", server.localPort, 1000))
        }
        assertEquals(false, module.call("probeTcp", "127.0.0.1", closedPort, 1000))
    }

    @Test
    fun badArgumentsAreRefused() {
        // Each case breaks one rule: 101 entries, a value of 256, a host name, a leading zero,
        // port 0, a 100 ms timeout, an octet of 256, and port 65536.
        val refused = listOf(
            { module.call("send", magicPacket.drop(1), "192.168.77.255", 9) },
            { module.call("send", magicPacket.dropLast(1) + 256, "192.168.77.255", 9) },
            { module.call("send", magicPacket, "localhost", 9) },
            { module.call("send", magicPacket, "192.168.077.255", 9) },
            { module.call("sendRemote", magicPacket, "127.0.0.1", 0) },
            { module.call("probeTcp", "127.0.0.1", 9, 100) },
            { module.call("probeTcp", "127.0.0.256", 9, 1000) },
            { module.call("probeTcp", "127.0.0.1", 65536, 1000) }
        )
        refused.forEach { assertThrows(WakeUdpInvalidArgumentException::class.java) { it() } }
    }

    @Test
    fun withoutWifiThereIsNoNetworkAndNothingAnswers() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing every network's link properties removes the Wi-Fi network, and the test then
        // expects no network and a false probe even though the loopback port is open.
        manager.allNetworks.forEach { shadowOf(manager).setLinkProperties(it, null) }
        assertNull(module.call("getActiveWifiIpv4Network"))
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            assertFalse(module.call("probeTcp", "127.0.0.1", server.localPort, 1000) as Boolean)
        }
    }
}
