package com.bravetra.board

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.view.WindowManager
import android.widget.TextView
import com.bravetra.board.data.ParentCall
import com.bravetra.board.overlay.CallOverlayService
import com.bravetra.board.poll.BoardPollForegroundService
import com.bravetra.board.poll.BoardSound
import com.bravetra.board.poll.CallAlertController
import com.bravetra.board.ui.CallRefreshBus
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowWindowManagerImpl

fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class PollTest {
    private val standIn = StandIn()
    private val compose = boardComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val notifications get() = shadowOf(standIn.app.getSystemService(NotificationManager::class.java))

    private fun callAlerts() = notifications.allNotifications.filter { it.channelId == CallAlertController.CHANNEL_ID }

    /** The alert's player: rings while it is set and playing. */
    private fun ringing() = CallAlertController::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(CallAlertController).let { (it as MediaPlayer?)?.isPlaying == true }

    @Test
    fun aNewCallAlertsOnceWithOverlayAndStopsWhenDispatched() {
        ShadowSettings.setCanDrawOverlays(true)
        // The host knows the chosen sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(standIn.app, BoardSound.uri(standIn.app)), ShadowMediaPlayer.MediaInfo(1000, 0))
        standIn.unlock("c2", "2-C")
        val id = standIn.parentCall("c2", "Ali Veli")
        val lists = Collections.synchronizedList(mutableListOf<List<ParentCall>>())
        val listener = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            CallRefreshBus.lists.collect { lists.add(it) }
        }
        val poll = Robolectric.buildService(BoardPollForegroundService::class.java).create().startCommand(0, 1)
        try {
            waitFor { callAlerts().isNotEmpty() }
            assertEquals("Ali Veli", callAlerts().single().extras.getString(Notification.EXTRA_TEXT))
            assertTrue(ringing())
            waitFor { lists.isNotEmpty() }
            assertEquals(listOf(id), lists.first().map { it.id })

            // The host starts the overlay service that the alert asked for.
            val overlayStart = generateSequence { shadowOf(standIn.app).nextStartedService }
                .first { it.component?.className == CallOverlayService::class.java.name }
            val overlay = Robolectric.buildService(CallOverlayService::class.java, overlayStart).create().startCommand(0, 1).get()
            val windows = Shadow.extract<ShadowWindowManagerImpl>(overlay.getSystemService(WindowManager::class.java))
            val window = windows.views.single() as TextView
            assertEquals("Ali Veli Çağrılıyor", window.text.toString())

            // The next poll sees the same call: no second alert.
            standIn.app.getSystemService(NotificationManager::class.java)!!.cancelAll()
            waitFor { lists.size >= 2 }
            assertTrue(callAlerts().isEmpty())

            runBlocking {
                val s = standIn.app.sessionStore.current()
                standIn.app.api.dispatch(s.accessToken, s.deviceId, id)
            }
            waitFor { lists.size >= 3 }
            assertTrue(lists.last().isEmpty())
            waitFor { !ringing() }
            assertTrue(generateSequence { shadowOf(standIn.app).nextStoppedService }
                .any { it.component?.className == CallOverlayService::class.java.name })
        } finally {
            poll.destroy()
            listener.cancel()
        }
    }

    @Test
    fun aBoardTheServerNoLongerKnowsIsSignedOutToLogin() {
        standIn.unlock("c2", "2-C")
        standIn.launch()
        compose.waitForText("Çağrılar")
        standIn.otherBoardTakes("c2")
        val poll = Robolectric.buildService(BoardPollForegroundService::class.java).create().startCommand(0, 1)
        try {
            compose.waitForText("Tahta Oturumu Düşürüldü", 15_000)
            compose.waitForText("Giriş Yap")
            assertFalse(runBlocking { standIn.app.sessionStore.current() }.isUnlocked)
        } finally {
            poll.destroy()
        }
    }
}
