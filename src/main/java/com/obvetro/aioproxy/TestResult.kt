/*
 * Holds the outcome of one proxy test: whether it worked, exit address and location, provider,
 * latency or error text. toJson and fromJson use matching keys, with the country code stored under
 * "cc".
 */
package com.obvetro.aioproxy

import org.json.JSONObject

data class TestResult(
    val ok: Boolean,
    val ip: String = "",
    val country: String = "",
    val countryCode: String = "",
    val city: String = "",
    val isp: String = "",
    val ms: Long = 0,
    val error: String = "",
    val at: Long = System.currentTimeMillis(),
) {
    /**
     * Blank parts are skipped, so city "Paris" with country "France" gives "Paris, France", and a
     * blank city gives just "France".
     */
    val place: String get() = listOf(city, country).filter { it.isNotBlank() }.joinToString(", ")

    fun toJson() = JSONObject()
        .put("ok", ok).put("ip", ip).put("country", country).put("cc", countryCode)
        .put("city", city).put("isp", isp).put("ms", ms).put("error", error).put("at", at)

    companion object {
        // Missing keys fall back to the opt defaults (false, "", 0), so a stored result without
        // "at" reads back with time 0.
        fun fromJson(o: JSONObject?): TestResult? = if (o == null) null else TestResult(
            ok = o.optBoolean("ok"),
            ip = o.optString("ip"),
            country = o.optString("country"),
            countryCode = o.optString("cc"),
            city = o.optString("city"),
            isp = o.optString("isp"),
            ms = o.optLong("ms"),
            error = o.optString("error"),
            at = o.optLong("at"),
        )
    }
}
