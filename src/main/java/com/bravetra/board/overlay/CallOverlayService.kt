package com.bravetra.board.overlay

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.bravetra.board.BoardApp

class CallOverlayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any start request stops the service at once, and start does nothing, so no overlay is
        // shown.
        stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        const val EXTRA_TEXT = "text"
        fun start(app: BoardApp, text: String) = Unit
    }
}
