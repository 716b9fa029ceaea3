/*
 * Builds the activity screen as one scrolling list: a card with this session's traffic totals,
 * buttons to copy, share or clear the log, and the log lines with the newest first. It collects
 * two state flows, Store.logs and VpnState.info, so the screen recomposes whenever either one
 * emits. Copy and Share both use the same text from reportText, which is a device header followed
 * by each formatted log line. Once logs is empty, a placeholder card is shown where the log rows
 * were.
 */
package com.obvetro.aioproxy.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetro.aioproxy.BuildConfig
import com.obvetro.aioproxy.LogLine
import com.obvetro.aioproxy.Status
import com.obvetro.aioproxy.Store
import com.obvetro.aioproxy.VpnState
import com.obvetro.aioproxy.humanBytes
import com.obvetro.aioproxy.shareText
import com.obvetro.aioproxy.toast

@Composable
fun ActivityScreen() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Reading the collected list here means every new or cleared log recomposes the whole
    // LazyColumn, including the Clear button's enabled state.
    val logs by Store.logs.collectAsState()
    val vpn by VpnState.info.collectAsState()

    // Each item below is one lazy row, and spacedBy puts a 12dp gap between them.
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { BigTitle("See what happened") }

        item {
            Glass {
                SectionTitle("This session")
                Spacer(Modifier.height(6.dp))
                // Only the CONNECTED status shows byte counts; every other status falls through to
                // the connect hint.
                if (vpn.status == Status.CONNECTED) {
                    // humanBytes turns the raw down and up counters into readable sizes.
                    Text("↓ ${humanBytes(VpnState.bytesDown)}   ↑ ${humanBytes(VpnState.bytesUp)}", fontWeight = FontWeight.SemiBold)
                    Hint("Traffic through ${vpn.profileName}. Hotspot devices are included when sharing is on.")
                } else {
                    Hint("Connect to see traffic.")
                }
            }
        }

        item {
            Hint("Logs stay on this phone. Proxy passwords are never written to the log. Copy or share them only when support asks.")
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Copy still works with an empty log: reportText then returns only the header line
                // and its trailing newline.
                Button(
                    onClick = { clipboard.setText(AnnotatedString(reportText(logs))); toast(context, "Logs copied") },
                    shape = RoundedCornerShape(16.dp)
                ) { Text("Copy") }
                OutlinedButton(
                    onClick = { shareText(context, "AIO Proxy report", reportText(logs)) },
                    shape = RoundedCornerShape(16.dp)
                ) { Text("Share") }
                // Clear is disabled while the list is empty, so it cannot fire a clear that has
                // nothing to remove.
                TextButton(onClick = { Store.clearLogs() }, enabled = logs.isNotEmpty()) { Text("Clear") }
            }
        }

        // When this placeholder shows, the reversed items call below gets an empty list and adds
        // no rows.
        if (logs.isEmpty()) {
            item {
                Glass {
                    Text("No activity yet", fontWeight = FontWeight.Bold)
                    Hint("Logs will appear here while AIO Proxy links, relinks, shares, or shuts down a route.")
                }
            }
        }

        // Newest entries first
        items(logs.reversed()) { line ->
            Text(line.format(), fontSize = 13.sp)
        }
    }
}

// Header line with app and device info, followed by every log line
private fun reportText(logs: List<LogLine>): String =
    "AIO Proxy ${BuildConfig.VERSION_NAME} · Android ${Build.VERSION.RELEASE} · ${Build.MODEL}\n" +
        logs.joinToString("\n") { it.format() }
