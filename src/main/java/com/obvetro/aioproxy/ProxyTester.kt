package com.obvetro.aioproxy

import org.json.JSONObject

/**
 * Tests a profile for real: through its proxy to an IP-information service (ip-api.com's JSON
 * API over plain HTTP), which tells the exit IP, its place and ISP. [host] and [port] name the
 * service, so that a run or a test can point them at a stand-in on this machine.
 */
object ProxyTester {
    @Volatile var host = "ip-api.com"
    @Volatile var port = 80

    fun test(p: ProxyProfile): TestResult {
        val started = System.currentTimeMillis()
        return try {
            Upstream.open(p, host, port).use { s ->
                s.soTimeout = 15_000
                s.getOutputStream().apply {
                    write(("GET /json/?fields=status,message,country,countryCode,city,isp,query HTTP/1.1\r\n" +
                        "Host: $host\r\nUser-Agent: AIO-Proxy\r\nConnection: close\r\n\r\n").toByteArray())
                    flush()
                }
                val inp = s.getInputStream()
                val status = Upstream.readHead(inp).substringBefore("\r\n").split(' ').getOrNull(1)
                if (status != "200") throw ProxyError("The IP check answered with error $status")
                val o = JSONObject(inp.readBytes().decodeToString())
                if (o.optString("status") != "success") throw ProxyError("The IP check failed: ${o.optString("message")}")
                TestResult(
                    ok = true,
                    ip = o.optString("query"),
                    country = o.optString("country"),
                    countryCode = o.optString("countryCode"),
                    city = o.optString("city"),
                    isp = o.optString("isp"),
                    ms = System.currentTimeMillis() - started,
                )
            }
        } catch (e: Exception) {
            TestResult(ok = false, error = e.message ?: e.javaClass.simpleName, ms = System.currentTimeMillis() - started)
        }
    }
}
