/*
 * Walks the settings screen of an unlocked board through its dialogs: the diagnosis list, the
 * update check with and without a newer release, the notification sound choice, the overlay
 * permission card and logout. Texts are found by substring through the StandIn helpers. Stopping
 * StandIn partway through a test shows how each check reports a server that is down. Intents the
 * app starts are read back from the Robolectric application shadow.
 */
package com.bravetra.board

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bravetra.board.poll.BoardPollForegroundService
import com.bravetra.board.poll.BoardSound
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val standIn = StandIn()
    private val compose = boardComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Needs an unlocked session. Settings opens from the call list, found by its content
     * description.
     */
    private fun openSettings() {
        standIn.unlock("c2", "2-C")
        standIn.launch()
        compose.waitForText("Çağrılar")
        compose.onNodeWithContentDescription("Ayarlar").performClick()
        compose.waitForText("Bildirim Sesi")
    }

    private fun close() {
        compose.onNodeWithText("Kapat").performClick()
        // Closing is not immediate, so the dialog counts as shut only once no node shows Kapat.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Kapat") == 0 }
    }

    private fun nextActivity(action: String): Intent =
        generateSequence { shadowOf(standIn.app).nextStartedActivity }.first { it.action == action }

    @Test
    fun diagnosisListsTheBoardAndTheServer() {
        openSettings()
        compose.onNodeWithText("Test").performClick()
        compose.waitForText("Api: Bağlı")
        for (line in listOf("Okul: Deneme İlkokulu", "Sınıf: 2-C", "Sürüm: v 2.1.9", "Gms: Yok", "Fcm: Yok", "Poll: Açık, 10 Sn")) {
            compose.onNodeWithText(line).assertExists()
        }
        close()
        standIn.stop()
        // Each press of Test asks the server again, so with the server stopped the same list
        // reports Api: Yok.
        compose.onNodeWithText("Test").performClick()
        compose.waitForText("Api: Yok")
    }

    @Test
    fun updateCheckSaysUpToDateThenShowsANewReleaseThatCanBePutOff() {
        openSettings()
        compose.onNodeWithText("Güncelleme").performClick()
        compose.waitForText("Güncelsiniz")
        close()

        standIn.publishRelease(220, "2.2.0", "http://127.0.0.1/board-2.2.0.apk", "Yeni çağrı sesi")
        compose.onNodeWithText("Güncelleme").performClick()
        compose.waitForText("Yeni Sürüm v 2.2.0")
        compose.onNodeWithText("Yeni çağrı sesi").assertExists()
        compose.onNodeWithText("Güncelle").performClick()
        // Güncelle starts an ACTION_VIEW intent whose data is the published APK URL.
        assertEquals("http://127.0.0.1/board-2.2.0.apk", nextActivity(Intent.ACTION_VIEW).dataString)
        compose.onNodeWithText("Sonra").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Yeni Sürüm") == 0 }

        standIn.stop()
        compose.onNodeWithText("Güncelleme").performClick()
        // With the server stopped, the check shows a connection message instead of an earlier
        // result.
        compose.waitForText("Bağlantı Kurulamadı")
    }

    @Test
    fun aPollBringingANewerReleaseShowsTheDialog() {
        standIn.unlock("c2", "2-C")
        standIn.launch()
        compose.waitForText("Çağrılar")
        standIn.publishRelease(221, "2.2.1", "http://127.0.0.1/b.apk")
        // The call list's refresh reads board_release_code, as each poll does.
        runBlocking {
            val s = standIn.app.sessionStore.current()
            // The result is discarded. The dialog has to appear from this request's effect on the
            // app alone, with no click.
            standIn.app.api.activeCalls(s.accessToken, s.deviceId)
        }
        compose.waitForText("Yeni Sürüm v 2.2.1")
    }

    @Test
    fun theChosenSoundIsStoredAndTheOverlayCardShowsOnlyWithoutPermission() {
        // Set before opening, so the overlay card is there to click.
        ShadowSettings.setCanDrawOverlays(false)
        openSettings()
        compose.onNodeWithText("Global Srm Bildirim Sesi").performScrollTo().performClick()
        // The choice is stored as soon as it is clicked, with no separate save step.
        assertEquals(BoardSound.BRAVETRA, BoardSound.current(standIn.app))
        assertTrue(BoardSound.uri(standIn.app).toString().endsWith("/${R.raw.sound_bravetra}"))

        compose.onNodeWithText("Üstte Göster İzni").performScrollTo().performClick()
        val page = nextActivity(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        assertEquals("package:com.bravetra.board", page.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        compose.onNodeWithContentDescription("Geri").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Ayarlar").performClick()
        compose.waitForText("Bildirim Sesi")
        // Once permission is granted, reopening settings no longer shows the card.
        assertEquals(0, compose.onAllNodesWithTextCount("Üstte Göster İzni"))
    }

    @Test
    fun logoutAsksThenSignsOutOnTheServerAndReturnsToLogin() {
        openSettings()
        compose.onNodeWithText("Çıkış").performScrollTo().performClick()
        compose.waitForText("Emin Misiniz")
        compose.onNodeWithText("Vazgeç").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Emin Misiniz") == 0 }
        // Vazgeç leaves the server's device list untouched.
        assertEquals(1, standIn.devices().length())

        compose.onNodeWithText("Çıkış").performScrollTo().performClick()
        compose.waitForText("Emin Misiniz")
        compose.onNodeWithText("Evet").performClick()
        compose.waitForText("Giriş Yap")
        assertEquals(0, standIn.devices().length())
        assertFalse(runBlocking { standIn.app.sessionStore.current() }.isUnlocked)
        // Logout also stops the poll foreground service. The sequence drains every stopped service
        // to find it.
        assertTrue(generateSequence { shadowOf(standIn.app).nextStoppedService }
            .any { it.component?.className == BoardPollForegroundService::class.java.name })
    }
}
