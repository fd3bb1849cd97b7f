/*
 * Keeps a board's unlock session in a Preferences DataStore and publishes it as a Flow of
 * BoardSession snapshots. saveUnlock writes all session fields in a single edit, setFcmToken and
 * setNotificationsGranted change one value each, and clear removes the session fields. The device
 * key is handled apart from the session: deviceKey creates it on first use and clear leaves it in
 * place, so it outlives a re-unlock. current reads one snapshot from the same flow that observers
 * collect.
 */
package com.bravetra.board.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// 보드 세션 DataStore, 파일명 "board_session"
internal val Context.dataStore by preferencesDataStore(name = "board_session")

/**
 * 보드의 인증/세트업 상태를 Preferences DataStore에 저장한다.
 */
class BoardSessionStore(private val context: Context) {

    /** 세션 스냅샷 Flow. 저장된 값이 없으면 문자열은 빈 문자열, 플래그는 false. */
    val sessionFlow: Flow<BoardSession> = context.dataStore.data.map { prefs ->
        BoardSession(
            accessToken = prefs[Keys.accessToken].orEmpty(),
            deviceId = prefs[Keys.deviceId].orEmpty(),
            schoolId = prefs[Keys.schoolId].orEmpty(),
            schoolCode = prefs[Keys.schoolCode].orEmpty(),
            schoolName = prefs[Keys.schoolName].orEmpty(),
            classId = prefs[Keys.classId].orEmpty(),
            className = prefs[Keys.className].orEmpty(),
            fcmToken = prefs[Keys.fcmToken].orEmpty(),
            usePoll = prefs[Keys.usePoll] ?: false,
            notificationsGranted = prefs[Keys.notificationsGranted] ?: false,
        )
    }

    /** 단말 고유 디바이스 키. 없거나 비어 있으면 새로 생성해 저장한다. */
    suspend fun deviceKey(): String {
        // Takes one snapshot of the stored preferences instead of observing them, and a null or
        // blank value falls through to generating a new key.
        val existing = context.dataStore.data.first()[Keys.deviceKey]
        if (!existing.isNullOrBlank()) return existing
        // The new key is a random UUID string, and it is stored so that later calls return this
        // same value.
        val fresh = UUID.randomUUID().toString()
        context.dataStore.edit { it[Keys.deviceKey] = fresh }
        return fresh
    }

    // Returns the first emission of sessionFlow, so a field that is absent comes back as its
    // default; for example, after clear the accessToken is "".
    suspend fun current(): BoardSession = sessionFlow.first()

    /**
     * 언락 응답(액세스토큰, 디바이스ID, 학교/반, FCM토큰, 폴링 여부)을 한 번에 저장한다.
     */
    suspend fun saveUnlock(
        accessToken: String,
        deviceId: String,
        schoolId: String,
        schoolCode: String,
        schoolName: String,
        classId: String,
        className: String,
        fcmToken: String,
        usePoll: Boolean,
    ) {
        // All nine values are written in one edit transaction, so collectors of sessionFlow see
        // either the old set or the new set and never a mix. notificationsGranted is not written
        // here and keeps whatever value it had.
        context.dataStore.edit { prefs ->
            prefs[Keys.accessToken] = accessToken
            prefs[Keys.deviceId] = deviceId
            prefs[Keys.schoolId] = schoolId
            prefs[Keys.schoolCode] = schoolCode
            prefs[Keys.schoolName] = schoolName
            prefs[Keys.classId] = classId
            prefs[Keys.className] = className
            prefs[Keys.fcmToken] = fcmToken
            prefs[Keys.usePoll] = usePoll
        }
    }

    /** FCM 토큰만 갱신한다. */
    suspend fun setFcmToken(token: String) {
        // Only the token changes, so this can run after saveUnlock without disturbing the other
        // unlock fields.
        context.dataStore.edit { it[Keys.fcmToken] = token }
    }

    /** 알림 권한 허용 여부를 기록한다. */
    suspend fun setNotificationsGranted(granted: Boolean) {
        context.dataStore.edit { it[Keys.notificationsGranted] = granted }
    }

    /** 보드 세션 상태를 비운다. 디바이스 키와 알림 권한 값은 남긴다. */
    suspend fun clear() {
        // The keys are removed rather than set to empty values, so sessionFlow falls back to its
        // defaults for them.
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.accessToken)
            prefs.remove(Keys.deviceId)
            prefs.remove(Keys.schoolId)
            prefs.remove(Keys.schoolCode)
            prefs.remove(Keys.schoolName)
            prefs.remove(Keys.classId)
            prefs.remove(Keys.className)
            prefs.remove(Keys.fcmToken)
            prefs.remove(Keys.usePoll)
        }
    }

    // These names are the stored identifiers in the board_session file, and renaming one would
    // leave its earlier value unreachable. deviceKey is read only by deviceKey() and is not part
    // of sessionFlow.
    private object Keys {
        val accessToken = stringPreferencesKey("access_token")
        val deviceId = stringPreferencesKey("device_id")
        val schoolId = stringPreferencesKey("school_id")
        val schoolCode = stringPreferencesKey("school_code")
        val schoolName = stringPreferencesKey("school_name")
        val classId = stringPreferencesKey("class_id")
        val className = stringPreferencesKey("class_name")
        val fcmToken = stringPreferencesKey("fcm_token")
        val usePoll = booleanPreferencesKey("use_poll")
        val notificationsGranted = booleanPreferencesKey("notifications_granted")
        val deviceKey = stringPreferencesKey("device_key")
    }
}
