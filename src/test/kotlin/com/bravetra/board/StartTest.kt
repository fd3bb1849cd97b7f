/*
 * Checks what a launch does on its own: without a session it shows the login screen and creates
 * both notification channels. It must not crash when the start-up update check meets a stopped
 * server. With an unlocked session it shows the call list and starts the poll service.
 */
package com.bravetra.board

import android.app.NotificationManager
import android.os.Looper
import com.bravetra.board.poll.BoardPollForegroundService
import com.bravetra.board.poll.CallAlertController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val standIn = StandIn()
    private val compose = boardComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun opensOnLoginWithoutSessionAndMakesTheChannels() {
        standIn.launch()
        compose.waitForText("Giriş Yap")
        val manager = standIn.app.getSystemService(NotificationManager::class.java)!!
        // The channels exist even though no session was unlocked.
        assertNotNull(manager.getNotificationChannel("board_poll"))
        assertNotNull(manager.getNotificationChannel(CallAlertController.CHANNEL_ID))
    }

    @Test
    fun theStartUpUpdateCheckWithTheServerDownDoesNotCrash() {
        // An exception escaping a coroutine fails the test through the compose rule.
        standIn.stop()
        standIn.launch()
        compose.waitForText("Giriş Yap")
        // Gives the failing check time to finish before the idle runs whatever it posted to the
        // main thread.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unlockedSessionOpensOnTheCallListAndStartsPolling() {
        standIn.unlock("c2", "2-C")
        standIn.launch()
        compose.waitForText("Çağrılar")
        // The first service started after launch must be the poll service.
        val started = shadowOf(standIn.app).nextStartedService
        assertEquals(BoardPollForegroundService::class.java.name, started.component?.className)
    }
}
