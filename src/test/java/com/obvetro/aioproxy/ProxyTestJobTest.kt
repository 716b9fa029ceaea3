package com.obvetro.aioproxy

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 6: a real request through each kind of proxy to the IP-information stand-in. */
@RunWith(AndroidJUnit4::class)
class ProxyTestJobTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Before fun service() = Loopback.useIpInfo()

    private fun tested(id: String) = Store.profiles.value.first { it.id == id }.lastTest

    @Test fun homeTestShowsTheExitIpPlaceAndIspAndKeepsIt() {
        val p = Loopback.socks5(login = true, exit = "127.0.0.2")
        Store.upsert(p)
        app.onNodeWithText("Test this proxy", substring = true).performClick()
        app.waitFor { tested(p.id) != null }
        val r = tested(p.id)!!
        assertTrue(r.error, r.ok)
        assertEquals("Amsterdam, Netherlands", r.place)
        app.onNodeWithText("Working").assertExists()
        app.onNodeWithText("127.0.0.2 · Amsterdam, Netherlands", substring = true).assertExists()
        app.onNodeWithText("ISP: Second Loopback Hosting").assertExists()
        assertTrue(Store.logs.value.last().msg.startsWith("Test ${p.name}: working · 127.0.0.2"))
    }

    @Test fun proxiesRowAndEditorTestAnHttpsProxy() {
        val p = Loopback.https(login = true)
        Store.upsert(p)
        app.onNodeWithText("Proxies").performClick()
        app.onNodeWithText("Test").performClick()
        app.waitFor { tested(p.id) != null }
        assertTrue(tested(p.id)!!.error, tested(p.id)!!.ok)
        app.onNodeWithText("Working").assertExists()
        app.onNodeWithText("Edit").performClick()
        app.onNodeWithText("Test").performClick()
        app.waitFor { runCatching { app.onNodeWithText("Test result").assertExists() }.isSuccess }
        app.onNodeWithText("Working").assertExists()
    }

    @Test fun httpAndSocks5WithAndWithoutLoginReachTheService() {
        for (p in listOf(Loopback.http(login = false), Loopback.http(login = true), Loopback.socks5(login = false))) {
            val r = ProxyTester.test(p)
            assertTrue("${p.type}: ${r.error}", r.ok)
            assertEquals("127.0.0.1", r.ip)
            assertEquals("DE", r.countryCode)
        }
    }

    @Test fun failuresCarryUpstreamsText() {
        val port = Loopback.freePort()
        val cases = mapOf(
            Loopback.http(login = true).copy(username = "") to "Wrong proxy username or password (407)",
            Loopback.socks5(login = true).copy(password = "wrong") to "Wrong proxy username or password",
            Loopback.socks5(login = true).copy(username = "") to "This proxy needs a username and password",
            Loopback.http(login = false).copy(port = port) to "Cannot reach the proxy 127.0.0.1:$port (ConnectException)",
            Loopback.http(login = false, allowPort = 1) to "The proxy refused this website (403)",
        )
        for ((p, text) in cases) {
            val r = ProxyTester.test(p)
            assertEquals(false, r.ok)
            assertEquals(text, r.error)
        }
        // TLS to the proxy that fails: a SOCKS5 proxy entered as HTTPS, and a certificate for another host.
        val tls = listOf(Loopback.socks5(login = false).copy(type = ProxyType.HTTPS), Loopback.https(login = false).copy(host = "localhost"))
        for (p in tls) {
            val r = ProxyTester.test(p)
            assertTrue(r.error, r.error.startsWith("Proxy handshake failed: "))
        }
    }
}
