/*
 * The Wi-Fi network that the module binds sockets to, with its first IPv4 address and that
 * address's prefix length.
 */
package au.com.garlevo.wakeudp

import android.net.LinkProperties
import android.net.Network
import java.net.Inet4Address

internal data class ActiveWifiNetwork(
    val network: Network,
    val linkProperties: LinkProperties,
    val address: Inet4Address,
    val prefixLength: Int
)
