package com.bravetra.board

import android.app.Service
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bravetra.board.data.ApiBaseStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the app as Android would, here under Robolectric, against the server
 * address given as -Dboard.api; the host's part only (no clicks, no checks). Lets the app run
 * -Dboard.seconds (5) seconds, creating each service it starts, then writes target/board-screen.png.
 * Not part of the test run: it runs when named, `mvn test -Dtest=RunApp -Dboard.api=...`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
class RunApp {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<BoardApp>()
        val api = checkNotNull(System.getProperty("board.api")) { "give the server address: -Dboard.api=http://127.0.0.1:PORT" }
        runBlocking { ApiBaseStore(app, "").set(api) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("board.seconds") ?: "5").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                Robolectric.buildService(type, intent).create().startCommand(0, 1)
            }
            Thread.sleep(50)
        }
        File("target/board-screen.png").outputStream().use { screenshot(scenario).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: " + File("target/board-screen.png").absolutePath)
    }
}
