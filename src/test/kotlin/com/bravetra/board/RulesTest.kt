/*
 * Checks server and client rules one at a time: PIN and school checks, how calls are kept to their
 * class, photo URL rewriting, which release is offered, which call statuses reach the view model,
 * what clearing the session keeps, the sound fallback and the school-hours window. Requests go
 * through the app's api client to the StandIn server. UI state is read from BoardViewModel after
 * running the main looper.
 */
package com.bravetra.board

import android.os.Looper
import com.bravetra.board.data.CallApiClient
import com.bravetra.board.data.CallApiException
import com.bravetra.board.data.DayHoursCache
import com.bravetra.board.poll.BoardSound
import com.bravetra.board.ui.BoardViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on, through the app's own classes and the call-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val standIn = StandIn()

    private val api get() = standIn.app.api

    /**
     * Returns the CallApiException code, or "no failure" when the block succeeds, so an unexpected
     * success shows up in the assertion message. Other exception types still propagate.
     */
    private fun failure(block: () -> Unit): String =
        try {
            block()
            "no failure"
        } catch (e: CallApiException) {
            e.code
        }

    /** Runs the main looper (the view model's scope) until [condition] holds. */
    private fun idleUntil(condition: () -> Boolean) = waitFor {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    @Test
    fun callServiceRefusesWrongPinsAndKeepsEachBoardToItsClass() {
        assertEquals("INVALID_PIN", failure { api.listEmptyClasses("demo", "9999") })
        assertEquals("SCHOOL_NOT_FOUND", failure { api.resolveSchool("yok") })
        // Padding and case in the school code are ignored: " DEMO " lists the same classes as
        // demo.
        assertEquals(listOf("1-B", "2-C", "3-A"), api.listEmptyClasses(" DEMO ", "1234").map { it.name })

        val (device, token) = api.unlock("demo", "c2", "1234", "board-poll:x")
        val mine = standIn.parentCall("c2", "Ali Veli")
        standIn.parentCall("c3", "Deniz Ak")
        assertEquals(listOf(mine), api.activeCalls(token, device.id).map { it.id })
        api.dispatch(token, device.id, mine)
        assertTrue(api.activeCalls(token, device.id).isEmpty())

        assertEquals("UNAUTHORIZED", failure { api.activeCalls("wrong", device.id) })
        api.unlock("demo", "c2", "1234", "")
        // Unlocking c2 again retires the earlier device, so the earlier token and device id now
        // get BOARD_NOT_FOUND rather than UNAUTHORIZED.
        assertEquals("BOARD_NOT_FOUND", failure { api.activeCalls(token, device.id) })
    }

    @Test
    fun photoUrlsOnLoopbackOrRelativeMoveOntoTheApiHost() {
        val (device, token) = api.unlock("demo", "c2", "1234", "")
        val client = CallApiClient(standIn.url.replace("127.0.0.1", "localhost") + "/")
        for (photo in listOf("/media/a.png", "http://127.0.0.1:9000/b.png", "http://localhost/c.png", "http://cdn.example/d.png", "")) {
            standIn.send("POST", "/parent/calls", JSONObject().put("school_code", "demo").put("class_id", "c2").put("photo_url", photo))
        }
        val port = standIn.url.substringAfterLast(":")
        assertEquals(
            listOf("http://localhost:$port/media/a.png", "http://localhost:9000/b.png", "http://localhost/c.png", "http://cdn.example/d.png", ""),
            client.activeCalls(token, device.id).map { it.photoUrl },
        )
    }

    @Test
    fun aReleaseNeedsAStrictlyNewerCodeAndAnApkUrl() {
        // Each case asks from installed code 219. An equal code gives null, and so does a newer
        // code with an empty URL. Only 220 with an APK URL is offered.
        fun publish(code: Int, url: String) = standIn.publishRelease(code, "v$code", url, "n")
        assertNull(api.boardRelease(219))
        publish(219, "http://127.0.0.1/a.apk")
        assertNull(api.boardRelease(219))
        publish(220, "")
        assertNull(api.boardRelease(219))
        publish(220, "http://127.0.0.1/a.apk")
        assertEquals(220, api.boardRelease(219)?.versionCode)
    }

    @Test
    fun onlyRingingStatusesReachTheBoardAndTheStartUpCheckRunsOnce() {
        standIn.unlock("c2", "2-C")
        for (status in listOf("CAGRILDI", "waiting", "DESK", "red", "CLOSED", "parent_left")) {
            standIn.send("POST", "/parent/calls", JSONObject().put("school_code", "demo").put("class_id", "c2").put("status", status))
        }
        val model = BoardViewModel(standIn.app.sessionStore, api)
        idleUntil { model.ready.value }
        model.refreshCalls()
        idleUntil { model.calls.value.isNotEmpty() }
        // Of the six posted statuses, only the first four come back, in the order they were
        // posted.
        assertEquals(listOf("CAGRILDI", "waiting", "DESK", "red"), model.calls.value.map { it.status })

        // No release exists yet. After 220 is published, the second check still leaves update
        // null, which shows that only the first checkUpdate call has an effect.
        model.checkUpdate(219)
        Thread.sleep(500)
        standIn.publishRelease(220, "2.2.0", "http://127.0.0.1/a.apk")
        model.checkUpdate(219)
        Thread.sleep(500)
        // The sleeps give any background request time to finish. Idling then delivers its result
        // to the main thread before update is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(model.update.value)
    }

    @Test
    fun clearingTheSessionKeepsTheDeviceKeyAndTheNotificationAnswer() = runBlocking {
        val store = standIn.app.sessionStore
        val key = store.deviceKey()
        store.setNotificationsGranted(true)
        standIn.unlock("c2", "2-C")
        store.clear()
        val session = store.current()
        assertFalse(session.isUnlocked)
        assertEquals("", session.className)
        // usePoll reads false after clear, even though unlock stored true.
        assertFalse(session.usePoll)
        assertTrue(session.notificationsGranted)
        assertEquals(key, store.deviceKey())
    }

    @Test
    fun anUnknownStoredSoundFallsBackToTheBoardAlarm() {
        BoardSound.set(standIn.app, "gone")
        assertEquals(BoardSound.ALARM, BoardSound.current(standIn.app))
        assertTrue(BoardSound.uri(standIn.app).toString().endsWith("/${R.raw.call_alarm}"))
    }

    @Test
    fun schoolHoursWindow() {
        assertTrue("unknown hours count as open", DayHoursCache.inWindowNow())
        assertTrue(DayHoursCache.computeInWindow("00:00", "23:59", true))
        assertFalse("an inactive day is closed", DayHoursCache.computeInWindow("00:00", "23:59", false))
        // Because close is before open, setHours below makes inWindowNow false whatever the time
        // of day.
        assertFalse("close before open never matches", DayHoursCache.computeInWindow("23:59", "00:00", true))
        assertTrue("unparsable times count as open", DayHoursCache.computeInWindow("soon", "later", true))
        DayHoursCache.setHours("23:59", "00:00")
        assertFalse(DayHoursCache.inWindowNow())
    }
}
