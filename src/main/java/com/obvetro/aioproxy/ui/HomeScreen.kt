/*
 * Renders the home screen of a proxy VPN app from shared state: connection status comes from
 * VpnState, and the profiles, the selected id and the settings come from Store, all collected as
 * Compose state. HomeScreen stacks cards for the status and power toggle, the selected proxy with
 * its last test, LAN sharing, and an external link. Connecting, disconnecting, testing and
 * navigation are handed back to the caller through callbacks. Inside the composable, one coroutine
 * samples VpnState's cumulative byte counters once a second to show transfer rates. PowerButton,
 * Stat and TestLine draw the pieces, and TestLine is public so other screens can reuse it.
 */
package com.obvetro.aioproxy.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetro.aioproxy.ProxyProfile
import com.obvetro.aioproxy.Status
import com.obvetro.aioproxy.Store
import com.obvetro.aioproxy.TestResult
import com.obvetro.aioproxy.VpnState
import com.obvetro.aioproxy.flagOf
import com.obvetro.aioproxy.humanBytes
import com.obvetro.aioproxy.humanDuration
import com.obvetro.aioproxy.openUrl
import kotlinx.coroutines.delay

// ----- Home / status -------------------------------------------------------

@Composable
fun HomeScreen(
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onTest: (ProxyProfile) -> Unit,
    testing: Boolean,
    goProfiles: () -> Unit,
    goShare: () -> Unit,
) {
    val ctx = LocalContext.current
    val info by VpnState.info.collectAsState()
    val profiles by Store.profiles.collectAsState()
    val selectedId by Store.selectedId.collectAsState()
    val settings by Store.settings.collectAsState()
    // Null when selectedId matches no stored profile, for example when nothing is selected yet;
    // the cards below and the power button's enabled state branch on this null.
    val profile = profiles.find { it.id == selectedId }
    // ERROR and DISCONNECTED make both flags false, so in either state the power button offers to
    // connect.
    val connected = info.status == Status.CONNECTED
    val busy = info.status == Status.CONNECTING

    // Bytes per second, produced by the sampler below and set back to 0 when it stops.
    var bytesUpRate by remember { mutableLongStateOf(0L) }
    var bytesDownRate by remember { mutableLongStateOf(0L) }
    // Kept as state so that each tick recomposes the screen and the elapsed time in the status
    // pill advances; it only changes inside the loop, so it is stale until the first tick after
    // connecting.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on connected: when the flag flips, the running coroutine is cancelled and a new one
    // starts. The loop tests the captured value, so it ends only through that cancellation. When
    // the new key is false, the loop is skipped and the rates are zeroed at once.
    LaunchedEffect(connected) {
        // The baseline is taken at start, so the first reading covers one second and not
        // everything sent since the connection opened.
        var lastUp = VpnState.bytesUp
        var lastDown = VpnState.bytesDown
        while (connected) {
            delay(1000)
            val u = VpnState.bytesUp
            val d = VpnState.bytesDown
            // Example: lastUp 10,000 and u 14,096 give 4,096 bytes per second. If a counter falls
            // below the previous sample, the rate shows 0 rather than a negative number.
            bytesUpRate = (u - lastUp).coerceAtLeast(0)
            bytesDownRate = (d - lastDown).coerceAtLeast(0)
            now.longValue = System.currentTimeMillis()
            // The baseline moves forward only after both rates are computed, so each reading
            // covers exactly one interval.
            lastUp = u; lastDown = d
        }
        bytesUpRate = 0; bytesDownRate = 0
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            AioLogo(40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("AIO Proxy", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("by Acme Supply", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { openUrl(ctx, "https://acme-supply.example/guides/android") }) {
                Icon(Icons.Outlined.MenuBook, "Help")
            }
        }

        // Status card
        Glass {
            // The headline and the pill text both cover all four statuses explicitly, while the
            // pill colour uses else for DISCONNECTED.
            val title = when (info.status) {
                Status.CONNECTED -> "You're protected."
                Status.CONNECTING -> "Connecting…"
                Status.ERROR -> "Couldn't connect."
                Status.DISCONNECTED -> "Ready to connect."
            }
            Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            Spacer(Modifier.height(8.dp))
            val pillColor = when (info.status) {
                // DISCONNECTED falls through to else and gets the neutral grey.
                Status.CONNECTED -> Ok; Status.ERROR -> Bad; Status.CONNECTING -> Blue
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            val pillText = when (info.status) {
                // The duration is now minus info.since, both in milliseconds: since 1,000,000 and
                // now 1,065,000 pass 65,000 to humanDuration. It moves only as fast as the
                // one-second tick.
                Status.CONNECTED -> "● Connected · ${humanDuration(now.longValue - info.since)}"
                Status.CONNECTING -> "● Connecting"
                Status.ERROR -> "● Error"
                Status.DISCONNECTED -> "● Not connected"
            }
            Pill(pillText, pillColor)
            // The error text appears only in ERROR and only when it is not blank.
            if (info.status == Status.ERROR && info.message.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(info.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(22.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // While CONNECTING, a tap calls onDisconnect, which the hint below presents as
                // cancelling.
                PowerButton(connected = connected, busy = busy, hasProfile = profile != null, onClick = { if (connected || busy) onDisconnect() else onConnect() })
            }
            Spacer(Modifier.height(14.dp))
            // profile == null is checked first, so the add-a-proxy hint wins even during an active
            // connection.
            val hint = when {
                profile == null -> "Add a proxy to get started."
                connected -> "Tap to disconnect"
                busy -> "Tap to cancel"
                else -> "Tap to connect"
            }
            Text(hint, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

            if (connected) {
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // The value is the sampled rate, and the hint is the running total read
                    // straight from VpnState. That total refreshes only when a tick recomposes the
                    // screen.
                    Stat(icon = Icons.Filled.ArrowDownward, label = "Download", value = "${humanBytes(bytesDownRate)}/s", hint = humanBytes(VpnState.bytesDown))
                    Stat(icon = Icons.Filled.ArrowUpward, label = "Upload", value = "${humanBytes(bytesUpRate)}/s", hint = humanBytes(VpnState.bytesUp))
                }
            }
        }

        // Selected proxy card
        Glass {
            Text("SELECTED PROXY", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, letterSpacing = 1.sp)
            Spacer(Modifier.height(6.dp))
            if (profile == null) {
                Text("No proxy yet", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Hint("Add the proxy you bought on Acme Supply — paste IP:PORT:USER:PASS and it fills in by itself.")
                Spacer(Modifier.height(14.dp))
                Button(onClick = goProfiles, modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(18.dp)) {
                    Icon(Icons.Filled.Add, null); Text("  Add my proxy")
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Without a stored test result, an empty country code is passed to flagOf.
                    Text(flagOf(profile.lastTest?.countryCode ?: ""), fontSize = 28.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(profile.name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text("${profile.type.label} · ${profile.address}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    }
                    TextButton(onClick = goProfiles) { Text("Change") }
                }
                profile.lastTest?.let { TestLine(it) }
                Spacer(Modifier.height(10.dp))
                // Disabled while a test is running and while connecting, so that neither overlaps
                // a test.
                OutlinedButton(onClick = { onTest(profile) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                    enabled = !testing && !busy) {
                    if (testing) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text("Testing proxy…") }
                    else { Icon(Icons.Filled.Speed, null); Text("  Test this proxy (real IP + speed)") }
                }
            }
        }

        // Share (hotspot)
        Glass(modifier = Modifier.clickable(onClick = goShare)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.WifiTethering, null, modifier = Modifier.size(30.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text("Hotspot / Wi-Fi sharing", fontWeight = FontWeight.SemiBold)
                    // The subtitle reflects the persisted sharing settings, including the
                    // configured port when sharing is on.
                    Hint(if (settings.shareOnLan) "On · other devices can use port ${settings.sharePort}" else "Share this proxy with your laptop or another phone")
                }
                Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, null, modifier = Modifier.size(16.dp))
            }
        }

        // Quick links
        Glass(modifier = Modifier.clickable { openUrl(ctx, "https://acme-supply.example/proxies") }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(AioIcons.Globe, null, modifier = Modifier.size(30.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text("Don't have a proxy yet?", fontWeight = FontWeight.SemiBold)
                    Hint("Get fresh, verified residential proxies from Acme Supply.")
                }
                Icon(Icons.Filled.KeyboardArrowRight, null)
            }
        }
    }
}

/**
 * Draws a stored test result. A success shows a green pill with the IP, place and latency, blank
 * parts dropped, plus an ISP line when there is one; a failure shows a red pill with the error
 * text. It starts with its own top spacer, so callers need not add one.
 */
@Composable
fun TestLine(r: TestResult) {
    Spacer(Modifier.height(10.dp))
    if (r.ok) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pill("Working", Ok)
            Spacer(Modifier.width(8.dp))
            // The latency part is never blank because " ms" is always appended. With a blank place
            // and 120 ms, the line is the IP, " · ", then "120 ms".
            Text(listOf(r.ip, r.place, "${r.ms} ms").filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
        if (r.isp.isNotBlank()) Hint("ISP: ${r.isp}", Modifier.padding(top = 4.dp))
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pill("Failed", Bad)
            Spacer(Modifier.width(8.dp))
            Text(r.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, maxLines = 3)
        }
    }
}

/**
 * One centred traffic column: an icon and label on top, the bold rate below it, and the smaller
 * total as the hint.
 */
@Composable
private fun Stat(icon: ImageVector, label: String, value: String, hint: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(4.dp))
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Hint(hint)
    }
}

/**
 * A round toggle drawn as a soft radial halo around a gradient disc. Its colours animate between
 * green when connected and blue otherwise. While busy, the whole button pulses and a spinner
 * replaces the power icon.
 */
@Composable
private fun PowerButton(connected: Boolean, busy: Boolean, hasProfile: Boolean, onClick: () -> Unit) {
    val infinite = rememberInfiniteTransition(label = "pulse")
    // The transition always runs, but when not busy the target equals the initial value of 1, so
    // the scale stays fixed. When busy it swings between 1 and 1.08 every 700 ms, reversing each
    // time.
    val scale by infinite.animateFloat(
        initialValue = 1f, targetValue = if (busy) 1.08f else 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "s",
    )
    // The two colours animate separately, but both key on connected, so the halo and the disc fade
    // together.
    val c1 by animateColorAsState(if (connected) Color(0xFF1BC06A) else Color(0xFF2A8CFF), label = "c1")
    val c2 by animateColorAsState(if (connected) Color(0xFF0A8A47) else Color(0xFF0A4FC4), label = "c2")
    Box(
        Modifier.size(150.dp).scale(scale).background(
            Brush.radialGradient(listOf(c1.copy(alpha = 0.25f), Color.Transparent)), CircleShape), contentAlignment = Alignment.Center,
    ) {
        // Only the inner disc takes clicks. It stays tappable without a profile only while
        // connected or connecting, so an active session can still be stopped after its profile is
        // gone.
        Box(
            Modifier.size(112.dp)
                .background(Brush.linearGradient(listOf(c1, c2)), CircleShape)
                .clickable(enabled = hasProfile || connected || busy, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (busy) CircularProgressIndicator(Modifier.size(46.dp), color = Color.White, strokeWidth = 3.dp)
            else Icon(Icons.Filled.PowerSettingsNew, "Connect", modifier = Modifier.size(52.dp), tint = Color.White)
        }
    }
}
