/*
 * Renders a login form that takes a lowercase school code and a 4 to 8 digit PIN and passes them
 * to BoardViewModel.loginWithCodeAndPin. The typed text lives in local Compose state, while the
 * view model's busy, error and pendingSchool flows drive the disabled fields, the button spinner,
 * the error notice and navigation. On each tap the old error is cleared before a new login starts.
 * Navigation is not triggered by the tap itself: it follows once pendingSchool becomes non-null.
 * EnterArt draws the icon shown on the submit button.
 */
package com.bravetra.board.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravetra.board.BuildConfig
import com.bravetra.board.R
import com.bravetra.board.ui.BoardViewModel

@Composable
fun LoginScreen(vm: BoardViewModel, onReadyForClasses: () -> Unit) {
    // Both fields use remember rather than rememberSaveable, so their text is lost if the activity
    // is recreated.
    var schoolCode by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // While busy is true, both fields and the button are disabled and the button shows a spinner
    // instead of its label.
    val busy by vm.busy.collectAsState()
    val error by vm.error.collectAsState()
    val pending by vm.pendingSchool.collectAsState()

    // Dès qu'une école est en attente, on passe à la sélection de classe.
    LaunchedEffect(pending) { if (pending != null) onReadyForClasses() }

    val bgGradient = Brush.verticalGradient(
        listOf(Color(0xFF0F3D4C), Color(0xFF1F8A70), Color(0xFFF4E7C8))
    )

    // Inset padding is applied before the fixed 28/12 dp padding, so those margins sit inside the
    // area left free by the system bars and keyboard.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(bgGradient)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .padding(horizontal = 28.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 0.36 and 0.64 weights split the width that remains after the 24 dp spacer between
        // the branding column and the form column.
        Column(modifier = Modifier.weight(0.36f), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.bravetra_logo),
                contentDescription = "Global SRM",
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(22.dp)),
            )
            Spacer(Modifier.height(12.dp))
            Text("Global SRM", color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            Text("Akıllı Tahta", color = Color(0xFFF4E7C8), fontWeight = FontWeight.Bold)
            Text("v ${BuildConfig.VERSION_NAME}", color = Color.White.copy(alpha = 0.85f))
        }
        Spacer(Modifier.width(24.dp))
        // Vertical scrolling keeps the form reachable when the keyboard leaves too little height
        // for it.
        Column(
            modifier = Modifier
                .weight(0.64f)
                .verticalScroll(rememberScrollState()),
        ) {
            OutlinedTextField(
                value = schoolCode,
                onValueChange = { schoolCode = it.trim().lowercase() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Kod") },
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = pin,
                // Only digits, at most 8 of them
                onValueChange = { if (it.length <= 8 && it.all { c -> c.isDigit() }) pin = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            Spacer(Modifier.height(14.dp))
            // Submission needs a non-blank code and a PIN of 4 to 8 digits, for example "abc" with
            // "123" gives false and "abc" with "1234" gives true.
            val canSubmit = !busy && schoolCode.isNotBlank() && pin.length in 4..8
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (!canSubmit && !busy) 0.45f else 1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFFE8A317), Color(0xFFC2410C))))
                    .clickable(enabled = canSubmit) {
                        // The error is cleared before the new request, so a message from an
                        // earlier attempt is not left showing while this one runs.
                        vm.clearError()
                        vm.loginWithCodeAndPin(schoolCode, pin)
                    }
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    EnterArt()
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Giriş Yap",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }

    // A null or blank error shows nothing; dismissing calls clearError, which empties the flow,
    // and the notice goes away on the next recomposition.
    error?.let { message ->
        if (message.isNotBlank()) {
            BoardNotice("Giriş Olmadı", message, "Tamam", { vm.clearError() })
        }
    }
}

// Door outline with an arrow pointing to the right
@Composable
private fun EnterArt() {
    // Every coordinate is a fraction of the width w, which also serves for y because the canvas is
    // square; the stroke widths are raw pixels and do not scale with density.
    Canvas(Modifier.size(28.dp)) {
        val w = size.width
        val stroke = Stroke(width = 2.4f, cap = StrokeCap.Round)
        // The door spans x from 0.08w to 0.56w and y from 0.12w to 0.88w, which is about 2.2 to
        // 15.7 by 3.4 to 24.6 when w is 28.
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(0.08f * w, 0.12f * w),
            size = Size(0.48f * w, 0.76f * w),
            cornerRadius = CornerRadius(4f, 4f),
            style = stroke,
        )
        val accent = Color(0xFFF4E7C8)
        // The shaft runs from 0.38w across the door's right edge at 0.56w to the tip at 0.9w, and
        // both barbs start at 0.7w and meet it there.
        val tip = Offset(0.9f * w, 0.5f * w)
        drawLine(accent, Offset(0.38f * w, 0.5f * w), tip, strokeWidth = 2.6f, cap = StrokeCap.Round)
        drawLine(accent, Offset(0.7f * w, 0.32f * w), tip, strokeWidth = 2.6f, cap = StrokeCap.Round)
        drawLine(accent, Offset(0.7f * w, 0.68f * w), tip, strokeWidth = 2.6f, cap = StrokeCap.Round)
    }
}
