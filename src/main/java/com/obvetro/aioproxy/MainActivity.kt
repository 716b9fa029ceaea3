/*
 * Hosts the app's Compose entry point: the activity initialises Store, then draws the themed App
 * tree, which shows either a full-screen profile editor or a four-tab scaffold. App keeps the UI
 * state (the current tab, the profile being edited, the id of the profile under test and a pending
 * share request) and hands callbacks to the screens. Connecting goes through connect, which sends
 * the user to the Proxies tab when no profile is selected and otherwise gets VPN consent before
 * starting AioVpnService. test runs one ProxyTester check at a time off the main thread and
 * records the result in Store and its log.
 */
package com.obvetro.aioproxy

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.obvetro.aioproxy.ui.ActivityScreen
import com.obvetro.aioproxy.ui.AioTheme
import com.obvetro.aioproxy.ui.HomeScreen
import com.obvetro.aioproxy.ui.ProfileEditor
import com.obvetro.aioproxy.ui.ProfilesScreen
import com.obvetro.aioproxy.ui.SettingsScreen
import com.obvetro.aioproxy.ui.backdrop
import com.obvetro.aioproxy.ui.isDark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store.init is called before setContent, so the first composition reads Store state only
        // after initialisation.
        Store.init(this)
        setContent {
            val settings by Store.settings.collectAsState()
            // App()'s transparent Scaffold and the Glass cards hand on the content colour they get,
            // so the screens' own text takes the scheme's onBackground from here.
            AioTheme(settings.theme) {
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) { App() }
            }
        }
    }
}

@Composable
fun App() {
    val context = LocalContext.current
    val settings by Store.settings.collectAsState()
    val dark = isDark(settings.theme)
    val scope = rememberCoroutineScope()

    // Only the tab is kept with rememberSaveable, so it survives activity recreation; the
    // remembered values below reset, which means an open editor closes after, for example, a
    // rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf<ProxyProfile?>(null) }
    var editorOpen by remember { mutableStateOf(false) }
    // A non-null id means a test is running; test() returns early while it is set, so at most one
    // test runs at a time.
    var testingId by remember { mutableStateOf<String?>(null) }
    // Set by Home's goShare together with tab 3 and passed to SettingsScreen, which clears it
    // through its callback.
    var openShare by remember { mutableStateOf(false) }

    // Launched with the consent intent from VpnService.prepare; only RESULT_OK starts the service,
    // and any other result logs a warning and shows a toast.
    val vpnPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            AioVpnService.start(context)
        } else {
            Store.log("WARN", "VPN permission was not granted"); toast(context, "Allow the VPN request to connect")
        }
    }
    // The result callback is empty, so a denial is not acted on here.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Runs once when App enters composition; POST_NOTIFICATIONS is a runtime permission only from
    // Android 13 (TIRAMISU), so older versions skip the request, as do devices that already
    // granted it.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Back closes the editor only while it is open; otherwise the system's default back handling
    // applies.
    BackHandler(enabled = editorOpen) { editorOpen = false }

    Box(Modifier.fillMaxSize().background(backdrop(dark))) {
        // The editor replaces the whole scaffold, bottom bar included; the padding keeps it clear
        // of the system bars and the keyboard.
        if (editorOpen) {
            Box(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
                ProfileEditor(editing) { editorOpen = false }
            }
        } else {
            Scaffold(
                bottomBar = { NavigationBar(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = .92f)) { NavBarItems(tab) { tab = it } } },
                containerColor = Color.Transparent,
            ) { pad ->
                Box(Modifier.padding(pad).statusBarsPadding()) {
                    // Tabs 0 to 2 are fixed. Any other index, including 3 set by goShare, shows
                    // Settings.
                    when (tab) {
                        0 -> HomeScreen(
                            onConnect = { connect(context, vpnPermission, { tab = it }) },
                            onDisconnect = { AioVpnService.stop(context) },
                            onTest = { test(scope, { testingId = it }, testingId, it) },
                            testing = testingId != null,
                            goProfiles = { if (Store.profiles.value.isEmpty()) { editing = null; editorOpen = true } else tab = 1 },
                            goShare = { openShare = true; tab = 3 },
                        )
                        1 -> ProfilesScreen(
                            onEdit = { editing = it; editorOpen = true },
                            onTest = { test(scope, { testingId = it }, testingId, it) },
                            testingId = testingId,
                        )
                        2 -> ActivityScreen()
                        else -> SettingsScreen(openShare) { openShare = false }
                    }
                }
            }
        }
    }
}

/** The bottom bar: Home, Proxies, Activity and Settings are tabs 0 to 3. */
@Composable
private fun RowScope.NavBarItems(tab: Int, onSelect: (Int) -> Unit) {
    // Each pair's list index is the tab number that App's when matches, so reordering this list
    // changes which screen each item opens.
    listOf(
        "Home" to Icons.Filled.Home,
        "Proxies" to Icons.AutoMirrored.Filled.List,
        "Activity" to Icons.AutoMirrored.Filled.ReceiptLong,
        "Settings" to Icons.Filled.Settings,
    ).forEachIndexed { i, (label, icon) ->
        NavigationBarItem(
            selected = tab == i,
            onClick = { onSelect(i) },
            icon = { Icon(icon, null) },
            label = { Text(label) },
        )
    }
}

private fun connect(context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, goTab: (Int) -> Unit) {
    // With no selected profile nothing is started; the user is sent to tab 1, the Proxies list.
    if (Store.selected == null) { goTab(1); return }
    // prepare returns an Intent while the user's VPN consent is still needed and null once it has
    // been given, in which case the service starts at once.
    val intent: Intent? = VpnService.prepare(context)
    if (intent != null) launcher.launch(intent) else AioVpnService.start(context)
}

private fun test(
    scope: CoroutineScope,
    setTesting: (String?) -> Unit,
    current: String?,
    profile: ProxyProfile,
) {
    // current is the testingId read when the button was pressed, so a second test cannot start
    // until the first one clears it.
    if (current != null) return
    setTesting(profile.id)
    scope.launch {
        // The test runs on Dispatchers.IO; the lines after it resume in the composition's scope
        // once it returns.
        val r = withContext(Dispatchers.IO) { ProxyTester.test(profile) }
        Store.setTest(profile.id, r)
        // A working result logs at INFO, such as "Test Home: working · <ip> <place> (120 ms)"; a
        // failure logs r.error at ERROR.
        Store.log(if (r.ok) "INFO" else "ERROR", if (r.ok) "Test ${profile.name}: working · ${r.ip} ${r.place} (${r.ms} ms)" else "Test ${profile.name}: ${r.error}")
        // Clearing the id lets the next test start and ends the testing state shown on Home.
        setTesting(null)
    }
}
