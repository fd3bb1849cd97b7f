/*
 * Holds one board's session state as an immutable value whose fields all default to empty strings
 * or false.
 */
package com.bravetra.board.data

data class BoardSession(
    val accessToken: String = "",
    val deviceId: String = "",
    val schoolId: String = "",
    val schoolCode: String = "",
    val schoolName: String = "",
    val classId: String = "",
    val className: String = "",
    val fcmToken: String = "",
    val usePoll: Boolean = false,
    val notificationsGranted: Boolean = false,
) {
    /**
     * All three of token, device and class must be non-blank, so whitespace-only values or a
     * session with only school fields set stays locked.
     */
    val isUnlocked: Boolean get() = accessToken.isNotBlank() && deviceId.isNotBlank() && classId.isNotBlank()
}
