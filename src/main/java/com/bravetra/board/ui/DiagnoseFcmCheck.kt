/*
 * Reports whether an FCM token exists and treats any thrown exception as false.
 */
package com.bravetra.board.ui

import com.bravetra.board.fcm.GmsHelper

class DiagnoseFcmCheck internal constructor() {
    suspend fun run(): Boolean = runCatching { GmsHelper.hasFcmToken() }.getOrDefault(false)
}
