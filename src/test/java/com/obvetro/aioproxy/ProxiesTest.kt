package com.obvetro.aioproxy

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Jobs 2 to 5 and 12: the Proxies tab, the editor, the clipboard, and what survives a restart. */
@RunWith(AndroidJUnit4::class)
class ProxiesTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val clipboard get() = app.activity.getSystemService(ClipboardManager::class.java)!!
    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", text))
    private fun click(text: String) = app.onNodeWithText(text).performClick()

    @Test fun addsEachTypeByHandRefusesBadInputAndEdits() {
        click("Proxies")
        app.onNodeWithContentDescription("Add").performClick()
        click("SOCKS5")
        app.onNodeWithText("Host").performTextInput("socks.example")
        app.onNodeWithText("Port").performTextInput("0")
        app.onNodeWithText("Username").performTextInput("alice")
        app.onNodeWithText("Password").performTextInput("pw")
        click("Save")
        assertEquals("Enter a host and a port between 1 and 65535", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<ProxyProfile>(), Store.profiles.value)
        app.onNodeWithText("Port").performTextReplacement("1080")
        click("Save")

        app.onNodeWithContentDescription("Add").performClick()
        click("HTTPS")
        click("None")
        app.onNodeWithText("Name (optional)").performTextInput("Office")
        app.onNodeWithText("Host").performTextInput("tls.example")
        app.onNodeWithText("Port").performTextInput("443")
        click("Save")

        val (socks, https) = Store.profiles.value
        assertEquals(listOf(ProxyType.SOCKS5, "socks.example", "socks.example", 1080, "alice", "pw"),
            listOf(socks.type, socks.name, socks.host, socks.port, socks.username, socks.password))
        assertEquals(listOf(ProxyType.HTTPS, "Office", 443, false), listOf(https.type, https.name, https.port, https.hasAuth))
        assertEquals(socks.id, Store.selectedId.value)

        app.onAllNodes(hasText("Edit"))[1].performClick()
        app.onNodeWithText("Port").performTextReplacement("8443")
        click("Save")
        assertEquals(listOf(https.copy(port = 8443)), Store.profiles.value.drop(1))
        assertEquals(listOf("Added socks.example", "Added Office", "Updated Office"), Store.logs.value.map { it.msg })
    }

    @Test fun pastesTheFirstProxyLineIntoTheEditor() {
        click("Proxies")
        app.onNodeWithContentDescription("Add").performClick()
        copy("hello")
        click("Paste from clipboard")
        assertEquals("Clipboard doesn't contain a proxy", ShadowToast.getTextOfLatestToast())
        copy("\n  socks5://bob:s3cret@paste.example:1085\nother.example:1")
        click("Paste from clipboard")
        click("Save")
        val p = Store.profiles.value.single()
        assertEquals(listOf(ProxyType.SOCKS5, "paste.example", "paste.example", 1085, "bob", "s3cret"),
            listOf(p.type, p.name, p.host, p.port, p.username, p.password))
    }

    @Test fun importsOneOrManyLinesFromTheClipboard() {
        click("Proxies")
        copy("nothing here")
        click("Import from clipboard")
        assertEquals("Copy your proxies first (one per line, e.g. IP:PORT:USER:PASS)", ShadowToast.getTextOfLatestToast())
        copy("one.example:8080:u:p")
        click("Import from clipboard")
        copy("two.example:3128\nnot a proxy\nhttps://u:p@three.example:443")
        click("Import from clipboard")
        assertEquals("Added 2 proxy(s)", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("one.example", "Proxy 2 · two.example", "Proxy 3 · three.example"), Store.profiles.value.map { it.name })
        assertEquals(ProxyType.HTTPS, Store.profiles.value[2].type)
        app.onNodeWithText("Proxy 3 · three.example").assertExists()
    }

    @Test fun selectsCopiesAndDeletesWithTheRulesWhileConnected() {
        Store.addAll(ProxyProfile.parseMany("a.example:1:ua:pa\nb.example:2"))
        val (a, b) = Store.profiles.value
        click("Proxies")
        click(b.name)
        assertEquals(b.id, Store.selectedId.value)
        app.onAllNodes(hasText("Copy"))[0].performClick()
        assertEquals("a.example:1:ua:pa", clipboard.primaryClip!!.getItemAt(0).text)

        VpnState.set(VpnInfo(Status.CONNECTED, b.name))
        click(a.name)
        assertEquals("Disconnect first to switch proxy", ShadowToast.getTextOfLatestToast())
        app.onAllNodes(hasText("Delete"))[1].performClick()
        app.onAllNodes(hasText("Delete"))[2].performClick()
        assertEquals("Disconnect first", ShadowToast.getTextOfLatestToast())
        assertEquals(2, Store.profiles.value.size)

        VpnState.set(VpnInfo(Status.DISCONNECTED))
        app.onAllNodes(hasText("Delete"))[1].performClick()
        app.onNodeWithText("“${b.name}” will be removed from this phone.").assertExists()
        app.onAllNodes(hasText("Delete"))[2].performClick()
        assertEquals(listOf(a), Store.profiles.value)
        assertEquals(a.id, Store.selectedId.value)
        assertEquals("Deleted ${b.name}", Store.logs.value.last().msg)
    }

    @Test fun everythingSurvivesARestart() {
        val result = TestResult(ok = true, ip = "203.0.113.9", country = "Japan", countryCode = "JP", city = "Tokyo", isp = "Example ISP", ms = 42)
        Store.addAll(ProxyProfile.parseMany("a.example:1\nb.example:2:u:p"))
        val b = Store.profiles.value[1]
        Store.select(b.id)
        Store.setTest(b.id, result)
        Store.update { it.copy(blockIpv6 = false, sharePort = 2000, routeApps = setOf("x.y")) }
        Store.log("WARN", "kept")
        val before = listOf(Store.profiles.value, Store.selectedId.value, Store.settings.value, Store.logs.value)

        forgetStore()
        app.activityRule.scenario.recreate()
        assertEquals(before, listOf(Store.profiles.value, Store.selectedId.value, Store.settings.value, Store.logs.value))
        app.onNodeWithText("203.0.113.9 · Tokyo, Japan · 42 ms").assertExists()
    }

    @Test fun parseRules() {
        fun p(line: String, given: ProxyType = ProxyType.HTTP) =
            ProxyProfile.parse(line, given)?.run { listOf(type, host, port, username, password) }
        assertEquals(listOf(ProxyType.SOCKS5, "h.example", 80, "u", "p:w"), p(" h.example:80:u:p:w ", ProxyType.SOCKS5))
        assertEquals(listOf(ProxyType.HTTPS, "h.example", 3128, "", ""), p("h.example:3128", ProxyType.HTTPS))
        assertEquals(listOf(ProxyType.HTTPS, "h.example", 443, "u", "pw"), p("https://u:pw@h.example:443/"))
        assertEquals(listOf(ProxyType.SOCKS5, "h.example", 1080, "", ""), p("socks5://h.example:1080"))
        for (bad in listOf("h.example:0", "h.example:65536", "h.example:port", "ftp://h.example:21", "h.example", "two words:80", ":80", ""))
            assertNull(bad, p(bad))
        val a = ProxyProfile.parse("a.example:1")!!
        val b = ProxyProfile.parse("a.example:1")!!
        assertEquals(listOf("a.example", "a.example"), listOf(a.name, a.host))
        assert(a.id != b.id)
    }

    @Test fun profilesRoundTripThroughJson() {
        val tested = ProxyProfile.parse("h.example:1:u:p", ProxyType.SOCKS5)!!.copy(
            name = "Named",
            lastTest = TestResult(ok = true, ip = "198.51.100.7", country = "Spain", countryCode = "ES", city = "Madrid", isp = "Example", ms = 12, at = 99),
        )
        val failed = ProxyProfile.parse("f.example:2")!!.copy(lastTest = TestResult(ok = false, error = "Nope", at = 5))
        assertEquals(listOf(tested, failed), ProxyProfile.listFromJson(ProxyProfile.listToJson(listOf(tested, failed))))
        assertEquals(emptyList<ProxyProfile>(), ProxyProfile.listFromJson("{broken"))
        assertEquals(emptyList<ProxyProfile>(), ProxyProfile.listFromJson(null))
    }
}
