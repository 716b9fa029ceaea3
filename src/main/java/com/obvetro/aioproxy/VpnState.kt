package com.obvetro.aioproxy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicLong

/** What the screens show of the connection; `since` is when it became CONNECTED. */
data class VpnInfo(
    val status: Status,
    val profileName: String = "",
    val message: String = "",
    val since: Long = 0,
)

/** The connection's state, shared by AioVpnService, its LocalProxy and the screens. */
object VpnState {
    private val _info = MutableStateFlow(VpnInfo(Status.DISCONNECTED))
    val info: StateFlow<VpnInfo> = _info

    /** The running local SOCKS5 server, or null while disconnected. */
    @Volatile var proxy: LocalProxy? = null

    internal val up = AtomicLong()
    internal val down = AtomicLong()

    /** This session's traffic through the local proxy. */
    val bytesUp: Long get() = up.get()
    val bytesDown: Long get() = down.get()

    fun set(info: VpnInfo) { _info.value = info }
}
