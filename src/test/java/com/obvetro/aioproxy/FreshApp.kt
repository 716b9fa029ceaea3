package com.obvetro.aioproxy

import android.app.Activity
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule as ComposeTest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Store and VpnState outlive a test's application: each test starts them afresh. */
class FreshApp : ExternalResource() {
    override fun before() {
        forgetStore()
        VpnState.proxy?.stop(); VpnState.proxy = null
        VpnState.set(VpnInfo(Status.DISCONNECTED))
    }
}

/** What a restart of the process does to Store: the next Store.init reads the preferences again. */
fun forgetStore() {
    Store::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Store, null)
}

/** Waits for work on other threads (a proxy test, the VPN service) while the main looper runs. */
fun ComposeTest.waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out " + Store.logs.value + Store.profiles.value }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        waitForIdle()
    }
}

/** The intent the app last sent to AioVpnService. */
fun sentToService(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

/** Runs the service as the system would on an intent that the app sent it. */
fun runService(intent: Intent): AioVpnService =
    Robolectric.buildService(AioVpnService::class.java, intent).create().startCommand(0, 1).get()

fun lastNotification(): Notification = shadowOf(
    RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
).allNotifications.last()

/** What the activity's window shows now, drawn into a bitmap. */
fun Activity.screenshot(): Bitmap {
    val root = window.decorView
    val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(shot))
    return shot
}
