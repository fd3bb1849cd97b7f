package com.bravetra.board

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import com.bravetra.board.data.ApiBaseStore
import com.bravetra.board.data.BoardSessionStore
import com.bravetra.board.data.CallApiClient
import com.bravetra.board.poll.CallAlertController

import kotlinx.coroutines.runBlocking

class BoardApp : Application() {
    val sessionStore by lazy { BoardSessionStore(this) }

    /** Built when first needed, on the remembered server address, else the built-in one. */
    val api by lazy { CallApiClient(runBlocking { ApiBaseStore(this@BoardApp, BuildConfig.CALL_API_BASE_URL).get() }) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel("board_poll", getString(R.string.poll_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        manager?.createNotificationChannel(
            NotificationChannel(
                CallAlertController.CHANNEL_ID,
                getString(R.string.call_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.call_channel_desc)
                // The alert rings through its own player, with the sound chosen in Settings.
                setSound(null, null)
            },
        )
    }

    companion object {
        lateinit var instance: BoardApp
            private set
    }
}
