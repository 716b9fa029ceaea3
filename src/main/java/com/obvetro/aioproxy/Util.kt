/*
 * Small Android helpers for toasts, opening a link and the share sheet, plus formatters for the
 * byte counts, durations and country flags shown on screen.
 */
package com.obvetro.aioproxy

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.util.Locale

fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/**
 * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the viewer.
 */
fun openUrl(context: Context, url: String) =
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/** Opens the system share sheet with [text]. */
fun shareText(context: Context, subject: String, text: String) = context.startActivity(
    Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text),
        subject,
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
)

/** 1023 → "1023 B", 1536 → "1.5 KB", up to GB. */
fun humanBytes(n: Long): String {
    if (n < 1024) return "$n B"
    val units = listOf("KB", "MB", "GB")
    var v = n / 1024.0
    var i = 0
    // Stops at GB: 2^41 bytes ends as "2048.0 GB", not a larger unit.
    while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
    return String.format(Locale.US, "%.1f %s", v, units[i])
}

/** 65_000 → "1:05", 3_725_000 → "1:02:05". */
fun humanDuration(ms: Long): String {
    // Negative input clamps to 0 and shows "0:00"; 3_599_999 gives "59:59".
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

/** "DE" → 🇩🇪; a code that is not two letters gives a plain globe. */
fun flagOf(countryCode: String): String {
    val cc = countryCode.uppercase(Locale.US)
    if (cc.length != 2 || !cc.all { it in 'A'..'Z' }) return "🌐"
    // Each letter maps to a regional indicator symbol: 'D' becomes 0x1F1E6 + 3. toChars builds the
    // surrogate pair these code points need.
    return cc.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}
