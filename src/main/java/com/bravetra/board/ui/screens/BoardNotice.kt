/*
 * Shows a modal notice over the whole screen: a dimmed scrim holding a centered card with an icon
 * circle, a title, a centered message and one or two gradient buttons. BoardNotice builds the
 * layout and hands each button to NoticeButton, which runs the caller's callback on tap. The
 * dialog never closes by itself, so the caller hides it by no longer composing it from those
 * callbacks. BoardWarnArt is the default icon, drawn on a Canvas.
 */
package com.bravetra.board.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Card background, fading from the lighter color at the top to the darker one at the bottom.
 */
private val CardBrush = Brush.verticalGradient(listOf(Color(0xFF14686A), Color(0xFF0E3A42)))
/**
 * Default fill for the icon circle, a diagonal gradient from top-left to bottom-right.
 */
private val TealBrush = Brush.linearGradient(listOf(Color(0xFF2DD4BF), Color(0xFF217983)))
/**
 * Fill for the optional cancel button.
 */
private val CancelBrush = Brush.horizontalGradient(listOf(Color(0xFF64748B), Color(0xFF334155)))
/**
 * Default fill for the confirm button.
 */
private val OkBrush = Brush.horizontalGradient(listOf(Color(0xFF1F8A4C), Color(0xFF217983)))

/** Full-screen notice dialog that can only be closed through its buttons. */
@Composable
fun BoardNotice(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit = { BoardWarnArt() },
    circleBrush: Brush = TealBrush,
    confirmBrush: Brush = OkBrush,
    cancelLabel: String? = null,
    onCancel: (() -> Unit)? = null,
) {
    // onDismissRequest is empty and both dismiss flags are off, so only the button callbacks can
    // end the notice. Turning off the platform default width lets the scrim below fill the screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        BackHandler(enabled = false) { onCancel?.invoke() }
        // The scrim swallows taps so nothing behind the card reacts.
        Box(
            Modifier.fillMaxSize().background(Color(0xE604181C)).clickable(
                interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {},
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The card takes 56% of the dialog width, about 448dp on an 800dp-wide screen. Clip
            // comes before background so the gradient follows the 28dp corners.
            Column(
                Modifier.fillMaxWidth(0.56f).clip(RoundedCornerShape(28.dp))
                    .background(CardBrush).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Caller content is centered in an 84dp circle; the default 40dp warning art
                // leaves a 22dp ring on each side.
                Box(
                    Modifier.size(84.dp).clip(CircleShape).background(circleBrush),
                    contentAlignment = Alignment.Center,
                ) {
                    content()
                }
                Spacer(Modifier.height(14.dp))
                Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(8.dp))
                Text(
                    message,
                    color = Color(0xFFE7FFF8),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The cancel button appears only when both its label and callback are given;
                    // otherwise the confirm button's weight fills the whole row. With both, they
                    // split the width left after the 12dp gap equally.
                    if (cancelLabel != null && onCancel != null) {
                        NoticeButton(
                            text = cancelLabel,
                            brush = CancelBrush,
                            onClick = onCancel,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    NoticeButton(
                        text = confirmLabel,
                        brush = confirmBrush,
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Draws a button as styled text. The caller's modifier, such as the row weight, comes first. Clip
 * then shapes both the gradient and the click ripple, and padding comes last so the whole padded
 * area responds to taps.
 */
@Composable
private fun NoticeButton(
    text: String,
    brush: Brush,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(brush)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp, horizontal = 0.dp),
        color = Color.White,
        fontWeight = FontWeight.Black,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
}

/** Warning triangle with an exclamation mark, shown in the notice circle. */
@Composable
fun BoardWarnArt() {
    // Every coordinate is a fraction of the width, which equals the height on this square canvas.
    // At w = 40px the triangle's base lies at y = 34.4, the bar spans y 13.6 to 23.2, and the dot
    // of radius 1.8 sits at y 28.8.
    Canvas(Modifier.size(40.dp)) {
        val w = size.width
        val tri = Path().apply {
            moveTo(w * 0.5f, w * 0.08f)
            lineTo(w * 0.92f, w * 0.86f)
            lineTo(w * 0.08f, w * 0.86f)
            close()
        }
        // The faint 20% white fill is drawn first, then the outline is stroked over it.
        drawPath(tri, Color.White.copy(alpha = 0.2f))
        drawPath(tri, Color.White, style = Stroke(width = 2.6f, cap = StrokeCap.Round))
        drawLine(Color.White, Offset(w * 0.5f, w * 0.34f), Offset(w * 0.5f, w * 0.58f),
            strokeWidth = 2.8f, cap = StrokeCap.Round)
        drawCircle(Color.White, radius = w * 0.045f, center = Offset(w * 0.5f, w * 0.72f))
    }
}
