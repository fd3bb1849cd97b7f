/*
 * Drives the push-message service directly with built RemoteMessage payloads and checks what each
 * push does to the app: call alerts posted on the alert channel, events on CallRefreshBus, the
 * sign-out screen after a kick, and where a new push token ends up. StandIn starts the server and
 * clears the session before the compose rule starts. Each push goes to a freshly created service.
 */
package com.bravetra.board

import android.app.NotificationManager
import com.bravetra.board.fcm.BoardFirebaseMessagingService
import com.bravetra.board.poll.CallAlertController
import com.bravetra.board.ui.CallRefreshBus
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val standIn = StandIn()
    private val compose = boardComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * A getter, so each use creates a new service. The once-per-call alert rule below therefore
     * can't rest on the fields of one service instance.
     */
    private val service get() = Robolectric.buildService(BoardFirebaseMessagingService::class.java).create().get()

    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("board@push").apply { data.forEach { addData(it.first, it.second) } }.build()

    private fun callAlerts() = shadowOf(standIn.app.getSystemService(NotificationManager::class.java))
        .allNotifications.filter { it.channelId == CallAlertController.CHANNEL_ID }

    @Test
    fun callCreatedAlertsOncePerCallAndRefreshesEachTime() {
        val refreshes = AtomicInteger()
        // UNDISPATCHED runs the body on this thread up to its first suspension, so collection has
        // already begun before the first push is sent.
        val listener = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            CallRefreshBus.events.collect { refreshes.incrementAndGet() }
        }
        val created = push("type" to "CALL_CREATED", "call_id" to "k9", "student_name" to "Ali Veli")
        service.onMessageReceived(created)
        assertEquals(1, callAlerts().size)
        waitFor { refreshes.get() == 1 }
        // Empties the posted list, so the empty check below shows that the repeated k9 push posted
        // no second alert while the refresh count still rose.
        standIn.app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        service.onMessageReceived(created)
        assertTrue(callAlerts().isEmpty())
        waitFor { refreshes.get() == 2 }
        service.onMessageReceived(push("type" to "CALL_DISPATCHED", "call_id" to "k9"))
        waitFor { refreshes.get() == 3 }
        listener.cancel()
    }

    @Test
    fun boardKickedSignsOutToLogin() {
        standIn.unlock("c2", "2-C")
        standIn.launch()
        compose.waitForText("Çağrılar")
        service.onMessageReceived(push("type" to "board_kicked"))
        compose.waitForText("Tahta Oturumu Düşürüldü")
        compose.waitForText("Giriş Yap")
    }

    @Test
    fun aNewTokenGoesToTheServerForAPushSessionOnly() {
        standIn.unlock("c2", "2-C", usePoll = true)
        service.onNewToken("push-token-1")
        // Gives an upload that should not happen time to reach the server before the token is read
        // back.
        Thread.sleep(500)
        assertEquals("board-poll:test", standIn.devices().getJSONObject(0).getString("fcm_token"))

        standIn.unlock("c2", "2-C", usePoll = false)
        service.onNewToken("push-token-2")
        waitFor { runBlocking { standIn.app.sessionStore.current() }.fcmToken == "push-token-2" }
        assertEquals("push-token-2", standIn.devices().getJSONObject(0).getString("fcm_token"))
    }
}
