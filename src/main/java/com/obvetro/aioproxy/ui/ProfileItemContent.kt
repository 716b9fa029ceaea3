/*
 * Draws one profile entry as a class whose invoke runs inside a Column, so callers fix the row's
 * inputs in the constructor and then call it from column content. Picking the radio button goes to
 * Store.select, gated on the current VPN status. The overflow menu hands its actions to
 * ProfileMenuContent along with the shared confirmDelete state. The status line below the row
 * depends on whether testingId equals this profile's id.
 */
package com.obvetro.aioproxy.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetro.aioproxy.ProxyProfile
import com.obvetro.aioproxy.Status
import com.obvetro.aioproxy.Store
import com.obvetro.aioproxy.VpnInfo
import com.obvetro.aioproxy.flagOf

/**
 * One row of the profile list: radio select, flag + name, and an overflow menu. Below it either a
 * "Testing…" spinner while this profile is being tested, or the last test result.
 */
internal class ProfileItemContent(
    private val testingId: String?,
    private val profile: ProxyProfile,
    private val isSel: Boolean,
    private val info: State<VpnInfo>,
    private val onTest: (ProxyProfile) -> Unit,
    private val onEdit: (ProxyProfile) -> Unit,
    private val clip: ClipboardManager,
    private val ctx: Context,
    private val confirmDelete: MutableState<ProxyProfile?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When not connected, any click selects this profile; when connected, only clicking
            // the already selected row calls Store.select, with the same id, so the selection
            // cannot change.
            RadioButton(
                selected = isSel,
                onClick = {
                    // While connected, switching to another profile is not allowed.
                    if (info.value.status != Status.CONNECTED || isSel) Store.select(profile.id)
                },
            )
            // A profile with no lastTest, or a result without a country code, passes an empty
            // string to flagOf.
            val code = profile.lastTest?.countryCode.orEmpty()
            Text(flagOf(code), fontSize = 22.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(profile.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Builds the subtitle as label, address and, only when hasAuth is true, a trailing
                // key mark, for example "label · address · 🔑".
                Text(
                    profile.type.label + " · " + profile.address + (if (profile.hasAuth) " · 🔑" else ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            // Overflow menu (⋮) with the per-profile actions.
            var menu by remember { mutableStateOf(false) }
            // The Box anchors the DropdownMenu to the ⋮ button, and the remembered menu flag keeps
            // its open state across recompositions of this row.
            Box {
                IconButton(onClick = { menu = true }) { Text("⋮") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // The lambda lets the menu content set the open flag, so an action can close
                    // the menu after it runs.
                    ProfileMenuContent(onTest, profile, onEdit, clip, ctx, { menu = it }, confirmDelete)
                }
            }
        }
        // testingId holds a single id, so at most one row shows the spinner; other rows show
        // TestLine only when they have a lastTest, and nothing otherwise.
        if (testingId == profile.id) {
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp)); Hint("Testing…")
            }
        } else profile.lastTest?.let { TestLine(it) }
    }
}
