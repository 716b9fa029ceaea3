package com.obvetro.aioproxy

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host (README): launches MainActivity under Robolectric, prints what Home
 * shows and saves a screenshot to target/home.png. Not a test; run it with -Dtest=StartApp.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun home() {
        fun print(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
            n.children.forEach(::print)
        }
        print(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File("target/home.png").outputStream().use { app.activity.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
