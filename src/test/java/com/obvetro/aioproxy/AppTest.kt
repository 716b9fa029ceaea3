package com.obvetro.aioproxy

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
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
}
