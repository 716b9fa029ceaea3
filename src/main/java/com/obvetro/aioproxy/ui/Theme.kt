/*
 * Defines the app's Material 3 colour schemes and a set of small composables that share them:
 * screen titles, hints, glass cards, status pills and a drawn logo. AioTheme picks the light or
 * dark scheme from a ThemeMode through isDark, and the other composables read MaterialTheme
 * values, so they follow whichever scheme is active. backdrop is not composable: the caller passes
 * the dark flag, for example the result of isDark.
 */
package com.obvetro.aioproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import com.obvetro.aioproxy.ThemeMode

// Brand palette.
val Blue = Color(0xFF0B63E5)
val BlueLight = Color(0xFF3D8BFF)
/**
 * Ok and Bad are public so screens can colour status text with them, and Bad is also the light
 * scheme's error colour.
 */
val Ok = Color(0xFF12A150)
val Bad = Color(0xFFD93A3A)

/**
 * Any colour role not named here keeps the Material 3 default that lightColorScheme supplies.
 */
private val lightColors = lightColorScheme(
    primary = Blue, onPrimary = Color.White,
    primaryContainer = Color(0xFFDCEBFF), onPrimaryContainer = Color(0xFF062A66),
    background = Color(0xFFEAF4FF),
    surface = Color.White, onSurface = Color(0xFF0C1B33),
    onSurfaceVariant = Color(0xFF4A5B75),
    outline = Color(0xFFB9CCE6), error = Bad,
)

/**
 * This is the dark counterpart of the light scheme, with its own error colour instead of Bad.
 */
private val darkColors = darkColorScheme(
    primary = BlueLight, onPrimary = Color.White,
    primaryContainer = Color(0xFF13305E), onPrimaryContainer = Color(0xFFD6E6FF),
    background = Color(0xFF070E1C),
    surface = Color(0xFF0F1B31), onSurface = Color(0xFFE6EEFB),
    onSurfaceVariant = Color(0xFF9BAECB),
    outline = Color(0xFF2A3C5C), error = Color(0xFFFF6B6B),
)

@Composable
fun isDark(mode: ThemeMode): Boolean = when (mode) {
    ThemeMode.DARK -> true
    ThemeMode.LIGHT -> false
    // isSystemInDarkTheme reads the current configuration, so SYSTEM mode follows the device
    // setting when it changes.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
}

@Composable
fun AioTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // Content reads the chosen scheme through MaterialTheme.colorScheme, which is how Glass and
    // Hint pick it up.
    MaterialTheme(
        colorScheme = if (isDark(mode)) darkColors else lightColors,
        content = content,
    )
}

/** Full-screen brand gradient backdrop. */
fun backdrop(dark: Boolean): Brush = if (dark) {
    // linearGradient with no offsets runs from the top-left corner to the bottom-right corner of
    // the area it fills.
    Brush.linearGradient(listOf(Color(0xFF060C18), Color(0xFF0B1A33), Color(0xFF07111F)))
} else {
    Brush.linearGradient(listOf(Color(0xFFF3F9FF), Color(0xFFD6EAFF), Color(0xFFEAF4FF)))
}

/** Translucent glass card with a soft border. */
@Composable
fun Glass(modifier: Modifier = Modifier, padding: Dp = 20.dp, content: @Composable ColumnScope.() -> Unit) {
    // A dark background colour means the dark scheme is active.
    val dark = MaterialTheme.colorScheme.background.red < 0.5f
    // Only the red channel of the scheme's background decides the card style. A custom scheme
    // whose background red crosses 0.5 would switch the card colours. fillMaxWidth is added after
    // the caller's modifier, so the card fills its width even when a modifier is passed.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = if (dark) Color(0xCC0F1B31) else Color(0xCCFFFFFF),
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, if (dark) Color(0x33FFFFFF) else Color(0xB3FFFFFF)),
    ) {
        // The padding is applied inside the rounded surface, and the children stack vertically.
        Column(Modifier.padding(padding), content = content)
    }
}

/**
 * Keeps the titleMedium text style but sets the weight to SemiBold.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

/** A screen's title, as the Proxies screen draws its own. */
@Composable
fun BigTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, fontSize = 28.sp, fontWeight = FontWeight.Bold)

object AioIcons {
    // A getter, so each access returns the outlined Language icon from the Material icon set.
    val Globe: ImageVector get() = Icons.Outlined.Language
}

/**
 * onSurfaceVariant makes the hint's colour follow the active scheme.
 */
@Composable
fun Hint(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

/** The AIO Proxy app logo: brand-blue rounded square with a white globe (globe + equator + meridian). */
@Composable
fun AioLogo(size: Dp = 40.dp) {
    // The corner radius scales with size: the default 40dp gives 12.5dp corners.
    Box(
        Modifier
            .size(size)
            .background(Brush.linearGradient(listOf(Color(0xFF1E88FF), Color(0xFF0A3FA8))), RoundedCornerShape(size / 3.2f)),
        contentAlignment = Alignment.Center,
    ) {
        // The drawing area is 66% of the box, so 40dp gives 26.4dp. Inside it, w is the width in
        // pixels and c is its centre.
        Canvas(Modifier.size(size * 0.66f)) {
            val w = this.size.width
            val c = w / 2
            // The radius is set 1.5 px in from the edge, and the stroke is centred on that circle.
            drawCircle(Color.White, radius = c - 1.5f, center = Offset(c, c), style = Stroke(width = w * 0.08f))
            // The meridian oval starts at 0.3w and is 0.4w wide, so it is centred. It runs from y
            // 1.5 to w−1.5, the same height as the circle.
            drawOval(
                Color(0xCCFFFFFF),
                topLeft = Offset(w * 0.3f, 1.5f),
                size = Size(w * 0.40f, w - 3f),
                style = Stroke(width = w * 0.05f),
            )
            // The equator passes through the centre and spans the same 1.5 px inset as the circle.
            drawLine(Color(0xCCFFFFFF), Offset(1.5f, c), Offset(w - 1.5f, c), strokeWidth = w * 0.05f)
            // The two parallels at 30% and 70% of the height mirror each other about the equator
            // and run from 12% to 88% of the width.
            drawLine(Color(0xCCFFFFFF), Offset(w * 0.12f, w * 0.3f), Offset(w * 0.88f, w * 0.3f), strokeWidth = w * 0.04f)
            drawLine(Color(0xCCFFFFFF), Offset(w * 0.12f, w * 0.70f), Offset(w * 0.88f, w * 0.70f), strokeWidth = w * 0.04f)
        }
    }
}

/** Compact tinted status/stat chip. */
@Composable
fun Pill(text: String, color: Color, modifier: Modifier = Modifier) =
    Text(
        text,
        modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .border(1.dp, color.copy(alpha = 0.30f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
