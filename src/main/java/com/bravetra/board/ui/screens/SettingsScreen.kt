/*
 * Builds the settings screen as a scrolling column of gradient cards over a full-screen gradient,
 * then draws its dialogs after the main Box from remembered local state. The test and update cards
 * start asynchronous BoardViewModel calls whose callbacks write back into that state, and the
 * trailing conditionals turn that state into TestSheet or UpdateCheckSheet. The exit card only
 * raises a confirm flag, and the actual stop-service-then-logout sequence runs in the BoardNotice
 * confirm handler. SoundCard keeps its own selection and stores it through BoardSound. Small
 * Canvas functions draw the icons, with every coordinate given as a fraction of the canvas width.
 */
package com.bravetra.board.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bravetra.board.BuildConfig
import com.bravetra.board.poll.BoardPollForegroundService
import com.bravetra.board.poll.BoardSound
import com.bravetra.board.ui.BoardViewModel

/**
 * Renders the settings screen for the given view model; onLoggedOut is handed on to vm.logout, and
 * onBack is bound to the round arrow button only.
 */
@Composable
fun SettingsScreen(vm: BoardViewModel, onLoggedOut: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Stays true from the moment the test card is tapped until the diagnose callback arrives;
    // together with report it decides whether TestSheet is shown.
    var testing by remember { mutableStateOf(false) }
    // Null means no finished report, so the sheet is hidden unless a test is running. An empty
    // list from diagnose still opens the sheet, with an empty result area.
    var report by remember { mutableStateOf<List<String>?>(null) }
    // Set only by the exit card and cleared by either button of the confirmation notice.
    var confirm by remember { mutableStateOf(false) }
    // Null hides the update sheet; Checking, UpToDate and Failed each keep it open with different
    // content.
    var updateCheck by remember { mutableStateOf<UpdateCheckState?>(null) }
    // A plain call rather than observed state, so the permission card reflects whatever the system
    // reported at the last recomposition of this screen.
    val overlayGranted = Settings.canDrawOverlays(context)

    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0F4C56), Color(0xFF1A7A72), Color(0xFF123E46))))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp)
    ) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Color(0xFF2DD4BF), Color(0xFF217983)))).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Geri", tint = Color.White) }
                Spacer(Modifier.size(12.dp))
                Text("Ayarlar", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(16.dp))
            // Tapping clears any old report first, so the sheet opens with a spinner rather than
            // stale lines. It then sets testing before calling diagnose, and the callback stores
            // the lines and ends the running flag.
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFF14857A), Color(0xFF2A6F9A))))
                    .clickable { report = null; testing = true; vm.diagnose { r -> report = r; testing = false } }
                    .padding(16.dp)
            ) { Text("Test", color = Color.White, fontWeight = FontWeight.Black, fontSize = 18.sp) }
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFF2A6F9A), Color(0xFF14857A))))
                    .clickable {
                        // Set before the request starts, so the sheet appears at once with a
                        // spinner and no close button.
                        updateCheck = UpdateCheckState.Checking
                        // The callback gets a Result and picks one of three outcomes. A failure
                        // shows Failed. A success with a value passes it to vm.showUpdate and
                        // assigns null, which closes this sheet. A success with a null value shows
                        // UpToDate; for example, Result.success(null) lands in the else branch.
                        vm.checkUpdateNow { info ->
                            updateCheck = when {
                                info.isFailure -> UpdateCheckState.Failed
                                info.getOrNull() != null -> { vm.showUpdate(info.getOrNull()!!); null }
                                else -> UpdateCheckState.UpToDate
                            }
                        }
                    }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(56.dp).clip(CircleShape).background(Color.White.copy(0.16f)), contentAlignment = Alignment.Center) {
                    RefreshArt()
                }
                Spacer(Modifier.size(14.dp))
                // Weight 1 lets the title column take all the row width left after the 56dp icon
                // and the 14dp spacer.
                Column(Modifier.weight(1f)) {
                    Text("Güncelleme", color = Color.White, fontWeight = FontWeight.Black, fontSize = 18.sp)
                    Text("v ${BuildConfig.VERSION_NAME}", color = Color(0xFFF4E7C8), fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(12.dp))
            SoundCard()
            // The overlay permission card is only composed while the permission is reported as
            // missing.
            if (!overlayGranted) {
                Spacer(Modifier.height(12.dp))
                ActionCard(
                    "Üstte Göster İzni",
                    Brush.horizontalGradient(listOf(Color(0xFF1D6F8A), Color(0xFF2A9A8A))),
                    { OverlayArt() }
                ) {
                    // Opens the system overlay-permission page for this app, using a package: URI
                    // built from the context package name.
                    context.startActivity(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // Logging out is not done here; the card only opens the confirmation notice below.
            ActionCard(
                "Çıkış",
                Brush.horizontalGradient(listOf(Color(0xFFB42318), Color(0xFF7F1D1D))),
                { ExitArt() }
            ) { confirm = true }
        }
    }

    // A running test or a finished report keeps the sheet up. The close handler ignores taps while
    // testing is true, and only a tap after completion clears report and hides the sheet.
    if (testing || report != null) {
        // The sheet can only be closed once the diagnosis has finished
        TestSheet(testing, report ?: emptyList()) { if (!testing) report = null }
    }
    // Inside the close lambda, it is the state captured by let, so a close request during Checking
    // is ignored and any other state resets to null.
    updateCheck?.let {
        UpdateCheckSheet(it) { if (it != UpdateCheckState.Checking) updateCheck = null }
    }
    if (confirm) {
        BoardNotice(
            title = "Çıkış",
            message = "Çıkış Yapılacak, Emin Misiniz?",
            confirmLabel = "Evet",
            onConfirm = {
                confirm = false
                context.stopService(Intent(context, BoardPollForegroundService::class.java))
                vm.logout(onLoggedOut)
            },
            content = { ExitArt() },
            circleBrush = Brush.linearGradient(listOf(Color(0xFFEF4444), Color(0xFF7F1D1D))),
            confirmBrush = Brush.horizontalGradient(listOf(Color(0xFFB42318), Color(0xFF7F1D1D))),
            cancelLabel = "Vazgeç",
            onCancel = { confirm = false }
        )
    }
}

/**
 * Seeds the highlighted option from BoardSound.current once, when the card enters composition, and
 * afterwards tracks taps locally instead of re-reading the stored value.
 */
@Composable
private fun SoundCard() {
    val context = LocalContext.current
    var selected by remember { mutableStateOf(BoardSound.current(context)) }
    // Keyed on Unit, the effect runs once per entry into composition. The object returned by
    // SoundPreviewStopper() is the disposal result, so its cleanup runs when the card leaves the
    // screen.
    DisposableEffect(Unit) {
        SoundPreviewStopper()
    }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xFF1D6F8A), Color(0xFF2A9A8A))))
            .padding(16.dp)
    ) {
        Text("Bildirim Sesi", color = Color.White, fontWeight = FontWeight.Black, fontSize = 18.sp)
        Spacer(Modifier.height(10.dp))
        // One row per BoardSound option; a row is highlighted when its id equals the locally
        // selected id.
        BoardSound.options.forEach { option ->
            val isSelected = option.id == selected
            Row(
                Modifier.fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(if (isSelected) 0.24f else 0.08f))
                    .clickable {
                        // Updates the local highlight first, then stores the choice, then plays a
                        // preview of it, so every tap (even on the already selected row) replays
                        // the sound.
                        selected = option.id
                        BoardSound.set(context, option.id)
                        BoardSound.preview(context, option.id)
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Radio-style marker: a cream circle with a dark inner dot when selected, a faint
                // empty circle otherwise.
                Box(
                    Modifier.size(22.dp).clip(CircleShape)
                        .background(if (isSelected) Color(0xFFF4E7C8) else Color.White.copy(0.2f)),
                    contentAlignment = Alignment.Center
                ) { if (isSelected) Box(Modifier.size(10.dp).clip(CircleShape).background(Color(0xFF0E3A42))) }
                Spacer(Modifier.size(12.dp))
                Text(
                    option.label, color = Color.White,
                    fontWeight = if (isSelected) FontWeight.Black else FontWeight.SemiBold,
                    fontSize = 16.sp
                )
            }
        }
    }
}

/**
 * Shared card layout; the supplied art is centred in a 56dp translucent circle, and the whole row,
 * not just the icon, receives the click.
 */
@Composable
private fun ActionCard(title: String, brush: Brush, art: @Composable () -> Unit, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(brush).clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(Color.White.copy(0.16f)), contentAlignment = Alignment.Center) { art() }
        Spacer(Modifier.size(14.dp))
        Text(title, color = Color.White, fontWeight = FontWeight.Black, fontSize = 18.sp)
    }
}

/**
 * Shows a spinner and a status text while checking is true, and the result lines plus a close
 * button once it is false.
 */
@Composable
private fun TestSheet(checking: Boolean, lines: List<String>, onClose: () -> Unit) {
    // The first two flags turn off dismissal by back press and by outside taps, and
    // onDismissRequest is empty, so the close button is the only way out once shown.
    Dialog(onDismissRequest = {}, properties = DialogProperties(false, false, false)) {
        // The full-screen box acts as a dark, partly transparent scrim behind the centred card.
        Box(Modifier.fillMaxSize().background(Color(0xC004181C)), contentAlignment = Alignment.Center) {
            Column(
                Modifier.fillMaxWidth(0.62f)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFF14686A), Color(0xFF0E3A42))))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier.size(84.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Color(0xFF2DD4BF), Color(0xFF217983)))),
                    contentAlignment = Alignment.Center
                ) {
                    if (checking) {
                        CircularProgressIndicator(Modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
                    } else {
                        CheckArt()
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    if (checking) "Test Yapılıyor" else "Test Bitti",
                    color = Color.White, fontWeight = FontWeight.Black, fontSize = 22.sp
                )
                Spacer(Modifier.height(12.dp))
                if (checking) {
                    Text("Bağlantı Ve Bildirim Bakılıyor", color = Color(0xFFE7FFF8), fontWeight = FontWeight.SemiBold)
                } else {
                    // The result area has a fixed 180dp height and scrolls, so a long report does
                    // not grow the card; each line is left-aligned at full width.
                    Column(Modifier.height(180.dp).fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
                        lines.forEach { line ->
                            Text(line, color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp))
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Kapat",
                        color = Color.White, fontWeight = FontWeight.Black, fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Brush.horizontalGradient(listOf(Color(0xFF1F8A4C), Color(0xFF217983))))
                            .clickable(onClick = onClose).padding(vertical = 12.dp)
                    )
                }
            }
        }
    }
}

/**
 * Shows a spinner with no close button while checking, a check mark on UpToDate, and a red circle
 * with an exclamation mark on Failed; the version is shown in all three states.
 */
@Composable
private fun UpdateCheckSheet(state: UpdateCheckState, onClose: () -> Unit) {
    Dialog(onDismissRequest = {}, properties = DialogProperties(false, false, false)) {
        Box(Modifier.fillMaxSize().background(Color(0xC004181C)), contentAlignment = Alignment.Center) {
            Column(
                Modifier.fillMaxWidth(0.5f)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFF14686A), Color(0xFF0E3A42))))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the Failed state switches the circle to the red gradient; Checking and
                // UpToDate share the teal one.
                val isError = state == UpdateCheckState.Failed
                Box(
                    Modifier.size(84.dp).clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                if (isError) listOf(Color(0xFFEF4444), Color(0xFF7F1D1D))
                                else listOf(Color(0xFF2DD4BF), Color(0xFF217983))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Both when blocks list all three states with no else, so any new
                    // UpdateCheckState value must be added here too.
                    when (state) {
                        UpdateCheckState.Checking -> CircularProgressIndicator(Modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
                        UpdateCheckState.UpToDate -> CheckArt()
                        UpdateCheckState.Failed -> Text("!", color = Color.White, fontWeight = FontWeight.Black, fontSize = 36.sp)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    when (state) {
                        UpdateCheckState.Checking -> "Kontrol Ediliyor"
                        UpdateCheckState.UpToDate -> "Güncelsiniz"
                        UpdateCheckState.Failed -> "Bağlantı Kurulamadı"
                    },
                    color = Color.White, fontWeight = FontWeight.Black, fontSize = 22.sp
                )
                Spacer(Modifier.height(6.dp))
                Text("v ${BuildConfig.VERSION_NAME}", color = Color(0xFF7EE7D8), fontWeight = FontWeight.Bold)
                // The close button is withheld while checking, which matches the caller's refusal
                // to clear Checking.
                if (state != UpdateCheckState.Checking) {
                    Spacer(Modifier.height(18.dp))
                    Text(
                        "Kapat",
                        color = Color.White, fontWeight = FontWeight.Black, fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Brush.horizontalGradient(listOf(Color(0xFF1F8A4C), Color(0xFF217983))))
                            .clickable(onClick = onClose)
                            .padding(vertical = 12.dp)
                    )
                }
            }
        }
    }
}

/**
 * Draws the update icon: a nearly closed white ring with a cream corner mark at its gap and a
 * small downward arrow inside. The canvas is square, so width alone scales both axes, and stroke
 * widths are raw pixels, not dp.
 */
@Composable
private fun RefreshArt() {
    Canvas(Modifier.size(32.dp)) {
        val w = size.width
        // Starting at -60 degrees and sweeping 290 degrees leaves a 70 degree gap near the top
        // right. The arc's bounding box starts at 0.18w and spans 0.64w, so it is centred: 0.18 +
        // 0.64 / 2 = 0.5.
        drawArc(Color.White, -60f, 290f, false, Offset(w * 0.18f, w * 0.18f), Size(w * 0.64f, w * 0.64f), style = Stroke(3f, cap = StrokeCap.Round))
        drawLine(Color(0xFFF4E7C8), Offset(w * 0.66f, w * 0.12f), Offset(w * 0.68f, w * 0.30f), 3f, StrokeCap.Round)
        drawLine(Color(0xFFF4E7C8), Offset(w * 0.68f, w * 0.30f), Offset(w * 0.50f, w * 0.32f), 3f, StrokeCap.Round)
        // The stem runs from 0.38w down to 0.60w, and the two diagonals that follow meet just
        // below it at 0.62w to form the arrowhead.
        drawLine(Color(0xFFF4E7C8), Offset(w * 0.50f, w * 0.38f), Offset(w * 0.50f, w * 0.60f), 3f, StrokeCap.Round)
        drawLine(Color(0xFFF4E7C8), Offset(w * 0.40f, w * 0.52f), Offset(w * 0.50f, w * 0.62f), 3f, StrokeCap.Round)
        drawLine(Color(0xFFF4E7C8), Offset(w * 0.60f, w * 0.52f), Offset(w * 0.50f, w * 0.62f), 3f, StrokeCap.Round)
    }
}

/**
 * Draws two same-size rounded rectangles; the cream one is drawn second, higher and further left,
 * so it overlaps the translucent white one behind it.
 */
@Composable
private fun OverlayArt() {
    Canvas(Modifier.size(32.dp)) {
        val w = size.width
        drawRoundRect(Color.White.copy(0.55f), Offset(w * 0.18f, w * 0.28f), Size(w * 0.64f, w * 0.46f), cornerRadius = CornerRadius(6f, 6f))
        drawRoundRect(Color(0xFFF4E7C8), Offset(w * 0.08f, w * 0.12f), Size(w * 0.64f, w * 0.46f), cornerRadius = CornerRadius(6f, 6f))
    }
}

/**
 * Draws an outlined door on the left and a cream arrow pointing right out of it. The shaft runs
 * from 0.42w to 0.86w at mid-height, and both head strokes end at the shaft's tip.
 */
@Composable
private fun ExitArt() {
    Canvas(Modifier.size(32.dp)) {
        val w = size.width
        drawRoundRect(Color.White, Offset(w * 0.18f, w * 0.16f), Size(w * 0.42f, w * 0.68f), cornerRadius = CornerRadius(4f, 4f), style = Stroke(2.4f))
        drawLine(Color(0xFFF4E7C8), Offset(w * 0.42f, w * 0.50f), Offset(w * 0.86f, w * 0.50f), 2.6f, StrokeCap.Round)
        drawLine(Color(0xFFF4E7C8), Offset(w * 0.68f, w * 0.34f), Offset(w * 0.86f, w * 0.50f), 2.6f, StrokeCap.Round)
        drawLine(Color(0xFFF4E7C8), Offset(w * 0.68f, w * 0.66f), Offset(w * 0.86f, w * 0.50f), 2.6f, StrokeCap.Round)
    }
}

/**
 * Two white strokes share the point (0.42w, 0.72w): a short one rising to the left and a longer
 * one rising to the right, forming a check mark on a 40dp canvas.
 */
@Composable
private fun CheckArt() {
    Canvas(Modifier.size(40.dp)) {
        val w = size.width
        drawLine(Color.White, Offset(w * 0.22f, w * 0.52f), Offset(w * 0.42f, w * 0.72f), 4f, StrokeCap.Round)
        drawLine(Color.White, Offset(w * 0.42f, w * 0.72f), Offset(w * 0.78f, w * 0.28f), 4f, StrokeCap.Round)
    }
}
