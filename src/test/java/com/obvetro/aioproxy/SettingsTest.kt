package com.obvetro.aioproxy

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import java.net.Socket

/** Jobs 9, 10 and 13: the Settings tab, hotspot sharing, the app picker and the links out. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnBuilder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = app.onNodeWithText(text).performClick()

    /** The red of the backdrop at the screen's left edge, below the content, as first drawn. */
    private fun backdropRed(): Int = app.activity.screenshot().let { it.getPixel(2, it.height - 300) shr 16 and 0xFF }

    /** The red of the brightest pixel inside the Settings screen's title (the topmost "Settings"). */
    private fun titleRed(): Int {
        val title = app.onAllNodesWithText("Settings").fetchSemanticsNodes().minBy { it.boundsInWindow.top }.boundsInWindow
        val shot = app.activity.screenshot()
        return (title.top.toInt() until title.bottom.toInt()).maxOf { y ->
            (title.left.toInt() until title.right.toInt()).maxOf { x -> shot.getPixel(x, y) shr 16 and 0xFF }
        }
    }

    @Test fun eachSettingIsKeptAndTheThemeSwitches() {
        click("Settings")
        click("Block IPv6")
        app.onNodeWithText("Test the proxy before connecting").performClick()
        click("All apps but the chosen ones")
        app.onNodeWithText("Port").performTextReplacement("12345")
        assertTrue(backdropRed() > 0x80)
        click("Dark")
        val expected = Settings(blockIpv6 = false, checkBeforeConnect = false, sharePort = 12345,
            routeMode = RouteMode.EXCLUDE_SELECTED, theme = ThemeMode.DARK)
        assertEquals(expected, Store.settings.value)
        forgetStore()
        app.activityRule.scenario.recreate()
        assertEquals(expected, Store.settings.value)
        assertTrue(backdropRed() < 0x40)
        assertTrue(titleRed() > 0xB0)
    }

    @Test fun thePickersChoiceReachesTheTunnel() {
        val pm = shadowOf(app.activity.packageManager)
        for ((pkg, label) in listOf("org.example.mail" to "Mail", "org.example.maps" to "Maps")) {
            val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
            pm.addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = appInfo } },
            )
        }
        click("Settings")
        click("Only chosen apps")
        click("Choose apps (0)")
        click("Maps")
        click("Save (1)")
        assertEquals(setOf("org.example.maps"), Store.settings.value.routeApps)

        Loopback.useIpInfo()
        Store.update { it.copy(sharePort = Loopback.freePort()) }
        Store.upsert(Loopback.socks5(login = false))
        ShadowVpnService.setPrepareResult(null)
        click("Home")
        app.onNodeWithContentDescription("Connect").performClick()
        runService(sentToService())
        app.waitFor { VpnState.info.value.status == Status.CONNECTED }
        assertEquals(listOf("org.example.maps"), ShadowVpnBuilder.last!!.allowedApplications)
    }

    @Test fun sharingWhileConnectedRebindsTheLocalProxy() {
        Loopback.useIpInfo()
        val port = Loopback.freePort()
        Store.update { it.copy(sharePort = port, checkBeforeConnect = false) }
        Store.upsert(Loopback.socks5(login = false))
        ShadowVpnService.setPrepareResult(null)
        app.onNodeWithContentDescription("Connect").performClick()
        val service = runService(sentToService())
        app.waitFor { VpnState.info.value.status == Status.CONNECTED }
        fun reachableOn127002() = runCatching { Socket("127.0.0.2", port).close() }.isSuccess

        click("Hotspot / Wi-Fi sharing")
        click("Share this proxy")
        service.onStartCommand(sentToService(), 0, 2)
        assertTrue(VpnState.proxy!!.shared)
        assertTrue(reachableOn127002())
        assertTrue(lastNotification().extras.getString(android.app.Notification.EXTRA_TEXT)!!.endsWith("sharing on port $port"))
        click("Home")
        app.onNodeWithText("On · other devices can use port $port").assertExists()

        click("Hotspot / Wi-Fi sharing")
        click("Share this proxy")
        service.onStartCommand(sentToService(), 0, 3)
        assertFalse(VpnState.proxy!!.shared)
        assertFalse(reachableOn127002())
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.isSuccess)
    }

    @Test fun eraseLeavesAnEmptyApp() {
        Store.addAll(ProxyProfile.parseMany("a.example:1"))
        Store.update { it.copy(theme = ThemeMode.DARK) }
        Store.log("INFO", "x")
        click("Settings")
        click("Erase all data")
        click("Erase")
        assertEquals(listOf(emptyList<Any>(), null, Settings(), emptyList<Any>()),
            listOf(Store.profiles.value, Store.selectedId.value, Store.settings.value, Store.logs.value))
        click("Home")
        app.onNodeWithText("No proxy yet").assertExists()
    }

    @Test fun linksOpenTheirPages() {
        val opened = mutableListOf<String>()
        fun open(node: () -> Unit) {
            node()
            opened += shadowOf(app.activity.application).nextStartedActivity.dataString!!
        }
        open { app.onNodeWithContentDescription("Help").performClick() }
        open { click("Don't have a proxy yet?") }
        click("Settings")
        for (label in listOf("Setup guide", "Support", "Telegram channel", "Buy proxies")) open { click(label) }
        assertEquals(
            listOf("https://acme-supply.example/guides/android", "https://acme-supply.example/proxies",
                Links.GUIDE, Links.SUPPORT, Links.TELEGRAM, Links.BUY),
            opened,
        )
    }
}
