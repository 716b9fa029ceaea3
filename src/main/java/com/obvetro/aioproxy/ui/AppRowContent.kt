/*
 * Draws one selectable app row for a lazy list: the entry's icon, its label and a checkbox showing
 * whether its package is in the shared chosen set. Only the row's click handler writes that set.
 * The checkbox only displays the state, so tapping anywhere on the row toggles it.
 */
package com.obvetro.aioproxy.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

internal class AppRowContent(val items: List<AppEntry>, val chosen: MutableState<Set<String>>) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    // The index must be within items, or this lookup throws.
    val entry = items[index]
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clickable {
                  // Tapping a row toggles the package in the chosen set.
                  chosen.value =
                      if (entry.pkg in chosen.value) chosen.value - entry.pkg
                      else chosen.value + entry.pkg
                }
                .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
          val icon = entry.icon
          // Rows without an icon skip the image, so their label starts 32dp further left than the
          // others.
          if (icon != null) {
            // The drawable is drawn into a 64x64 pixel bitmap on each recomposition and shown at
            // 32dp.
            Image(icon.toBitmap(64, 64).asImageBitmap(), null, Modifier.size(32.dp))
          }
          Spacer(Modifier.width(12.dp))
          // The weight gives the label all leftover width, which pushes the checkbox to the end;
          // long labels are cut to one line.
          Text(entry.label, Modifier.weight(1.0f), maxLines = 1)
          // Passing null as the change handler makes the checkbox not clickable by itself, so taps
          // fall to the row.
          Checkbox(entry.pkg in chosen.value, null)
        }
  }
}
