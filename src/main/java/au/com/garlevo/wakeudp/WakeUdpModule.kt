/*
 * Exposes a native module that lets JavaScript send 102-byte UDP packets, check TCP reachability
 * and read the current Wi-Fi IPv4 address and subnet mask. Agent listing, forgetting, pairing and
 * requests go to a lazily built WakeAgentClient on the IO dispatcher, and activity foreground and
 * background events set its foreground flag. The Wi-Fi helper picks the first Wi-Fi network,
 * checking the active network first, and takes its first non-loopback IPv4 address. The send and
 * probeTcp functions bind their socket to that network, while sendRemote uses default routing.
 */
package au.com.garlevo.wakeudp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WakeUdpModule : Module() {
  /**
   * Built on first use. If there is no React context yet, access throws
   * WakeUdpUnavailableException, and because Kotlin lazy caches only a successful result, a later
   * access tries again.
   */
  private val agentClient by lazy {
    val reactContext = appContext.reactContext ?: throw WakeUdpUnavailableException()
    WakeAgentClient(reactContext.applicationContext ?: throw WakeUdpUnavailableException())
  }

  override fun definition() = ModuleDefinition {
    Name("WakeUdp")

    // These events also create the client on first use, so they can throw before a React context
    // exists.
    OnActivityEntersForeground { agentClient.foreground = true }
    OnActivityEntersBackground { agentClient.foreground = false }

    AsyncFunction("listAgents") Coroutine {
      withContext(Dispatchers.IO) { agentClient.list() }
    }
    AsyncFunction("forgetAgent") Coroutine { id: String ->
      withContext(Dispatchers.IO) { agentClient.forget(id) }
    }
    AsyncFunction("pairAgent") Coroutine { invitation: String, name: String ->
      withContext(Dispatchers.IO) { agentClient.pair(invitation, name) }
    }
    AsyncFunction("agentRequest") Coroutine { id: String, path: String, method: String, body: String? ->
      withContext(Dispatchers.IO) { agentClient.request(id, path, method, body) }
    }
    AsyncFunction("probeTcp") Coroutine { address: String, port: Int, timeoutMs: Int ->
      withContext(Dispatchers.IO) {
        // Dotted-quad IPv4 with decimal octets and no leading zeros
        val validAddress = address.split(".").let { parts ->
          parts.size == 4 && parts.all {
            it.matches(Regex("0|[1-9][0-9]{0,2}")) && it.toIntOrNull() in 0..255
          }
        }
        // An out-of-range timeout, such as 300 ms, throws instead of returning false.
        if (!validAddress || port !in 1..65535 || timeoutMs !in 500..5000) {
          throw WakeUdpInvalidArgumentException("Status probe requires IPv4, a valid port and a bounded timeout.")
        }

        // A missing context or no Wi-Fi network returns false, the same result as an unreachable
        // host.
        val reactContext = appContext.reactContext ?: return@withContext false
        val network = getActiveWifiNetwork(reactContext) ?: return@withContext false
        try {
          // The socket is bound before connect so the attempt goes over Wi-Fi even when another
          // network is the default. A refused connection or a timeout becomes false.
          Socket().use { socket ->
            network.network.bindSocket(socket)
            socket.connect(InetSocketAddress(InetAddress.getByName(address), port), timeoutMs)
          }
          true
        } catch (_: Exception) {
          false
        }
      }
    }

    AsyncFunction("getActiveWifiIpv4Network") {
      val reactContext = appContext.reactContext ?: return@AsyncFunction null
      val network = getActiveWifiNetwork(reactContext) ?: return@AsyncFunction null
      // The interface name falls back to "wifi" when the link properties have none.
      mapOf(
        "address" to network.address.hostAddress,
        "subnetMask" to prefixLengthToSubnetMask(network.prefixLength),
        "interfaceName" to (network.linkProperties.interfaceName ?: "wifi")
      )
    }

    AsyncFunction("send") { payload: List<Int>, broadcastAddress: String, port: Int ->
      sendPacket(payload, broadcastAddress, port, bindToWifi = true)
    }

    // No binding is done here, so the packet follows the system's default route.
    AsyncFunction("sendRemote") { payload: List<Int>, broadcastAddress: String, port: Int ->
      sendPacket(payload, broadcastAddress, port, bindToWifi = false)
    }
  }

  private fun sendPacket(payload: List<Int>, broadcastAddress: String, port: Int, bindToWifi: Boolean) {
    validateArguments(payload, broadcastAddress, port)

    val reactContext = appContext.reactContext ?: throw WakeUdpUnavailableException()
    val address = InetAddress.getByName(broadcastAddress)
    if (address !is Inet4Address) throw WakeUdpInvalidArgumentException("Destination must be IPv4.")

    // toByte keeps the low eight bits, so 255 becomes -1, which is still 0xFF on the wire.
    val bytes = payload.map { it.toByte() }.toByteArray()
    val socket = DatagramSocket()
    try {
      // If no Wi-Fi network is found, the packet is still sent, just without binding.
      if (bindToWifi) getActiveWifiNetwork(reactContext)?.network?.bindSocket(socket)
      socket.broadcast = true
      socket.send(DatagramPacket(bytes, bytes.size, address, port))
    } catch (cause: Exception) {
      // Every send failure is wrapped, and finally closes the socket on both success and failure.
      throw WakeUdpSendException(cause)
    } finally {
      socket.close()
    }
  }

  private fun getActiveWifiNetwork(context: Context): ActiveWifiNetwork? {
    val connectivityManager =
      context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The active network is listed first so it wins when it is Wi-Fi, and distinct removes its
    // repeat from allNetworks.
    val candidates = listOfNotNull(connectivityManager.activeNetwork) + connectivityManager.allNetworks
    val network = candidates.distinct().firstOrNull { candidate ->
      connectivityManager.getNetworkCapabilities(candidate)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } ?: return null

    val properties = connectivityManager.getLinkProperties(network) ?: return null
    // Only the first IPv4 non-loopback address counts, and IPv6 addresses are skipped.
    val address = properties.linkAddresses.firstNotNullOfOrNull { linkAddress ->
      val possible = linkAddress.address
      if (possible is Inet4Address && !possible.isLoopbackAddress) {
        possible to linkAddress.prefixLength
      } else {
        null
      }
    } ?: return null

    return ActiveWifiNetwork(network, properties, address.first, address.second)
  }

  private fun prefixLengthToSubnetMask(prefixLength: Int): String {
    // Prefix 0 is handled separately because the JVM masks an Int shift distance to five bits, so
    // shl 32 would leave -1. For prefix 24, -1 shl 8 is 0xFFFFFF00, which gives 255.255.255.0.
    val mask = if (prefixLength == 0) 0 else (-1 shl (32 - prefixLength))
    return (0..3).joinToString(".") { octet ->
      ((mask ushr (24 - octet * 8)) and 0xff).toString()
    }
  }

  private fun validateArguments(payload: List<Int>, broadcastAddress: String, port: Int) {
    if (payload.size != 102 || payload.any { it !in 0..255 }) {
      throw WakeUdpInvalidArgumentException("Payload must be exactly 102 bytes.")
    }
    if (port !in 1..65535) {
      throw WakeUdpInvalidArgumentException("Port must be from 1 to 65535.")
    }
    val address = runCatching { InetAddress.getByName(broadcastAddress) }.getOrNull()
    // The hostAddress round-trip rejects hostnames, since their resolved text never equals the
    // input.
    if (address !is Inet4Address || address.hostAddress != broadcastAddress) {
      throw WakeUdpInvalidArgumentException("Destination must be a numeric IPv4 address.")
    }
  }
}
