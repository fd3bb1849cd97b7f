package com.bravetra.board

import android.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val standIn = StandIn()
    private val compose = boardComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun logIn(code: String, pin: String) {
        compose.onNodeWithText("Kod").performTextReplacement(code)
        compose.onNodeWithText("PIN").performTextReplacement(pin)
        compose.onNodeWithText("Giriş Yap").performClick()
    }

    private fun expectNotice(message: String) {
        compose.waitForText(message)
        compose.onNodeWithText("Tamam").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(message) == 0 }
    }

    @Test
    fun codeAndPinListTheClassesAndAClassUnlocksTheBoard() {
        val scenario = standIn.launch()
        compose.waitForText("Giriş Yap")
        logIn("DEMO", "1234")
        compose.waitForText("Sınıf Seç")
        compose.waitForText("3-A")
        compose.onNodeWithText("1-B").assertExists()
        compose.onNodeWithText("2-C").performClick()
        compose.waitForText("Çağrılar")

        val session = runBlocking { standIn.app.sessionStore.current() }
        assertTrue(session.isUnlocked)
        assertTrue(session.usePoll)
        assertTrue(session.fcmToken.startsWith("board-poll:"))
        val device = standIn.devices().getJSONObject(0)
        assertEquals(session.deviceId, device.getString("id"))
        assertEquals("c2", device.getString("class_id"))

        // Back from the call list leaves the app rather than reopening login.
        var finishing = false
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
        // A second start opens straight on the call list.
        standIn.launch()
        compose.waitForText("Çağrılar")
    }

    @Test
    fun pinTakesFourToEightDigitsOnly() {
        standIn.launch()
        compose.waitForText("Giriş Yap")
        compose.onNodeWithText("Kod").performTextInput("demo")
        compose.onNodeWithText("PIN").performTextInput("123")
        compose.onNodeWithText("Giriş Yap").assertIsNotEnabled()
        compose.onNodeWithText("PIN").performTextInput("4")
        compose.onNodeWithText("Giriş Yap").assertIsEnabled()
        // A letter or a ninth digit is dropped whole: the PIN stays 1234, still enough.
        compose.onNodeWithText("PIN").performTextInput("x")
        compose.onNodeWithText("PIN").performTextInput("56789")
        compose.onNodeWithText("Giriş Yap").assertIsEnabled().performClick()
        compose.waitForText("Sınıf Seç")
    }

    @Test
    fun errorsAreShownInTurkish() {
        standIn.launch()
        compose.waitForText("Giriş Yap")
        logIn("yok", "1234")
        expectNotice("Okul Kodu Bulunamadı")
        logIn("demo", "9999")
        expectNotice("Pin Hatalı")
        standIn.stop()
        logIn("demo", "1234")
        expectNotice("Sunucuya Ulaşılamadı")
    }

    @Test
    fun occupiedClassAsksFirstAndTakingItDropsTheOtherBoard() {
        val other = standIn.otherBoardTakes("c1")
        standIn.launch()
        compose.waitForText("Giriş Yap")
        logIn("demo", "1234")
        compose.waitForText("Dolu")
        compose.onNodeWithText("1-B").performClick()
        compose.waitForText("Sınıf Dolu")
        compose.onNodeWithText("Vazgeç").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Sınıf Dolu") == 0 }
        compose.onNodeWithText("1-B").performClick()
        compose.waitForText("Sınıf Dolu")
        compose.onNodeWithText("Evet").performClick()
        compose.waitForText("Çağrılar")
        val ids = (0 until standIn.devices().length()).map { standIn.devices().getJSONObject(it).getString("id") }
        assertFalse(other in ids)
        assertEquals(1, ids.size)
    }

    @Test
    fun yenileReloadsAndCikReturnsToLogin() {
        standIn.launch()
        compose.waitForText("Giriş Yap")
        logIn("demo", "1234")
        compose.waitForText("3-A")
        compose.onNodeWithText("Yenile").performClick()
        // Both buttons are off until the reload is done.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Çık").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("3-A").assertExists()
        compose.onNodeWithText("Çık").performClick()
        compose.waitForText("Giriş Yap")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theClassScreenTitleIsLightOnTheDarkBackground() {
        val scenario = standIn.launch()
        compose.waitForText("Giriş Yap")
        logIn("demo", "1234")
        compose.waitForText("3-A")
        val title = compose.onNodeWithText("Sınıf Seç").fetchSemanticsNode().boundsInWindow
        val shot = screenshot(scenario)
        // The brightest pixel of the title's letters: white text, not black on the dark teal.
        val brightest = (title.left.toInt() until title.right.toInt()).maxOf { x ->
            (title.top.toInt() until title.bottom.toInt()).maxOf { y -> Color.luminance(shot.getPixel(x, y)) }
        }
        assertTrue("title luminance $brightest", brightest > 0.7f)
    }
}
