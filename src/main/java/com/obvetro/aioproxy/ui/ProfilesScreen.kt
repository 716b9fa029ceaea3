/*
 * Provides two Compose screens over the shared Store: a list of every saved proxy profile, and an
 * editor that adds or changes one. The list collects profiles, the selected id and the VPN status
 * as state, so any Store change redraws it. Tapping a row selects it, the row buttons hand a
 * profile to the onEdit and onTest callbacks, and deletes go through a confirm dialog. The editor
 * keeps each field as local text state, checks and assembles the fields in buildProfile, and
 * writes the result with Store.upsert. Both screens refuse to switch to or delete the active proxy
 * while the VPN is connected.
 */
package com.obvetro.aioproxy.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetro.aioproxy.ProxyProfile
import com.obvetro.aioproxy.ProxyType
import com.obvetro.aioproxy.Status
import com.obvetro.aioproxy.Store
import com.obvetro.aioproxy.TestResult
import com.obvetro.aioproxy.VpnState
import com.obvetro.aioproxy.toast
import com.obvetro.aioproxy.ProxyTester
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ═════════════════════════════════════════════════════════════════════════════
// Proxy list
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun ProfilesScreen(onEdit: (ProxyProfile?) -> Unit, onTest: (ProxyProfile) -> Unit, testingId: String?) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Collected as state so that an import, select or delete through Store recomposes this list
    // without any manual refresh.
    val profiles by Store.profiles.collectAsState()
    val selected by Store.selectedId.collectAsState()
    val vpn by VpnState.info.collectAsState()

    // Holds the profile waiting for delete confirmation. Null means the dialog is hidden, and
    // every dialog button sets it back to null.
    var confirmDelete by remember { mutableStateOf<ProxyProfile?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header actions
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Proxies",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Passing null tells the caller to open the editor for a new profile rather than an
            // existing one.
            Button(onClick = { onEdit(null) }, shape = RoundedCornerShape(18.dp)) {
                Icon(Icons.Rounded.Add, contentDescription = "Add")
            }
        }

        // Quick import from clipboard (paste 1 or many IP:PORT:USER:PASS lines)
        OutlinedButton(
            onClick = {
                val text = clipboard.getText()?.text ?: ""
                val parsed = ProxyProfile.parseMany(text)
                if (parsed.isEmpty()) {
                    // A null clipboard becomes an empty string, which parses to nothing and lands
                    // here, as does text with no usable proxy line.
                    toast(context, "Copy your proxies first (one per line, e.g. IP:PORT:USER:PASS)")
                } else {
                    // When several proxies are pasted, names continue from the list's current
                    // count, so a batch pasted after three saved proxies becomes "Proxy 4 · host",
                    // "Proxy 5 · host" and so on. A single pasted proxy is named by its host
                    // alone. The count comes from the profiles value read at this composition.
                    val numbered = parsed.mapIndexed { i, p ->
                        p.copy(name = if (parsed.size > 1) "Proxy ${profiles.size + i + 1} · ${p.host}" else p.host)
                    }
                    // All parsed profiles are added in one call, however many there are.
                    Store.addAll(numbered)
                    Store.log("INFO", "Imported ${parsed.size} proxy(s) from clipboard")
                    toast(context, "Added ${parsed.size} proxy(s)")
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
        ) {
            Icon(Icons.Rounded.ContentPaste, contentDescription = null)
            Spacer(Modifier.size(8.dp))
            Text("Import from clipboard")
        }

        // Shown only while the list is empty, alongside the import button above, so the accepted
        // line formats are visible before the first import.
        if (profiles.isEmpty()) {
            Glass {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                    Icon(Icons.Rounded.ContentPaste, contentDescription = null, modifier = Modifier.size(38.dp))
                    Spacer(Modifier.height(8.dp))
                    Text("No proxies yet", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Hint("Copy one OR many proxies to your clipboard, then tap “Import from clipboard”. One per line. Each line can be:\n • IP:PORT:USERNAME:PASSWORD\n • IP:PORT\n • http(s)://user:pw@host:port")
                }
            }
        }

        // Each row is rebuilt from the current list. isSelected compares against the Store's
        // selected id, so when that id matches no profile, no row is highlighted.
        profiles.forEach { p ->
            val isSelected = p.id == selected
            Glass(
                modifier = Modifier
                    .clickable {
                        // Switching proxies is only allowed while disconnected
                        if (vpn.status == Status.CONNECTED && !isSelected) {
                            toast(context, "Disconnect first to switch proxy")
                        } else {
                            // Tapping the row that is already selected also lands here while
                            // connected, which selects the same id again.
                            Store.select(p.id)
                        }
                    }
                    .then(if (isSelected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(26.dp)) else Modifier),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name, fontWeight = FontWeight.SemiBold)
                        Hint("${p.type.name} · ${p.host}:${p.port}")
                    }
                    // The badge appears only on the selected row, and it reads "Connected" only
                    // while the VPN status is CONNECTED.
                    if (isSelected) {
                        Text(
                            if (vpn.status == Status.CONNECTED) "Connected" else "Selected",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Rows without a saved test result show no result line.
                p.lastTest?.let { TestLine(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only the row whose id equals testingId is disabled and shows a spinner, so
                    // other rows can still start a test. The caller owns testingId.
                    TextButton(onClick = { onTest(p) }, enabled = testingId != p.id) {
                        if (testingId == p.id) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Test")
                    }
                    TextButton(onClick = { onEdit(p) }) { Text("Edit") }
                    TextButton(onClick = {
                        val line = if (p.hasAuth) "${p.host}:${p.port}:${p.username}:${p.password}" else "${p.host}:${p.port}"
                        clipboard.setText(AnnotatedString(line))
                        toast(context, "Copied")
                    }) { Text("Copy") }
                    // Only marks the profile for deletion; the dialog below does the removal.
                    TextButton(onClick = { confirmDelete = p }) { Text("Delete") }
                }
            }
        }
    }

    // The connection check runs again when Delete is pressed. This stops the selected profile from
    // being removed if the VPN connected after the dialog opened. The dialog closes in either
    // branch.
    confirmDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    if (vpn.status == Status.CONNECTED && selected == p.id) {
                        toast(context, "Disconnect first")
                    } else {
                        Store.delete(p.id)
                        Store.log("INFO", "Deleted ${p.name}")
                    }
                    confirmDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            title = { Text("Delete proxy?") },
            text = { Text("“${p.name}” will be removed from this phone.") },
        )
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// Editor (add / edit)
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun ProfileEditor(profile: ProxyProfile?, onClose: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // Every field is seeded from the given profile, or from defaults for a new one: HTTP with
    // login turned on.
    var type by remember { mutableStateOf(profile?.type ?: ProxyType.HTTP) }
    var name by remember { mutableStateOf(profile?.name ?: "") }
    var host by remember { mutableStateOf(profile?.host ?: "") }
    // Port is kept as text so the field can be empty or partly typed. It becomes a number only in
    // buildProfile.
    var port by remember { mutableStateOf(profile?.port?.toString() ?: "") }
    var hasAuth by remember { mutableStateOf(profile?.hasAuth ?: true) }
    var username by remember { mutableStateOf(profile?.username ?: "") }
    var password by remember { mutableStateOf(profile?.password ?: "") }
    var showPass by remember { mutableStateOf(false) }

    val isNew = profile == null
    // testing drives the spinner and disables the Test button. testResult holds the latest result
    // from this editing session and is what Save stores.
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<TestResult?>(null) }

    // Checks the fields and builds the profile to test or save; on bad input it shows a toast and
    // returns null. The trimmed port text must parse to a number in 1..65535, so "0" or "70000"
    // fail while "8080" passes. A blank name falls back to the trimmed host. An edited profile
    // keeps its id and last test, while a new one gets a random UUID. With login off, username and
    // password are saved empty even if text was typed.
    fun buildProfile(): ProxyProfile? {
        val p = port.trim().toIntOrNull()
        if (host.isBlank() || p == null || p !in 1..65535) {
            toast(context, "Enter a host and a port between 1 and 65535")
            return null
        }
        return ProxyProfile(
            id = profile?.id ?: UUID.randomUUID().toString(),
            name = name.trim().ifBlank { host.trim() },
            type = type,
            host = host.trim(),
            port = p,
            username = if (hasAuth) username.trim() else "",
            password = if (hasAuth) password else "",
            lastTest = profile?.lastTest,
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
            }
            Text(if (isNew) "New proxy" else "Edit proxy", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        Glass {
            // Protocol
            SectionTitle("Type")
            Spacer(Modifier.height(8.dp))
            @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per ProxyType value. Picking a chip changes only local state until
                // Save.
                ProxyType.values().forEach { t ->
                    FilterChip(
                        selected = type == t,
                        onClick = { type = t },
                        label = { Text(t.name) },
                    )
                }
            }
            // This when is used as a value, so it must cover every ProxyType. A new type needs a
            // hint here before the code compiles.
            Hint(
                when (type) {
                    ProxyType.HTTP -> "Most Examplecorp proxies are HTTP. DNS goes through the proxy, UDP is blocked to stop leaks."
                    ProxyType.HTTPS -> "HTTP proxy with an encrypted (TLS) connection to the proxy server."
                    ProxyType.SOCKS5 -> "SOCKS5 proxy. DNS goes through the proxy, UDP is blocked to stop leaks."
                },
                Modifier.padding(top = 4.dp),
            )

            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name (optional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // Host input is trimmed on every keystroke, so spaces never stay in the field;
            // buildProfile trims again as well.
            OutlinedTextField(
                value = host,
                onValueChange = { host = it.trim() },
                label = { Text("Host") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Spacer(Modifier.height(8.dp))
            // Non-digits are dropped and input is capped at five characters, so the field can hold
            // values up to 99999. The 1..65535 range is enforced only in buildProfile.
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter(Char::isDigit).take(5) },
                label = { Text("Port") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )

            Spacer(Modifier.height(14.dp))
            SectionTitle("Login")
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Turning login off hides the fields but keeps their text, so switching back
                // restores it. buildProfile drops that text on save while login is off.
                FilterChip(selected = !hasAuth, onClick = { hasAuth = false }, label = { Text("None") })
                FilterChip(selected = hasAuth, onClick = { hasAuth = true }, label = { Text("Username / password") })
            }
            if (hasAuth) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it.trim() },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // Unlike the username, the password is never trimmed, here or in buildProfile, so
                // leading or trailing spaces are kept.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { showPass = !showPass }) {
                            Icon(
                                if (showPass) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                contentDescription = if (showPass) "Hide password" else "Show password",
                            )
                        }
                    },
                )
            }
        }

        // Paste from clipboard
        TextButton(onClick = {
            val line = clipboard.getText()?.text?.lines()?.firstOrNull { it.isNotBlank() } ?: ""
            val parsed = ProxyProfile.parse(line, type)
            if (parsed == null) {
                // Only the first non-blank clipboard line is parsed, with the current type passed
                // along. This message shows when that line is missing or does not parse.
                toast(context, "Clipboard doesn't contain a proxy")
            } else {
                // A parsed proxy overwrites every connection field, including type and login. The
                // name is filled from the host only when the user left it blank, so a typed name
                // survives a paste.
                type = parsed.type
                host = parsed.host
                port = parsed.port.toString()
                hasAuth = parsed.hasAuth
                username = parsed.username
                password = parsed.password
                if (name.isBlank()) name = parsed.host
            }
        }) {
            Icon(Icons.Rounded.ContentPaste, contentDescription = null)
            Spacer(Modifier.size(6.dp))
            Text("Paste from clipboard")
        }

        // Test result
        testResult?.let { r ->
            Glass {
                SectionTitle("Test result")
                TestLine(r)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Test builds the profile from the current fields, so it works on unsaved edits. It
            // clears the previous result first, then lets testProfile set the result and the
            // running flag through the two callbacks.
            OutlinedButton(
                onClick = {
                    val p = buildProfile() ?: return@OutlinedButton
                    testing = true; testResult = null
                    scope.launch { testProfile(p, { testResult = it }, { testing = it }) }
                },
                enabled = !testing,
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                if (testing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Test")
            }
            // Save keeps a result from a test run in this session, or else the profile's earlier
            // result; a new profile that was never tested is saved with none. An edited profile is
            // passed with its existing id, and onClose runs only after the write and the log
            // entry.
            Button(
                onClick = {
                    val p = buildProfile() ?: return@Button
                    val toSave = p.copy(lastTest = testResult ?: profile?.lastTest)
                    Store.upsert(toSave)
                    Store.log("INFO", (if (isNew) "Added " else "Updated ") + toSave.name)
                    onClose()
                },
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(16.dp),
            ) { Text("Save") }
        }
    }
}

/** Tests [p] off the main thread, then hands back the result and the end of testing. */
private suspend fun testProfile(p: ProxyProfile, onResult: (TestResult) -> Unit, onTesting: (Boolean) -> Unit) {
    onResult(withContext(Dispatchers.IO) { ProxyTester.test(p) })
    onTesting(false)
}
