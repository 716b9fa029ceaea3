/*
 * Turns typed proxy lines into ProxyProfile values and stores lists of them as a JSON array
 * string. parse strips an optional scheme, which picks the type, and an optional user:password@
 * prefix. It then splits the rest on colons into host and port, with an optional trailing user and
 * password. parseMany applies it line by line and drops every line it rejects. listToJson and
 * listFromJson use the same short keys (user, pass, test), so the two must change together.
 */
package com.obvetro.aioproxy

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** One saved upstream proxy and the result of its last test. */
data class ProxyProfile(
    val id: String,
    val name: String,
    val type: ProxyType,
    val host: String,
    val port: Int,
    val username: String = "",
    val password: String = "",
    val lastTest: TestResult? = null,
) {
    val address: String get() = "$host:$port"
    /**
     * Only the username decides: a profile with a password but an empty username counts as one
     * without login.
     */
    val hasAuth: Boolean get() = username.isNotEmpty()

    companion object {
        /**
         * Reads IP:PORT:USERNAME:PASSWORD, IP:PORT or scheme://[user:pw@]host:port (http, https,
         * socks5); a line without a scheme gets [type]. Null when the line is no proxy.
         */
        fun parse(line: String, type: ProxyType = ProxyType.HTTP): ProxyProfile? {
            var rest = line.trim()
            var t = type
            if ("://" in rest) {
                t = when (rest.substringBefore("://").lowercase()) {
                    "http" -> ProxyType.HTTP
                    "https" -> ProxyType.HTTPS
                    "socks5", "socks5h", "socks" -> ProxyType.SOCKS5
                    else -> return null
                }
                rest = rest.substringAfter("://").substringBefore('/')
            }
            var user = ""
            var pass = ""
            if ('@' in rest) {
                // Splitting at the last '@' keeps an '@' inside the password in the login part;
                // only the first ':' separates user from password.
                val login = rest.substringBeforeLast('@')
                user = login.substringBefore(':')
                pass = login.substringAfter(':', "")
                rest = rest.substringAfterLast('@')
            }
            // With limit 4, any colons in a password stay inside the fourth part; "h:1:u" gives
            // three parts and is rejected.
            val parts = rest.split(':', limit = 4)
            if (parts.size != 2 && parts.size != 4) return null
            val host = parts[0]
            val port = parts[1].toIntOrNull()
            if (host.isEmpty() || host.any { it.isWhitespace() } || port == null || port !in 1..65535) return null
            // The colon form wins over a login taken from an '@' prefix.
            if (parts.size == 4) { user = parts[2]; pass = parts[3] }
            // The name starts as the host, and each call draws a fresh random id, so parsing the
            // same line twice gives two distinct profiles.
            return ProxyProfile(UUID.randomUUID().toString(), host, t, host, port, user, pass)
        }

        fun parseMany(text: String): List<ProxyProfile> = text.lines().mapNotNull { parse(it) }

        fun listToJson(list: List<ProxyProfile>): String = JSONArray().also { a ->
            list.forEach {
                a.put(
                    JSONObject().put("id", it.id).put("name", it.name).put("type", it.type.name)
                        .put("host", it.host).put("port", it.port).put("user", it.username)
                        .put("pass", it.password).put("test", it.lastTest?.toJson())
                )
            }
        }.toString()

        // The whole read sits in one runCatching. A null string reads as an empty array, but one
        // entry with a missing id, type, host or port, or an unknown type name, turns the result
        // for every entry into an empty list.
        fun listFromJson(json: String?): List<ProxyProfile> = runCatching {
            val a = JSONArray(json ?: "[]")
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                ProxyProfile(
                    id = o.getString("id"),
                    name = o.optString("name"),
                    type = ProxyType.valueOf(o.getString("type")),
                    host = o.getString("host"),
                    port = o.getInt("port"),
                    username = o.optString("user"),
                    password = o.optString("pass"),
                    lastTest = TestResult.fromJson(o.optJSONObject("test")),
                )
            }
        }.getOrDefault(emptyList())
    }
}
