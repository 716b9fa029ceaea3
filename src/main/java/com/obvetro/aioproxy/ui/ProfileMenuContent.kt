/*
 * Fills a profile row's dropdown. Each item first closes the menu through setMenu, then hands the
 * profile to a callback, writes it to the clipboard, or stores it in confirmDelete for a dialog
 * outside the menu.
 */
package com.obvetro.aioproxy.ui

import android.content.Context
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.obvetro.aioproxy.ProxyProfile
import com.obvetro.aioproxy.toast

/** The overflow menu of a profile row: Test, Edit, Copy and Delete, each closing the menu. */
@Composable
internal fun ProfileMenuContent(
    onTest: (ProxyProfile) -> Unit,
    profile: ProxyProfile,
    onEdit: (ProxyProfile) -> Unit,
    clip: ClipboardManager,
    ctx: Context,
    setMenu: (Boolean) -> Unit,
    confirmDelete: MutableState<ProxyProfile?>,
) {
    DropdownMenuItem(text = { Text("Test") }, onClick = { setMenu(false); onTest(profile) })
    DropdownMenuItem(text = { Text("Edit") }, onClick = { setMenu(false); onEdit(profile) })
    // With a username, this copies IP:PORT:USER:PASS, the form ProxyProfile.parse reads back;
    // without one it copies host:port, so a password alone is not copied.
    DropdownMenuItem(text = { Text("Copy") }, onClick = {
        setMenu(false)
        clip.setText(AnnotatedString(
            if (profile.hasAuth) "${profile.host}:${profile.port}:${profile.username}:${profile.password}"
            else profile.address
        ))
        toast(ctx, "Copied")
    })
    // Only asks: the confirmation dialog outside the row deletes.
    DropdownMenuItem(text = { Text("Delete") }, onClick = { setMenu(false); confirmDelete.value = profile })
}
