/*
 * Runs a foreground VPN service that, on a start intent, optionally tests the selected profile,
 * starts a LocalProxy, builds a TUN interface and hands its descriptor to the native tun2socks
 * engine, which forwards traffic to that proxy on the loopback port. Connecting runs on its own
 * thread, and the volatile stopping flag lets a stop that arrives mid-connect end the attempt.
 * Stop, revoke, failure and destruction all pass through teardownEngine. Status reaches the UI
 * through VpnState, Store logs and the rebuilt notification.
 */
package com.obvetro.aioproxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import hev.htproxy.TProxyService
import java.io.File
import kotlin.concurrent.thread

/**
 * The VPN engine.
 *
 *  - **DNS is forced through the proxy** (fake-IP DNS via tun2socks `mapdns`).
 *  - **IPv6 can be blocked** (null route), so a dual-stack carrier can't carry your
 *    real IPv6 around the proxied IPv4 path.
 *  - **Per-app VPN (split tunnel)**: route only the apps you choose through the
 *    exit IP, or exclude chosen apps.
 *  - **Optional pre-flight test** before declaring Connected.
 */
class AioVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null
    /**
     * True only after TProxyStartService succeeded, so teardown calls the native stop only for a
     * running engine.
     */
    private var engineOn = false
    /**
     * Written by shutdown on the main thread and read by the connect thread, hence volatile.
     */
    @Volatile private var stopping = false

    /**
     * Any other action, including a null intent from a sticky restart, starts a fresh connect.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Store.init(this)
        when (intent?.action) {
            ACTION_STOP -> { shutdown("Disconnected"); return START_NOT_STICKY }
            ACTION_RESHARE -> { // re-bind the local proxy after a hotspot on/off toggle
                // Does nothing when no proxy is running; a bind failure is logged, but the info
                // line and the notification update still follow.
                VpnState.proxy?.let {
                    val share = Store.settings.value.shareOnLan
                    runCatching { it.bind(share) }.onFailure { Store.log("ERROR", "Sharing: ${it.message}") }
                    Store.log("INFO", if (share) "Hotspot sharing on (port ${it.port})" else "Hotspot sharing off")
                    notifyUpdate()
                }
                return START_STICKY
            }
            else -> {
                // Goes foreground before the worker thread starts, since a service begun with
                // startForegroundService must call startForeground promptly.
                foreground("Connecting…")
                // Clears an earlier shutdown's flag so it cannot cancel this new attempt; cleared
                // here, before the thread runs, so a stop that follows at once still counts.
                stopping = false
                thread(name = "aio-connect") { connect() }
            }
        }
        return START_STICKY
    }

    private fun connect() {
        val profile = Store.selected ?: return fail("Add a proxy first")
        VpnState.set(VpnInfo(Status.CONNECTING, profile.name))
        Store.log("INFO", "Connecting to ${profile.name} (${profile.type.label} ${profile.address})")

        val s = Store.settings.value
        // Optional light pre-flight.
        if (s.checkBeforeConnect) {
            // Runs on the connect thread, so a slow test never blocks onStartCommand; a failed
            // result aborts with the test's error text.
            val r = ProxyTester.test(profile)
            Store.setTest(profile.id, r)
            if (!r.ok) return fail(r.error)
            Store.log("INFO", "Proxy OK — exit IP ${r.ip} ${r.place} (${r.ms} ms)")
        }
        // A stop that arrived during the pre-flight ends the attempt here, before anything is
        // started.
        if (stopping) return

        try {
            // Releases any engine, TUN or proxy left from an earlier connect before the port is
            // bound again.
            teardownEngine()
            // The proxy listens on sharePort, which is also written below as the engine's socks5
            // port, so the two always match.
            val proxy = LocalProxy(profile, s.sharePort).also { it.start(s.shareOnLan) }
            VpnState.proxy = proxy

            val b = Builder()
                .setSession("AIO Proxy · ${profile.name}")
                .setMtu(8500)
                .addAddress(TUN_V4, 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(FAKE_DNS)
            // Giving the TUN an IPv6 address and a default route pulls all IPv6 traffic into the
            // tunnel instead of letting it leave directly.
            if (s.blockIpv6) { b.addAddress(TUN_V6, 128); b.addRoute("::", 0) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)

            // --- Per-app (split-tunnel) routing ---
            when (s.routeMode) {
                RouteMode.ONLY_SELECTED -> {
                    // The app's own package is dropped, and an empty list is an error rather than
                    // a tunnel that covers no app; a package that cannot be added is skipped.
                    val allowed = s.routeApps.filter { it != packageName }
                    if (allowed.isEmpty()) throw IllegalStateException("Choose at least one app in Settings → Per-app routing")
                    allowed.forEach { runCatching { b.addAllowedApplication(it) } }
                }
                else -> {
                    // VpnService.Builder rejects mixing allowed and disallowed apps, so
                    // self-exclusion happens only in this branch.
                    b.addDisallowedApplication(packageName) // avoid a loop; our own control traffic stays direct
                    if (s.routeMode == RouteMode.EXCLUDE_SELECTED) {
                        s.routeApps.forEach { runCatching { b.addDisallowedApplication(it) } }
                    }
                }
            }

            // Returns null when VPN permission has not been granted or was withdrawn.
            val tunFd = b.establish()
                ?: throw IllegalStateException("Android did not allow the VPN. Open the app and tap Connect again.")
            tun = tunFd

            // tun2socks: tunnel = the TUN, socks5 = our local proxy, mapdns = our DNS server
            val conf = File(filesDir, "tun2socks.yml")
            // Rewritten on every connect so the socks5 port follows the current sharePort;
            // trimMargin strips each line up to its pipe, leaving plain YAML.
            conf.writeText(
                """
                |tunnel:
                |  mtu: 8500
                |  ipv4: $TUN_V4
                |  ipv6: '$TUN_V6'
                |socks5:
                |  port: ${s.sharePort}
                |  address: 127.0.0.1
                |  udp: 'udp'
                |mapdns:
                |  address: $FAKE_DNS
                |  port: 53
                |  network: 100.64.0.0
                |  netmask: 255.192.0.0
                |  cache-size: 10000
                |misc:
                |  task-stack-size: 81920
                |  connect-timeout: 15000
                |  log-level: warn
                |
                """.trimMargin()
            )
            val ok = TProxyService.TProxyStartService(conf.absolutePath, tunFd.fd)
            if (!ok) throw IllegalStateException("The tunnel engine did not start")
            engineOn = true
            // A stop that arrived while the proxy, TUN or engine was starting found less to tear
            // down than this attempt has started since, so the attempt ends here too.
            if (stopping) return teardownEngine()

            // Shows the exit IP and place from the profile's last recorded test when there is one,
            // otherwise the profile address.
            val test = profile.lastTest
            val detail = if (test != null) "${test.ip} · ${test.place}" else profile.address
            VpnState.set(VpnInfo(Status.CONNECTED, profile.name, detail, System.currentTimeMillis()))
            Store.log("INFO",
                "Connected · DNS through proxy · IPv6 ${if (s.blockIpv6) "blocked" else "allowed"} · UDP blocked")
            if (s.shareOnLan) Store.log("INFO", "Hotspot sharing on (port ${s.sharePort})")
            notifyUpdate()
        } catch (e: Exception) {
            // Every failure above, including the IllegalStateExceptions thrown here, ends in fail,
            // which releases whatever was started; an exception with no message is reported by its
            // class name.
            fail(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun fail(msg: String) {
        Store.log("ERROR", msg)
        teardownEngine()
        VpnState.set(VpnInfo(Status.ERROR, Store.selected?.name ?: "", msg))
        stopForegroundCompat()   // detach the notification (STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Sets stopping first so a connect thread still in progress quits at its next check.
     */
    private fun shutdown(reason: String) {
        stopping = true
        teardownEngine()
        Store.log("INFO", reason)
        VpnState.set(VpnInfo(Status.DISCONNECTED, Store.selected?.name ?: ""))
        stopForegroundCompat()   // detach the notification (STOP_FOREGROUND_REMOVE) so it actually clears
        stopSelf()
    }

    private fun teardownEngine() {
        // Errors from the native stop and from close are swallowed so the later steps still run,
        // and each field is reset, so a second call does nothing.
        if (engineOn) { runCatching { TProxyService.TProxyStopService() }; engineOn = false }
        runCatching { tun?.close() }; tun = null
        VpnState.proxy?.stop(); VpnState.proxy = null
    }

    /**
     * The system calls this when VPN permission is lost, and it is handled like a user disconnect.
     */
    override fun onRevoke() { shutdown("Disconnected (another VPN took over, or permission was removed)") }

    override fun onDestroy() {
        // Tear down the tunnel engine and the local proxy ourselves so no orphaned
        // native threads or live sockets are left behind.
        if (engineOn || tun != null) teardownEngine()
        super.onDestroy()
    }

    // ---- Notification (shows status, warns when sharing/proxy is live) ----
    private fun notification(text: String): Notification {
        val mgr = getSystemService(NotificationManager::class.java)
        if (mgr.getNotificationChannel(CHANNEL) == null)
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, "Connection status", NotificationManager.IMPORTANCE_LOW)
            )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // The Disconnect action sends ACTION_STOP back to this service, which reaches shutdown
        // through onStartCommand.
        val disc = PendingIntent.getService(
            this, 1,
            Intent(this, AioVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("AIO Proxy")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Disconnect", disc).build())
            .build()
    }

    private fun foreground(text: String) {
        val n = notification(text)
        // Android 14+ requires an explicit foreground-service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTE_ID, n)
        }
    }

    /**
     * Reuses NOTE_ID so the foreground notification is replaced in place; the sharing suffix
     * appears only while the live proxy reports that it is shared.
     */
    private fun notifyUpdate() {
        val info = VpnState.info.value
        val sharing = VpnState.proxy?.shared == true
        val text = "Connected · ${info.profileName}" +
            if (sharing) " · sharing on port ${Store.settings.value.sharePort}" else ""
        runCatching {
            getSystemService(NotificationManager::class.java).notify(NOTE_ID, notification(text))
        }
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
        const val ACTION_RESHARE = "reshare"
        private const val CHANNEL = "vpn"
        private const val NOTE_ID = 1
        /**
         * The Builder and the engine config both read these addresses, so changing one here
         * changes both.
         */
        private const val TUN_V4 = "198.18.0.1"
        private const val TUN_V6 = "fc00::1"
        private const val FAKE_DNS = "198.18.0.2"

        fun start(ctx: Context) = send(ctx, ACTION_START)
        fun stop(ctx: Context) = send(ctx, ACTION_STOP)
        fun reshare(ctx: Context) = send(ctx, ACTION_RESHARE)

        private fun send(ctx: Context, action: String) {
            val i = Intent(ctx, AioVpnService::class.java).setAction(action)
            // Only start uses startForegroundService, because only that path calls
            // startForeground.
            if (action == ACTION_START) ctx.startForegroundService(i) else ctx.startService(i)
        }
    }
}
