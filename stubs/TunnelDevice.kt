// Stand-in for the VPN tunnel device, which this JVM host lacks: Robolectric shadows that the tests use.
// VpnService.Builder takes its addresses without checking them, and establish() opens the file `device`,
// where a test writes IPv4 packets and reads FocusService's replies, which are written after them.
// protect(DatagramSocket) leaves the socket as it is, since no tunnel captures this host's traffic.
package dev.zallalia.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        lateinit var device: File
    }
}

@Implements(VpnService::class)
class ShadowTunnelService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}
