/*
 * Stand-in for a device's per-network DNS (not Android's code): a Robolectric shadow of
 * android.net.Network whose getAllByName asks the JVM's resolver, so that Network.openConnection
 * can reach hosts under Robolectric. Everything else stays with Robolectric's ShadowNetwork.
 */
package au.com.garlevo.wakeudp.stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowDnsNetwork : ShadowNetwork() {
    /** Resolves [host] with plain DNS instead of the device's per-network resolver. */
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
