/*
 * Shows the save text with the chosen count, for example "Save (3)", and updates it whenever the
 * set changes.
 */
package com.obvetro.aioproxy.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveButtonLabel(val chosen: MutableState<Set<String>>) {
  @Composable operator fun RowScope.invoke() {
    Text(text = "Save (${chosen.value.size})")
  }
}
