/*
 * Uploads the push token only while the session is unlocked and not polling, skipping blank or
 * unchanged tokens; the mutex runs one sync at a time.
 */
package com.bravetra.board.fcm

import com.bravetra.board.BoardApp
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Sends the FCM token to the server when it differs from the one stored in the session. */
object BoardFcmTokenSync {
    private val lock = Mutex()

    suspend fun sync(newToken: String? = null) {
        lock.withLock {
            val app = BoardApp.instance
            val session = app.sessionStore.current()
            if (!session.isUnlocked || session.usePoll) return

            val token = (newToken ?: runCatching { GmsHelper.currentFcmToken() }.getOrNull())
                .orEmpty()
                .trim()

            if (token.isBlank()) return
            if (token == session.fcmToken) return

            runCatching {
                app.api.updateFcmToken(session.accessToken, session.deviceId, token)
            }.onSuccess {
                // The token is saved only after a successful upload, so a failed call is retried
                // on the next sync.
                app.sessionStore.setFcmToken(token)
            }
        }
    }
}
