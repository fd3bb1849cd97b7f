/*
 * Handles incoming FCM data messages and token refreshes. A refreshed token is handed to
 * BoardFcmTokenSync on a background scope. The message "type" key picks an action. Call alerts are
 * deduplicated through the shared CallAlertController.alertedIds set. A session kick clears local
 * state on that scope before signalling the UI.
 */
package com.bravetra.board.fcm

import com.bravetra.board.BoardApp
import com.bravetra.board.data.DayHoursCache
import com.bravetra.board.poll.CallAlertController
import com.bravetra.board.ui.CallRefreshBus
import com.bravetra.board.ui.SessionKickBus
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Firebase Cloud Messaging — anlik push.
 * CALL_CREATED -> uyari + yenile; CALL_CLOSED / CALL_DISPATCHED -> yenile;
 * session_revoked / board_kicked -> oturum kick.
 */
class BoardFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Runs on the IO dispatcher with a SupervisorJob, so one failed launch does not cancel the
     * scope for later token syncs or kicks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        scope.launch { BoardFcmTokenSync.sync(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A missing type becomes empty and falls through to the no-op branch.
        val type = message.data["type"].orEmpty()
        when (type) {
            "CALL_CREATED" -> {
                val callId = message.data["call_id"].orEmpty()
                val studentName = message.data["student_name"].orEmpty()
                // A blank call id always alerts. Otherwise add returns true only the first time,
                // so a second push for call "42" refreshes without ringing again.
                if (callId.isBlank() || CallAlertController.alertedIds.add(callId)) {
                    CallAlertController.alert(this, studentName.ifBlank { "\u00d6\u011frenci" })
                }
                // Refresh is requested even when a duplicate alert was suppressed.
                CallRefreshBus.requestRefresh()
            }
            "CALL_CLOSED", "CALL_DISPATCHED" -> CallRefreshBus.requestRefresh()
            "session_revoked", "board_kicked" -> scope.launch {
                // The kick is requested only after the stored session, cached day hours and any
                // visible alert are cleared.
                BoardApp.instance.sessionStore.clear()
                DayHoursCache.clear()
                CallAlertController.dismiss(this@BoardFirebaseMessagingService)
                SessionKickBus.requestKick()
            }
            else -> Unit
        }
    }
}
