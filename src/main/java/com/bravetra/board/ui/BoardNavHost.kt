package com.bravetra.board.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.bravetra.board.BoardApp
import com.bravetra.board.BuildConfig
import com.bravetra.board.R
import com.bravetra.board.ui.screens.BoardUpdateDialog
import com.bravetra.board.ui.screens.CallListScreen
import com.bravetra.board.ui.screens.ClassPickScreen
import com.bravetra.board.ui.screens.LoginScreen
import com.bravetra.board.ui.screens.SettingsScreen

@Composable
fun BoardNavHost(
    model: BoardViewModel = viewModel(factory = BoardViewModel.factory(BoardApp.instance.sessionStore, BoardApp.instance.api)),
) {
    val session by model.session.collectAsState()
    val ready by model.ready.collectAsState()
    val update by model.update.collectAsState()
    val nav = rememberNavController()

    // Авто-проверка обновлений при запуске. Не двигаем пользователя —
    // если есть доступное обновление, поверх NavHost всплывёт BoardUpdateDialog.
    LaunchedEffect(ready) {
        if (ready) model.checkUpdate(BuildConfig.VERSION_CODE)
    }

    // После логина переезжаем на "calls" — но только если на этот момент
    // мы всё ещё на "login"/"classes" или только что стартовали (route == null).
    // Иначе не стираем back-stack и не перебрасываем пользователя туда-сюда.
    // Read in composition, not when the effect runs: a state that has changed since may not have a
    // NavHost (with its graph) composed yet.
    val unlockedWhenReady = ready && session.isUnlocked
    LaunchedEffect(unlockedWhenReady) {
        if (unlockedWhenReady) {
            val current = nav.currentBackStackEntry?.destination?.route
            // A null route means the graph has no entry yet; any other route (such as "settings")
            // is left alone.
            if (current == Routes.Login || current == Routes.Classes || current == null) {
                // Popping up to and including "login" also drops "classes", so Back from the call
                // list leaves the app instead of reopening login.
                nav.navigate(Routes.Calls) { popUpTo(Routes.Login) { inclusive = true } }
            }
        }
    }

    // SessionKickBus: сессия больше не активна. Сбрасываем локальную сессию,
    // очищаем back-stack и отправляем на login.
    LaunchedEffect(ready) {
        if (ready) {
            // collect suspends for as long as this effect lives, and it restarts only when ready
            // changes; kicks emitted before ready are not handled here.
            SessionKickBus.events.collect {
                model.forceLocalLogout()
                // popUpTo(0) with inclusive pops every entry, so Back cannot return to a screen
                // from the ended session.
                nav.navigate(Routes.Login) { popUpTo(0) { inclusive = true } }
            }
        }
    }

    // До готовности показываем брендовый сплэш: градиент + крупный логотип.
    // После готовности переезжаем на нужный экран (login или calls).
    if (!ready) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF0F3D4C), Color(0xFF1F8A70)))),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(id = R.drawable.bravetra_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(22.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        // Returning early keeps NavHost out of composition until ready, so the start destination
        // is chosen from the final session state.
        return
    }

    val startDest = if (session.isUnlocked) Routes.Calls else Routes.Login
    // BoardUpdateDialog рендерится внутри Box, стоящего вокруг NavHost, —
    // наложением, без early-return, так что состояние NavHost не трогается.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NavHost(navController = nav, startDestination = startDest) {
            composable(Routes.Login) { LoginScreen(model, onReadyForClasses = { nav.navigate(Routes.Classes) }) }
            composable(Routes.Classes) {
                ClassPickScreen(
                    model,
                    onUnlocked = { nav.navigate(Routes.Calls) { popUpTo(Routes.Login) { inclusive = true }; launchSingleTop = true } },
                    onBackLogin = { nav.popBackStack(Routes.Login, inclusive = false) },
                )
            }
            composable(Routes.Calls) {
                CallListScreen(model, onOpenSettings = { nav.navigate(Routes.Settings) })
            }
            composable(Routes.Settings) {
                SettingsScreen(
                    model,
                    onLoggedOut = { nav.navigate(Routes.Login) { popUpTo(0) { inclusive = true } } },
                    onBack = { nav.popBackStack() },
                )
            }
        }
        // This is drawn after NavHost in the same Box, so it sits above whichever screen is shown.
        update?.let {
            BoardUpdateDialog(it, onLater = { model._update.value = null })
        }
    }
}
