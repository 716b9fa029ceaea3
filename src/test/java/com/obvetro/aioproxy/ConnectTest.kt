/*
 * Drives connects through the UI or direct AioVpnService intents against proxies from Loopback.
 * The tests then check VpnState, the tunnel settings, the notification, traffic through LocalProxy
 * and teardown. The tunnel builder is replaced through ShadowVpnBuilder in @Config, so the checks
 * read what the service asked it for.
 */
package com.obvetro.aioproxy

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.net.VpnService
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import hev.htproxy.TProxyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

/** Jobs 7 and 8: connect, traffic through LocalProxy, disconnect, and the errors on Home. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    /**
     * A free local port, stored as sharePort in setUp, so the local proxy listens there in every
     * test.
     */
    private val port = Loopback.freePort()

    @Before fun setUp() {
        Loopback.useIpInfo()
        Store.update { it.copy(sharePort = port) }
    }

    private fun waitStatus(s: Status) = app.waitFor { VpnState.info.value.status == s }

    @Test fun connectsAfterConsentCarriesTrafficAndDisconnectsFromTheNotification() {
        val p = Loopback.socks5(login = true)
        Store.upsert(p)
        // Connect first asks for VPN consent; the test answers the consent activity with
        // RESULT_OK, as a user accepting would.
        app.onNodeWithContentDescription("Connect").performClick()
        val consent = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // The service instance is kept so the notification's Disconnect intent can be delivered to
        // it later.
        val service = runService(sentToService())
        waitStatus(Status.CONNECTED)

        app.onNodeWithText("You're protected.").assertExists()
        app.onNodeWithText("● Connected", substring = true).assertExists()
        assertTrue(TProxyService.running)
        // The engine's config file must name the local proxy port that the engine connects to.
        assertTrue(File(app.activity.filesDir, "tun2socks.yml").readText().contains("port: $port"))
        val tun = ShadowVpnBuilder.last!!
        assertTrue(tun.addresses.any { it.address == InetAddress.getByName("fc00::1") })
        // In ALL mode, the only app kept out of the tunnel is this app itself.
        assertEquals(listOf(app.activity.packageName), tun.disallowedApplications)
        assertEquals("Connected · ${p.name}", lastNotification().extras.getString(Notification.EXTRA_TEXT))
        assertTrue(Store.logs.value.any { it.msg.startsWith("Proxy OK — exit IP 127.0.0.1") })

        // What the engine does: a SOCKS5 client on the local port reaches a page through the proxy.
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))).use { s ->
            s.connect(InetSocketAddress("127.0.0.1", ProxyTester.port))
            // Through the SOCKS proxy on the local port, this GET goes to ProxyTester.port, and
            // the body must report the client IP 127.0.0.1.
            s.getOutputStream().write("GET /json/ HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".toByteArray())
            assertTrue(s.getInputStream().readBytes().decodeToString().contains("\"query\":\"127.0.0.1\""))
        }
        // LocalProxy adds each piped chunk to VpnState.up or down, so both counters grow; the
        // reply must exceed 100 bytes.
        assertTrue(VpnState.bytesUp > 0 && VpnState.bytesDown > 100)
        // Moves the Compose test clock past a second so time-driven screen updates run before the
        // texts are checked.
        app.mainClock.advanceTimeBy(1_100)
        app.onNodeWithText(humanBytes(VpnState.bytesDown)).assertExists()
        app.onNodeWithText("${humanBytes(VpnState.bytesUp)}/s").assertExists()
        app.onNodeWithText("Activity").performClick()
        app.onNodeWithText("↓ ${humanBytes(VpnState.bytesDown)}   ↑ ${humanBytes(VpnState.bytesUp)}").assertExists()
        app.onNodeWithText("Connected · DNS through proxy · IPv6 blocked · UDP blocked", substring = true).assertExists()

        // The Disconnect action's PendingIntent holds the intent, which is handed straight to the
        // service here.
        val disconnect = lastNotification().actions.single { it.title == "Disconnect" }.actionIntent
        service.onStartCommand(shadowOf(disconnect).savedIntent, 0, 2)
        waitStatus(Status.DISCONNECTED)
        app.onNodeWithText("Home").performClick()
        app.onNodeWithText("Ready to connect.").assertExists()
        assertFalse(TProxyService.running)
        // A refused connection shows that the local proxy stopped listening.
        assertFalse(runCatching { Socket("127.0.0.1", port).close() }.isSuccess)
    }

    @Test fun localProxyRefusesUdpAndOtherCommands() {
        // A null prepare result counts as consent already given, so no consent activity is
        // started.
        ShadowVpnService.setPrepareResult(null)
        Store.upsert(Loopback.socks5(login = false))
        app.onNodeWithContentDescription("Connect").performClick()
        runService(sentToService())
        waitStatus(Status.CONNECTED)
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write(byteArrayOf(5, 1, 0, 5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
            val reply = s.getInputStream().readNBytes(4)
            assertEquals(listOf<Byte>(5, 0, 5, 7), reply.toList())
        }
        // Pressing Connect again while connected sends ACTION_STOP instead of a start.
        app.onNodeWithContentDescription("Connect").performClick()
        assertEquals(AioVpnService.ACTION_STOP, sentToService().action)
    }

    @Test fun disconnectWhileConnectingLeavesNothingUp() {
        Store.upsert(Loopback.socks5(login = false))
        // An earlier proxy that is slow to stop holds the connect thread past its pre-flight check.
        val earlier = LocalProxy(Store.selected!!, Loopback.freePort()).also { VpnState.proxy = it }
        val start = Intent(app.activity, AioVpnService::class.java).setAction(AioVpnService.ACTION_START)
        // Holding earlier's monitor blocks its @Synchronized methods, so the connect thread waits
        // here once it tries to stop that proxy inside teardownEngine.
        val connect = synchronized(earlier) {
            val service = runService(start)
            val t = Thread.getAllStackTraces().keys.single { it.name == "aio-connect" }
            // Spins until the aio-connect thread is BLOCKED with teardownEngine on its stack, then
            // sends STOP while it is still stuck.
            while (t.state != Thread.State.BLOCKED || t.stackTrace.none { it.methodName == "teardownEngine" }) Thread.sleep(5)
            service.onStartCommand(Intent(start).setAction(AioVpnService.ACTION_STOP), 0, 2)
            t
        }
        // Leaving the synchronized block released the connect thread; after it ends, nothing may
        // be left up.
        connect.join(10_000)
        assertEquals(Status.DISCONNECTED, VpnState.info.value.status)
        assertFalse(TProxyService.running)
        assertFalse(runCatching { Socket("127.0.0.1", port).close() }.isSuccess)
    }

    @Test fun errorsEndOnHomeWithTheirText() {
        val start = Intent(app.activity, AioVpnService::class.java).setAction(AioVpnService.ACTION_START)
        // A fresh free port where nothing listens, so reaching this proxy fails with
        // ConnectException.
        val stranger = Loopback.http(login = false).copy(port = Loopback.freePort())
        val cases = listOf(
            { } to "Add a proxy first",
            { Store.upsert(stranger) } to "Cannot reach the proxy ${stranger.address} (ConnectException)",
            {
                Store.update { it.copy(checkBeforeConnect = false, routeMode = RouteMode.ONLY_SELECTED) }
            } to "Choose at least one app in Settings → Per-app routing",
        )
        // The setups build on each other: stranger stays stored for the third case, which turns
        // the check off so that only the empty app list fails.
        for ((setUp, text) in cases) {
            setUp()
            // Resets the status so the previous case's ERROR cannot satisfy waitStatus early.
            VpnState.set(VpnInfo(Status.DISCONNECTED))
            runService(start)
            waitStatus(Status.ERROR)
            assertEquals(text, VpnState.info.value.message)
            app.onNodeWithText("Couldn't connect.").assertExists()
            // Takes the first match, so the check still passes if the message shows in more than
            // one node.
            app.onAllNodesWithText(text)[0].assertExists()
            assertEquals(null, VpnState.proxy)
        }
    }
}
