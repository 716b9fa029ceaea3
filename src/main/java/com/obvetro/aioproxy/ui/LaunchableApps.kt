/*
 * Finds the apps that have launcher activities, builds an entry for each one, and orders them for
 * a picker.
 */
package com.obvetro.aioproxy.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

// Launcher apps other than this one; unreadable packages are skipped, the rest sorted by label.
internal fun loadLaunchableApps(ctx: Context): List<AppEntry> {
  val pm = ctx.packageManager
  val intent =
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
  val resolved: List<ResolveInfo> =
      pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
  return resolved
      .map { it.activityInfo.packageName }
      .distinct()
      .filter { it != ctx.packageName }
      .mapNotNull { pkg ->
        try {
          val info: ApplicationInfo = pm.getApplicationInfo(pkg, 0)
          AppEntry(
              pkg = pkg,
              label = pm.getApplicationLabel(info).toString(),
              icon = pm.getApplicationIcon(info))
        } catch (t: Throwable) {
          null
        }
      }
      .sortedBy { it.label.lowercase() }
}
