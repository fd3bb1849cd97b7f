/*
 * Chooses the push token for this device. The FCM token is used when Play Services is present and
 * Firebase returns one within three seconds. Otherwise a "board-poll:" token built from the device
 * key is used. Every token lookup first checks availability, then goes through awaitFcmToken.
 */
package com.bravetra.board.fcm

import android.util.Log
import com.bravetra.board.BoardApp
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object GmsHelper {

    fun isPlayServicesAvailable(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BoardApp.instance) ==
            ConnectionResult.SUCCESS

    fun gmsVersion(): String {
        return try {
            val info = BoardApp.instance.packageManager
                .getPackageInfo("com.google.android.gms", 0)
            // Returns "Var" when the package exists but reports no version name, and "Yok" when
            // the lookup throws.
            info.versionName?.takeIf { it.isNotBlank() } ?: "Var"
        } catch (e: Exception) {
            "Yok"
        }
    }

    suspend fun hasFcmToken(): Boolean {
        if (!isPlayServicesAvailable()) return false
        // A timeout yields null, which counts as no token.
        val token = withTimeoutOrNull(3_000) { awaitFcmToken() }
        return !token.isNullOrBlank()
    }

    /** GMS yoksa, FCM gecikirse veya token bos gelirse board-poll token'i doner. */
    suspend fun resolvePushToken(deviceKey: String): Pair<String, Boolean> {
        if (!isPlayServicesAvailable()) {
            // The Boolean is true when polling is used; deviceKey "abc" gives ("board-poll:abc",
            // true).
            return "board-poll:$deviceKey" to true
        }
        return try {
            val fcm = withTimeoutOrNull(3_000) { awaitFcmToken() }
            if (!fcm.isNullOrBlank()) {
                fcm to false
            } else {
                "board-poll:$deviceKey" to true
            }
        } catch (e: Exception) {
            // Any exception during the token wait is logged and falls back to polling.
            Log.w("GmsHelper", "FCM unavailable, using board-poll", e)
            "board-poll:$deviceKey" to true
        }
    }

    /**
     * Returns null when Play Services is missing, on timeout, or on failure, with no polling
     * fallback.
     */
    suspend fun currentFcmToken(): String? {
        if (!isPlayServicesAvailable()) return null
        return withTimeoutOrNull(3_000) { awaitFcmToken() }
    }

    /**
     * The failure listener resumes with null instead of throwing, so Firebase errors reach callers
     * the same way as a missing token.
     */
    private suspend fun awaitFcmToken(): String? = suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resume(null) }
    }
}
