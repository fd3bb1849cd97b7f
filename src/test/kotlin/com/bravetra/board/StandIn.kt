package com.bravetra.board

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bravetra.board.data.ApiBaseStore
import com.bravetra.board.data.DayHoursCache
import com.bravetra.board.poll.CallAlertController
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the call-service stand-in (stubs/call_service.py) on a free port, points the app's
 * server address (ApiBaseStore) at it and starts each test from an empty session.
 */
class StandIn : ExternalResource() {
    lateinit var url: String
    private var process: Process? = null

    val app: BoardApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        val port = ServerSocket(0).use { it.localPort }
        url = "http://127.0.0.1:$port"
        File("target").mkdirs()
        process = ProcessBuilder("python3", "stubs/call_service.py", port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File("target/stand-in.log"))
            .start()
        for (i in 0 until 100) {
            if (runCatching { send("GET", "/health") }.isSuccess) break
            Thread.sleep(50)
        }
        runBlocking {
            ApiBaseStore(app, "").set(url)
            app.sessionStore.clear()
        }
        CallAlertController.alertedIds.clear()
        DayHoursCache.clear()
    }

    override fun after() {
        scenarios.forEach { it.close() }
        process?.destroy()
    }

    /** One request to the stand-in, as the parents' side or a check would send it. */
    fun send(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    fun parentCall(classId: String, name: String, photoUrl: String = "", gender: String = "E"): String =
        send(
            "POST", "/parent/calls",
            JSONObject().put("school_code", "demo").put("class_id", classId).put("student_name", name)
                .put("photo_url", photoUrl).put("gender_code", gender),
        ).getJSONObject("call").getString("id")

    /** Stops the stand-in, as a server that went down. */
    fun stop() {
        process?.destroy()
        process?.waitFor()
    }

    /** Starts the app as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Another board takes [classId] on the stand-in; returns that board's device id. */
    fun otherBoardTakes(classId: String): String = send(
        "POST", "/api/minikadimlar/board/unlock",
        JSONObject().put("school_code", "demo").put("class_id", classId).put("pin", "1234").put("fcm_token", ""),
    ).getJSONObject("device").getString("id")

    /** The server publishes a release. */
    fun publishRelease(code: Int, name: String, apkUrl: String, notes: String = "") = send(
        "POST", "/parent/release",
        JSONObject().put("version_code", code).put("version_name", name).put("apk_url", apkUrl).put("notes", notes),
    )

    fun devices() = send("GET", "/parent/devices").getJSONArray("devices")

    /** Unlocks [classId] on the stand-in and stores the session, as the class screen does. */
    fun unlock(classId: String, className: String, usePoll: Boolean = true) = runBlocking {
        val (device, token) = app.api.unlock("demo", classId, "1234", "board-poll:test")
        app.sessionStore.saveUnlock(token, device.id, device.schoolId, "demo", "Deneme İlkokulu", classId, className, "board-poll:test", usePoll)
    }
}

/**
 * The screens' effects run on the main thread, as in the app; the rule's default (unconfined)
 * dispatcher would run a collector on whichever thread emits (the poll and push services' threads).
 */
@OptIn(ExperimentalTestApi::class)
fun boardComposeRule() = createEmptyComposeRule(Dispatchers.Main)

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

/** A screenshot of the activity's window, as the screen shows it (needs GraphicsMode NATIVE). */
fun screenshot(scenario: ActivityScenario<MainActivity>): Bitmap {
    var screen: Bitmap? = null
    scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, { screen = bitmap }, Handler(Looper.getMainLooper()))
    }
    shadowOf(Looper.getMainLooper()).idle()
    return checkNotNull(screen)
}
