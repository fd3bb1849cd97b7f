/*
 * Polls the call API every ten seconds inside a foreground service, but only while the stored
 * session is unlocked with polling on and the school hours window is open. Each round keeps only
 * the calls with ringing statuses. It alerts through CallAlertController for the first ringing
 * call not seen before and dismisses the alert once nothing rings. Every round publishes the
 * ringing list to CallRefreshBus. The set of alerted ids lives in CallAlertController and carries
 * over between rounds. A not-found or unauthorized error clears the session and the hours cache,
 * asks for a kick and stops the service.
 */
package com.bravetra.board.poll

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.bravetra.board.BoardApp
import com.bravetra.board.MainActivity
import com.bravetra.board.R
import com.bravetra.board.data.CallApiException
import com.bravetra.board.data.DayHoursCache
import com.bravetra.board.ui.CallRefreshBus
import com.bravetra.board.ui.SessionKickBus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BoardPollForegroundService : Service() {
    /**
     * The scope runs on the IO dispatcher; job holds the single poll loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var job: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIF_ID, buildNotification())
        // Repeated start commands reuse a live loop, so only one loop polls at a time.
        // START_STICKY asks the system to recreate the service after it is killed.
        if (job?.isActive != true) {
            job = scope.launch { pollLoop() }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        job?.cancel()
        CallAlertController.dismiss(this)
        super.onDestroy()
    }

    private suspend fun pollLoop() {
        val app = application as BoardApp
        // A locked session or disabled polling does not end the loop. It only waits and checks
        // again, so a later unlock resumes polling without a new start.
        while (currentCoroutineContext().isActive) {
            val session = app.sessionStore.current()
            if (!session.isUnlocked || !session.usePoll) {
                delay(POLL_MS)
                continue
            }
            // If the school hours can't be loaded, polling still goes ahead.
            val inWindow = try {
                val hours = DayHoursCache.getOrFetch(session.schoolCode) {
                    app.api.dayHours(session.schoolCode)
                }
                // The server's inWindow flag wins when it is true. Otherwise the window is worked
                // out locally from the open time, close time and active flag.
                hours.inWindow || DayHoursCache.computeInWindow(
                    hours.openTime, hours.closeTime, hours.isActive,
                )
            } catch (_: Exception) {
                true
            }
            if (inWindow) {
                try {
                    val calls = app.api.activeCalls(session.accessToken, session.deviceId)
                    val ringing = calls.filter {
                        it.status.equals("CAGRILDI", true) ||
                            it.status.equals("waiting", true) ||
                            it.status.equals("desk", true) ||
                            it.status.equals("red", true)
                    }
                    // Example: ringing ids 4 and 7 with 4 already alerted picks 7. Both ids are
                    // then recorded, so the next round with the same calls raises nothing.
                    val newCall = ringing.firstOrNull { !CallAlertController.alertedIds.contains(it.id) }
                    when {
                        newCall != null -> {
                            CallAlertController.alertedIds.addAll(ringing.map { it.id })
                            CallAlertController.alert(this, newCall.studentName)
                        }
                        // When calls ring but all of them were already alerted, neither branch
                        // runs and the alert state is left as it is.
                        ringing.isEmpty() -> {
                            if (CallAlertController.alertedIds.isNotEmpty()) CallAlertController.dismiss(this)
                            CallAlertController.alertedIds.clear()
                        }
                    }
                    CallRefreshBus.publish(ringing)
                } catch (e: CallApiException) {
                    // The board is no longer known or authorized: sign out and stop polling.
                    if (e.code.equals("BOARD_NOT_FOUND", true) || e.code.equals("UNAUTHORIZED", true)) {
                        app.sessionStore.clear()
                        DayHoursCache.clear()
                        CallAlertController.dismiss(this)
                        SessionKickBus.requestKick()
                        stopSelf()
                        return
                    }
                } catch (_: Exception) {}
            }
            delay(POLL_MS)
        }
    }

    private fun buildNotification(): Notification {
        // Tapping the ongoing notification opens MainActivity.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, "board_poll")
            .setContentTitle(getString(R.string.poll_notification_title))
            .setContentText(getString(R.string.poll_notification_text))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val POLL_MS = 10_000L
        private const val NOTIF_ID = 91001
    }
}
