/*
 * Starts or stops the poll foreground service to match the session, and prompts the user to exempt
 * the app from battery optimization.
 */
package com.bravetra.board.poll

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.bravetra.board.data.BoardSession

object BoardPollStarter {
    fun ensureRunning(context: Context, session: BoardSession) {
        val intent = Intent(context, BoardPollForegroundService::class.java)
        // The service runs only for an unlocked session with polling on; any other session stops
        // it. Calling this after each session change keeps the two in step.
        if (session.isUnlocked && session.usePoll) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.stopService(intent)
        }
    }

    fun requestBatteryUnrestricted(context: Context) {
        val pm = context.getSystemService(PowerManager::class.java) ?: return
        // Nothing is shown if the app is already exempt. A failed launch of the settings screen is
        // swallowed.
        if (pm.isIgnoringBatteryOptimizations(context.packageName)) return
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
