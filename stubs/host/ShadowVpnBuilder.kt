/*
 * STAND-IN for the host's TUN device. Under Robolectric nothing stands behind
 * VpnService.Builder.establish(), so this shadow (register it with
 * @Config(shadows = [ShadowVpnBuilder::class])) hands back the descriptor of a plain file in place
 * of the TUN, and keeps the Builder's settings as the system would receive them, for a look.
 * The address setters that take text parse it with the JVM's InetAddress, as the host's
 * Android-only parser is not there, and apps are looked up in the service's own PackageManager.
 */
package com.obvetro.aioproxy

import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    /** Throws NameNotFoundException for a package that is not installed, as the system does. */
    @Implementation
    fun verifyApp(packageName: String) {
        field<VpnService>("this$0").packageManager.getApplicationInfo(packageName, 0)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String) = VpnService.Builder::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(real) as T

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = field<VpnConfig>("mConfig").apply {
            addresses = field<List<LinkAddress>>("mAddresses")
            routes = field<List<RouteInfo>>("mRoutes")
        }
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The settings of the last tunnel established. */
        @Volatile var last: VpnConfig? = null
    }
}
