/*
 * Stores the chosen call-alert sound id in shared preferences, maps an id to a playable URI, and
 * plays a short preview. current checks the stored id against options. uri resolves an id to a
 * device default or a packaged raw resource. preview and stopPreview share previewPlayer, so only
 * one preview plays at a time.
 */
package com.bravetra.board.poll

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.bravetra.board.R

/**
 * User-selectable sound for call alerts, stored in shared preferences.
 */
object BoardSound {
    const val BRAVETRA = "bravetra"
    const val DEVICE_ALARM = "device_alarm"
    const val DEVICE_NOTIFICATION = "device_notification"
    const val ALARM = "alarm"
    private const val PREFS = "board_sound"
    private const val KEY = "id"

    data class Option(val id: String, val label: String)

    val options: List<Option> = listOf(
        Option(DEVICE_ALARM, "Cihaz Alarm Sesi"),
        Option(DEVICE_NOTIFICATION, "Cihaz Bildirim Sesi"),
        Option(BRAVETRA, "Global Srm Bildirim Sesi"),
        Option(ALARM, "Tahta Alarmı"),
    )

    fun current(context: Context): String {
        val id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, ALARM)
            ?: ALARM
        /**
         * An id that is not in options, for example an unknown value written by set, falls back to
         * ALARM.
         */
        return options.firstOrNull { it.id == id }?.id ?: ALARM
    }

    fun set(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, id).apply()
    }

    fun uri(context: Context, id: String = current(context)): Uri {
        val packageName = context.packageName
        return when (id) {
            // When the device has no default alarm or notification sound, the packaged call alarm
            // is used. ALARM and any unknown id map to the same resource.
            DEVICE_ALARM -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: Uri.parse("android.resource://$packageName/${R.raw.call_alarm}")
            DEVICE_NOTIFICATION -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: Uri.parse("android.resource://$packageName/${R.raw.call_alarm}")
            BRAVETRA -> Uri.parse("android.resource://$packageName/${R.raw.sound_bravetra}")
            else -> Uri.parse("android.resource://$packageName/${R.raw.call_alarm}")
        }
    }

    /**
     * Volatile so that writes from preview, the completion listener and the delayed main-looper
     * stop are visible across threads.
     */
    @Volatile
    private var previewPlayer: MediaPlayer? = null

    fun preview(context: Context, id: String) {
        // Stopping first means a new preview replaces one that is still playing.
        stopPreview()
        // Playback failures are swallowed and leave no error for the caller; a player that never
        // became the preview is released.
        val player = MediaPlayer()
        runCatching {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            player.setDataSource(context.applicationContext, uri(context, id))
            player.setOnCompletionListener { stopPreview() }
            player.prepare()
            player.start()
            previewPlayer = player
            // The preview is cut after four seconds, but only if it is still the current player; a
            // newer preview started in the meantime keeps playing.
            Handler(Looper.getMainLooper()).postDelayed({
                if (previewPlayer == player) stopPreview()
            }, 4_000L)
        }.onFailure { if (previewPlayer !== player) player.release() }
    }

    fun stopPreview() {
        // Errors from stop or release are swallowed, and previewPlayer is cleared either way.
        runCatching {
            previewPlayer?.stop()
            previewPlayer?.release()
        }
        previewPlayer = null
    }
}
