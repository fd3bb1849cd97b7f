package com.bravetra.board

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bravetra.board.data.ParentCall
import com.bravetra.board.ui.CallRefreshBus
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallListTest {
    private val standIn = StandIn()
    private val compose = boardComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun activeIds() = runBlocking {
        val s = standIn.app.sessionStore.current()
        standIn.app.api.activeCalls(s.accessToken, s.deviceId).map { it.id }
    }

    @Test
    fun callsShowWithPhotoOrAvatarAndATapSendsTheChildOut() {
        // The photo comes from a web server of its own, named as a loopback address.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val photos = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/face.png") { ex -> ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } }
            start()
        }
        try {
            standIn.unlock("c2", "2-C")
            val ali = standIn.parentCall("c2", "Ali Veli")
            standIn.parentCall("c2", "Ayşe Kaya", photoUrl = "http://localhost:${photos.address.port}/face.png", gender = "K")
            standIn.launch()
            compose.waitForText("Ali Veli")
            compose.waitForText("Ayşe Kaya")
            compose.onNodeWithContentDescription("Erkek").assertExists()
            compose.waitUntil(10_000) {
                compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Fotoğraf")).fetchSemanticsNodes().isNotEmpty()
            }

            compose.onNodeWithText("Ali Veli").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Ali Veli") == 0 }
            assertEquals(false, ali in activeIds())

            standIn.parentCall("c2", "Can Demir")
            CallRefreshBus.requestRefresh()
            compose.waitForText("Can Demir")
        } finally {
            photos.stop(0)
        }
    }

    @Test
    fun switchingToADutyGroupShowsThatGroupsCalls() {
        standIn.unlock("c2", "2-C")
        standIn.parentCall("c3", "Deniz Ak")
        standIn.launch()
        compose.waitForText("Bahçe Nöbeti")
        compose.waitForText("Bekleyen Çağrı Yok")
        compose.onNodeWithText("Bahçe Nöbeti").performClick()
        compose.waitForText("Deniz Ak")
        compose.onNodeWithText("2-C").performClick()
        compose.waitForText("Bekleyen Çağrı Yok")
    }

    @Test
    fun theListFollowsTheTwentySecondLoopAndThePollServicesLists() {
        standIn.unlock("c2", "2-C")
        standIn.parentCall("c2", "Ada Su")
        standIn.launch()
        // The refresh on entry has landed, so only the loop can bring the next call (and none is left in flight).
        compose.waitForText("Ada Su")
        standIn.parentCall("c2", "Ece Naz")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        compose.waitForText("Ece Naz")

        CallRefreshBus.publish(listOf(ParentCall("k1", "st1", "c2", "CAGRILDI", "Mert Can", "2-C")))
        compose.waitForText("Mert Can")
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Ece Naz") == 0 }
    }
}
