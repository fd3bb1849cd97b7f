package com.bravetra.board

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope

import com.bravetra.board.poll.BoardPollStarter
import com.bravetra.board.ui.BoardNavHost
import com.bravetra.board.ui.BoardViewModel
import com.bravetra.board.ui.theme.BoardTheme

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // The same instance that BoardNavHost takes from this activity's ViewModel store.
    private val model: BoardViewModel by viewModels {
        BoardViewModel.factory(BoardApp.instance.sessionStore, BoardApp.instance.api)
    }

    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { model.markNotificationsGranted(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screens sit on the theme's background, so text without a colour of its own takes onBackground.
        setContent { BoardTheme { Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { BoardNavHost() } } }

        if (savedInstanceState == null) {
            val granted = Build.VERSION.SDK_INT < 33 ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (granted) model.markNotificationsGranted(true) else askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // The poll service follows the session: running while unlocked in poll mode, else stopped.
        var batteryAsked = false
        lifecycleScope.launch {
            BoardApp.instance.sessionStore.sessionFlow.collect { session ->
                BoardPollStarter.ensureRunning(this@MainActivity, session)
                if (session.isUnlocked && session.usePoll && !batteryAsked) {
                    batteryAsked = true
                    BoardPollStarter.requestBatteryUnrestricted(this@MainActivity)
                }
            }
        }
    }
}
