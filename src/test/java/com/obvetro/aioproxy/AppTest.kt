/*
 * Robolectric Compose UI tests that drive MainActivity. One walks the bottom bar through each tab
 * and checks a text found on that tab. The other fills the log through Store.log and checks the
 * Activity tab's order, Copy, Share and Clear.
 */
package com.obvetro.aioproxy

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * Order 0 makes this the outer rule, so it runs before the activity rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeAndTheBottomBarReachesEveryTab() {
        app.onNodeWithText("Ready to connect.").assertExists()
        app.onNodeWithText("Proxies").performClick()
        app.onNodeWithText("Import from clipboard").assertExists()
        app.onNodeWithText("Activity").performClick()
        app.onNodeWithText("See what happened").assertExists()
        app.onNodeWithText("Settings").performClick()
        app.onNodeWithText("Per-app routing").assertExists()
    }

    @Test fun activityTabShowsNewestFirstCopiesSharesAndClears() {
        Store.log("INFO", "first line")
        Store.log("ERROR", "second line")
        app.onNodeWithText("Activity").performClick()
        // Reads a node's top edge in root coordinates; a smaller top is higher on screen, so the
        // later log line must sit above the earlier one.
        val top = { text: String -> app.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("second line") < top("first line"))
        // Store keeps the newest line last even though the tab shows it first; format joins time,
        // level and message with two spaces.
        assertTrue(Store.logs.value.last().format().endsWith("  ERROR  second line"))

        app.onNodeWithText("Copy").performClick()
        // The copied report is a header line followed by one formatted line per stored entry,
        // oldest first.
        val report = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.lines()
        assertTrue(report[0].startsWith("AIO Proxy 1.0.3 · Android"))
        assertEquals(Store.logs.value.map { it.format() }, report.drop(1))
        assertEquals("Logs copied", ShadowToast.getTextOfLatestToast())

        app.onNodeWithText("Share").performClick()
        // The started activity is the chooser. The send intent sits in its EXTRA_INTENT and must
        // carry the same text that Copy produced.
        val chooser = shadowOf(app.activity.application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(report.joinToString("\n"), send.getStringExtra(Intent.EXTRA_TEXT))

        app.onNodeWithText("Clear").performClick()
        assertEquals(emptyList<LogLine>(), Store.logs.value)
        app.onNodeWithText("No activity yet").assertExists()
    }
}
