/*
 * Holds profiles, the selected profile id, settings and logs in memory as StateFlows, and mirrors
 * changes into one private SharedPreferences file under separate keys. init must run before any
 * other call because prefs is lateinit. Of the other calls, only log checks this, and it drops
 * lines until then. Profile changes all pass through saveProfiles. Selection is adjusted when
 * profiles are added or deleted.
 */
package com.obvetro.aioproxy

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

object Store {
    /**
     * Reading this before init throws, which is why log guards with isInitialized.
     */
    private lateinit var prefs: SharedPreferences

    private val _profiles = MutableStateFlow<List<ProxyProfile>>(emptyList())
    private val _selected = MutableStateFlow<String?>(null)
    private val _settings = MutableStateFlow(Settings())
    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())

    val profiles: StateFlow<List<ProxyProfile>> = _profiles
    val selectedId: StateFlow<String?> = _selected
    val settings: StateFlow<Settings> = _settings
    val logs: StateFlow<List<LogLine>> = _logs

    /**
     * Looked up on each read. It is null when nothing is selected or the id matches no profile.
     */
    val selected: ProxyProfile?
        get() = _profiles.value.firstOrNull { it.id == _selected.value }

    fun init(ctx: Context) {
        // Repeated calls are ignored, so in-memory state is never reloaded from disk.
        if (::prefs.isInitialized) return
        // applicationContext keeps this process-wide object from holding an Activity.
        prefs = ctx.applicationContext.getSharedPreferences("aio", Context.MODE_PRIVATE)
        _profiles.value = ProxyProfile.listFromJson(prefs.getString("profiles", null))
        // Without a saved selection, the first profile is selected. With no profiles, it stays
        // null.
        _selected.value = prefs.getString("selected", null) ?: _profiles.value.firstOrNull()?.id
        _settings.value = readSettings()
        // Unparseable log JSON yields an empty list instead of failing init.
        _logs.value = runCatching {
            val j = JSONArray(prefs.getString("logs", "[]"))
            (0 until j.length()).map { i ->
                val o = j.getJSONObject(i)
                LogLine(o.getLong("t"), o.getString("l"), o.getString("m"))
            }
        }.getOrDefault(emptyList())
    }

    fun select(id: String) {
        _selected.value = id
        prefs.edit().putString("selected", id).apply()
    }

    fun upsert(p: ProxyProfile) {
        val list = _profiles.value.toMutableList()
        val idx = list.indexOfFirst { it.id == p.id }
        // Replaces the profile with the same id in its position, or appends it.
        if (idx >= 0) list[idx] = p else list.add(p)
        saveProfiles(list)
        // Also selects it when it is the only profile, e.g. the first one ever added.
        if (_selected.value == null || list.size == 1) {
            select(p.id)
        }
    }
    /**
     * Duplicates are keyed by host:port:username, both against stored profiles and within ps, and
     * distinctBy keeps the first. Importing A, A and an existing B adds one A and returns it.
     */
    fun importNew(ps: List<ProxyProfile>): List<ProxyProfile> {
        val existing = _profiles.value
            .map { "${it.host}:${it.port}:${it.username}" }
            .toSet()

        val fresh = ps.filter {
            !existing.contains("${it.host}:${it.port}:${it.username}")
        }.distinctBy {
            "${it.host}:${it.port}:${it.username}"
        }

        if (fresh.isNotEmpty()) addAll(fresh)
        return fresh
    }
    fun addAll(ps: List<ProxyProfile>) {
        // No duplicate check here; importNew filters before calling.
        val list = _profiles.value + ps
        saveProfiles(list)
        if (_selected.value == null && ps.isNotEmpty()) select(ps.first().id)
    }

    fun delete(id: String) {
        val list = _profiles.value.filterNot { it.id == id }
        saveProfiles(list)
        // Selection moves to the first remaining profile, or null when none remain, and is
        // persisted so init does not restore the deleted id.
        if (_selected.value == id) {
            _selected.value = list.firstOrNull()?.id
            prefs.edit().putString("selected", _selected.value).apply()
        }
    }

    fun setTest(id: String, r: TestResult) {
        // Unknown ids are ignored. upsert may also select the profile.
        val p = _profiles.value.firstOrNull { it.id == id } ?: return
        upsert(p.copy(lastTest = r))
    }

    private fun saveProfiles(list: List<ProxyProfile>) {
        _profiles.value = list
        prefs.edit().putString("profiles", ProxyProfile.listToJson(list)).apply()
    }

    /**
     * block maps current settings to their replacement, e.g. update { it.copy(shareOnLan = true)
     * }. The JSON keys must match readSettings.
     */
    fun update(block: (Settings) -> Settings) {
        val s = block(_settings.value)
        _settings.value = s
        prefs.edit().putString(
            "settings",
            JSONObject()
                .put("v6", s.blockIpv6)
                .put("check", s.checkBeforeConnect)
                .put("share", s.shareOnLan)
                .put("sport", s.sharePort)
                .put("route", s.routeMode.name)
                .put("apps", JSONArray(s.routeApps.toList()))
                .put("theme", s.theme.name)
                .toString()
        ).apply()
    }

    /**
     * Missing keys take the Settings defaults. An unknown route or theme name falls back for that
     * field only, and any other parse error returns Settings().
     */
    private fun readSettings(): Settings = runCatching {
        val j = JSONObject(prefs.getString("settings", "{}") ?: "{}")
        val apps = j.optJSONArray("apps")
        Settings(
            blockIpv6 = j.optBoolean("v6", true),
            checkBeforeConnect = j.optBoolean("check", true),
            shareOnLan = j.optBoolean("share", false),
            sharePort = j.optInt("sport", 10808),
            routeMode = runCatching { RouteMode.valueOf(j.optString("route")) }.getOrDefault(RouteMode.ALL),
            routeApps = apps?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet(),
            theme = runCatching { ThemeMode.valueOf(j.optString("theme")) }.getOrDefault(ThemeMode.SYSTEM),
        )
    }.getOrDefault(Settings())

    /** Appends a log line, keeping the latest 300. */
    fun log(level: String, msg: String) {
        if (!::prefs.isInitialized) return
        // With 300 lines stored, adding one drops the oldest.
        val list = (_logs.value + LogLine(System.currentTimeMillis(), level, msg)).takeLast(300)
        _logs.value = list
        val j = JSONArray()
        // The whole list is re-serialized on each call.
        list.forEach { j.put(JSONObject().put("t", it.at).put("l", it.level).put("m", it.msg)) }
        prefs.edit().putString("logs", j.toString()).apply()
    }

    fun clearLogs() {
        _logs.value = emptyList()
        prefs.edit().remove("logs").apply()
    }

    /**
     * Wipes every key in the file, then resets the flows. prefs stays initialized, so later calls
     * still persist.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
        _profiles.value = emptyList()
        _selected.value = null
        _settings.value = Settings()
        _logs.value = emptyList()
    }
}
