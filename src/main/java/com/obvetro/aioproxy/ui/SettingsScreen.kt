/*
 * Shows the Settings screen. Each control reads its value from Store.settings and writes a change
 * with Store.update, so the screen redraws from the stored state; only the port field keeps its
 * own text. The sharing switch also calls AioVpnService.reshare when a local proxy is running. The
 * routing section opens an app picker whose choice is saved only by its Save button. Erase asks
 * for confirmation before Store.clearAll. A LaunchedEffect keyed on openShare scrolls to the
 * sharing card and then reports back through onShareOpened.
 */
package com.obvetro.aioproxy.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obvetro.aioproxy.AioVpnService
import com.obvetro.aioproxy.BuildConfig
import com.obvetro.aioproxy.Links
import com.obvetro.aioproxy.RouteMode
import com.obvetro.aioproxy.Store
import com.obvetro.aioproxy.ThemeMode
import com.obvetro.aioproxy.VpnState
import com.obvetro.aioproxy.openUrl
import com.obvetro.aioproxy.toast

/**
 * Every Settings field through Store.update. With [openShare] the sharing section is brought into
 * view once, then [onShareOpened] clears the request.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SettingsScreen(openShare: Boolean, onShareOpened: () -> Unit) {
    val ctx = LocalContext.current
    // Collected as state, so every Store.update redraws the screen with the new settings.
    val s by Store.settings.collectAsState()
    // Attached to the sharing card below; bringIntoView scrolls the outer Column until that card
    // is visible.
    val shareSection = remember { BringIntoViewRequester() }
    var picking by remember { mutableStateOf(false) }
    var confirmErase by remember { mutableStateOf(false) }

    // Runs again whenever openShare changes. A false value does nothing, and onShareOpened is
    // called only after the suspending scroll has returned.
    LaunchedEffect(openShare) {
        if (openShare) { shareSection.bringIntoView(); onShareOpened() }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BigTitle("Settings")

        Glass {
            SectionTitle("Connection")
            // copy changes only this one field; every other setting is kept as stored.
            SwitchRow("Block IPv6", "Keeps your real IPv6 address from going around the proxy.", s.blockIpv6) { v ->
                Store.update { it.copy(blockIpv6 = v) }
            }
            SwitchRow("Test the proxy before connecting", "Connects only when the proxy answers.", s.checkBeforeConnect) { v ->
                Store.update { it.copy(checkBeforeConnect = v) }
            }
        }

        Glass(Modifier.bringIntoViewRequester(shareSection)) {
            SectionTitle("Hotspot / Wi-Fi sharing")
            SwitchRow("Share this proxy", "Other devices on your hotspot or Wi-Fi set this phone's IP and the port below as their SOCKS5 proxy.", s.shareOnLan) { v ->
                Store.update { it.copy(shareOnLan = v) }
                // A running proxy moves at once; otherwise the next connect uses the setting.
                if (VpnState.proxy != null) AioVpnService.reshare(ctx)
            }
            // The text is remembered once from sharePort when the card is first composed. Only
            // digits are kept, at most five, and only values 1..65535 are stored. "70000" stays in
            // the field while the stored port is unchanged, and an empty field stores nothing.
            var port by remember { mutableStateOf(s.sharePort.toString()) }
            OutlinedTextField(
                value = port,
                onValueChange = { t ->
                    port = t.filter(Char::isDigit).take(5)
                    port.toIntOrNull()?.takeIf { it in 1..65535 }?.let { p -> Store.update { it.copy(sharePort = p) } }
                },
                label = { Text("Port") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }

        Glass {
            SectionTitle("Per-app routing")
            // Each pair is a mode and its label; the row shown as selected is the one equal to
            // s.routeMode.
            listOf(
                RouteMode.ALL to "All apps",
                RouteMode.ONLY_SELECTED to "Only chosen apps",
                RouteMode.EXCLUDE_SELECTED to "All apps but the chosen ones",
            ).forEach { (mode, label) ->
                Row(
                    Modifier.fillMaxWidth().selectable(s.routeMode == mode) { Store.update { it.copy(routeMode = mode) } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the Row's selectable handles every tap, and the whole row
                    // acts as a single target.
                    RadioButton(selected = s.routeMode == mode, onClick = null)
                    Text(label)
                }
            }
            // The picker only matters for the two modes that use a list; the count is of packages
            // saved so far, not of unsaved picks.
            if (s.routeMode != RouteMode.ALL) {
                OutlinedButton(onClick = { picking = true }, shape = RoundedCornerShape(16.dp)) {
                    Text("Choose apps (${s.routeApps.size})")
                }
            }
        }

        Glass {
            SectionTitle("Theme")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the chip whose mode equals s.theme shows as selected, so exactly one chip
                // is on at a time.
                listOf(ThemeMode.SYSTEM to "System", ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark").forEach { (mode, label) ->
                    FilterChip(selected = s.theme == mode, onClick = { Store.update { it.copy(theme = mode) } }, label = { Text(label) })
                }
            }
        }

        Glass {
            SectionTitle("Help")
            listOf(
                "Setup guide" to Links.GUIDE,
                "Support" to Links.SUPPORT,
                "Telegram channel" to Links.TELEGRAM,
                "Buy proxies" to Links.BUY,
            ).forEach { (label, url) -> TextButton(onClick = { openUrl(ctx, url) }) { Text(label) } }
            Hint("AIO Proxy ${BuildConfig.VERSION_NAME}")
        }

        OutlinedButton(
            onClick = { confirmErase = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { Text("Erase all data") }
    }

    // The dialog is drawn outside the scrolling Column. Its onClose clears picking whether the
    // user saved or cancelled.
    if (picking) AppPicker(s.routeApps) { picking = false }

    if (confirmErase) {
        // Erase runs Store.clearAll before closing and showing the toast; Cancel and tapping
        // outside only close.
        AlertDialog(
            onDismissRequest = { confirmErase = false },
            confirmButton = {
                TextButton(onClick = { Store.clearAll(); confirmErase = false; toast(ctx, "All data erased") }) { Text("Erase") }
            },
            dismissButton = { TextButton(onClick = { confirmErase = false }) { Text("Cancel") } },
            title = { Text("Erase all data?") },
            text = { Text("Every proxy, setting and log on this phone will be removed.") },
        )
    }
}

@Composable
private fun SwitchRow(title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Spacer(Modifier.height(8.dp))
    // toggleable on the whole row sends the flipped value to onChange.
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Hint(hint)
        }
        // With onCheckedChange null the Switch only displays the state; taps are handled by the
        // row.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Lists the launcher apps; Save stores the chosen packages as routeApps. */
@Composable
private fun AppPicker(current: Set<String>, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // remember lives only while the picker is composed, so each opening loads the app list again.
    val apps = remember { loadLaunchableApps(ctx) }
    // Starts from the saved set; picks stay in this state until Save writes them, and Cancel drops
    // them.
    val chosen = remember { mutableStateOf(current) }
    // Rebuilt only when apps changes; it gets the same chosen holder that the Save label and Save
    // button read.
    val row = remember(apps) { AppRowContent(apps, chosen) }
    val saveLabel = remember { SaveButtonLabel(chosen) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Choose apps") },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Passes pkg as each item's key selector and a content type that is always null.
                items(apps.size, ItemKeyAt(apps) { it.pkg }, ItemContentTypeAt(apps, NullContentType())) { i ->
                    with(row) { invoke(i) }
                }
            }
        },
        confirmButton = {
            Button(onClick = { Store.update { it.copy(routeApps = chosen.value) }; onClose() }) { with(saveLabel) { invoke() } }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
