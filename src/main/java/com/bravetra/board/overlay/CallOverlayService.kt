/*
 * Runs as a foreground service that keeps one full-width text banner at the top of the screen,
 * over other apps, showing a call message built from the text passed to start. Each start command
 * posts the notification and checks the overlay permission. It creates the banner once and only
 * replaces its text on later starts. onDestroy takes the banner off the window manager.
 */
package com.bravetra.board.overlay

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.bravetra.board.BoardApp
import com.bravetra.board.R

/** Shows the call text in a window over other apps, as a foreground service, while it runs. */
class CallOverlayService : Service() {
    /**
     * The single banner view. It is null until the first start that passes the permission check,
     * and onDestroy resets it so a later start builds a new one.
     */
    private var label: TextView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, "board_poll")
            .setContentTitle(getString(R.string.overlay_notification_title))
            .setContentText(getString(R.string.overlay_notification_text))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .build()
        // startForeground runs before the permission check, so the promise made by
        // startForegroundService is kept even when the service stops itself right away.
        startForeground(NOTIF_ID, notification)
        // Without the permission there is nothing to show.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        val name = intent?.getStringExtra(EXTRA_TEXT).orEmpty()
        // A null or blank extra gives the default text; any other value is formatted into the call
        // text resource.
        val text = if (name.isBlank()) getString(R.string.overlay_default_text) else getString(R.string.overlay_call_text, name)
        // An existing banner is reused, so repeated starts change the text without adding a second
        // window.
        val view = label ?: TextView(this).apply {
            setBackgroundColor(Color.rgb(0xB4, 0x23, 0x18))
            setTextColor(Color.WHITE)
            textSize = 28f
            gravity = Gravity.CENTER
            setPadding(48, 32, 48, 32)
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP }
            getSystemService(WindowManager::class.java)?.addView(this, params)
            label = this
        }
        view.text = text
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        label?.let { getSystemService(WindowManager::class.java)?.removeView(it) }
        label = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TEXT = "text"
        private const val NOTIF_ID = 91003

        fun start(app: BoardApp, text: String) {
            ContextCompat.startForegroundService(app, Intent(app, CallOverlayService::class.java).putExtra(EXTRA_TEXT, text))
        }
    }
}
