/*
 * STAND-IN for the tun2socks engine (hev-socks5-tunnel), which is native code that can't be had
 * here. It does not move packets: it only checks that it was handed a config file and a TUN
 * descriptor, and keeps whether it is running, so that AioVpnService's code runs around it.
 */
package hev.htproxy

import java.io.File

object TProxyService {
    @Volatile var running = false
        private set

    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        running = File(configPath).isFile && fd >= 0
        return running
    }

    @JvmStatic
    fun TProxyStopService() {
        running = false
    }
}
