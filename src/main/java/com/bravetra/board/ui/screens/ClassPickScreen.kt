/*
 * Shows the classes of the pending school as a grid and unlocks the one the user taps, then hands
 * off through onUnlocked. Five view-model flows feed the screen, and each emission recomposes it.
 * Tapping a free class calls vm.unlockClass right away. Tapping an occupied class only stores it
 * in the local take state. That raises a confirm notice whose Evet clears take and then unlocks
 * the class, while Vazgeç only clears it. The back arrow and the Çık button share one leave
 * action, and errors appear in a separate notice until clearError is called.
 */
package com.bravetra.board.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bravetra.board.data.BoardClass
import com.bravetra.board.ui.BoardViewModel

/** Sınıf seçim ekranı; sınıfın kilidi açılınca onUnlocked çağrılır. */
@Composable
fun ClassPickScreen(vm: BoardViewModel, onUnlocked: () -> Unit, onBackLogin: () -> Unit) {
    // Each collectAsState read subscribes this composable, so any emission on these flows
    // recomposes the whole screen.
    val school by vm.pendingSchool.collectAsState()
    val classes by vm.classes.collectAsState()
    val busy by vm.busy.collectAsState()
    val error by vm.error.collectAsState()
    val session by vm.session.collectAsState()

    // Dolu sınıfı kullanmadan önce onay: "Başka Tahtada. Seçilirse O Tahta Düşer, Emin Misiniz?"
    var take by remember { mutableStateOf<BoardClass?>(null) }
    // The lambda is remembered and keyed on vm and onBackLogin, so recompositions reuse one
    // instance for both exit controls. leaveSchool always runs before the navigation callback.
    val leave = remember(vm, onBackLogin) { { vm.leaveSchool(); onBackLogin() } }

    // Kilit açıldı -> devam et.
    LaunchedEffect(session.isUnlocked) { if (session.isUnlocked) onUnlocked() }

    // Safe-drawing insets keep the content clear of system bars and cutouts before the fixed 24dp
    // padding applies.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the title group all width left after the button row, so the buttons
            // keep their natural size at the right edge.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // The clip comes before the background and clickable, so both the gradient and the
                // touch ripple stay inside the 40dp circle.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Color(0xFF2DD4BF), Color(0xFF217983))))
                        .clickable(onClick = leave),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Geri", tint = Color.White)
                }
                Spacer(Modifier.size(10.dp))
                Column {
                    Text("Sınıf Seç", style = MaterialTheme.typography.headlineSmall)
                    // A null school shows an empty subtitle, which keeps the title column's height
                    // the same.
                    Text(school?.name ?: "", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Yenile + Çık çubuğu.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both buttons are disabled while busy, so neither a refresh nor an exit can be
                // triggered during a running operation.
                TextButton(onClick = { vm.refreshClasses() }, enabled = !busy) { Text("Yenile") }
                TextButton(onClick = leave, enabled = !busy) { Text("Çık") }
            }
        }

        Spacer(Modifier.height(16.dp))

        // The spinner replaces the grid only when nothing is loaded yet. With 3 classes loaded and
        // busy true, the grid stays visible, but its tiles ignore taps.
        if (busy && classes.isEmpty()) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        } else if (classes.isEmpty()) {
            // This is reached only when busy is false and the list is empty.
            Text("Sınıf Yok", Modifier.fillMaxWidth().padding(top = 48.dp), textAlign = TextAlign.Center)
        } else {
                // Adaptive columns fit as many 160dp-minimum cells as possible. For example, 384dp
                // of content width with 12dp gaps fits two columns (332dp) but not three (504dp).
                // The weight lets the grid take the remaining height and scroll inside it.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying by id keeps each tile's composition tied to its class when the list
                    // changes. Duplicate ids would make the lazy grid throw.
                    items(classes, key = { it.id }) { bc ->
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(18.dp))
                                .background(Brush.horizontalGradient(listOf(Color(0xFF14857A), Color(0xFF2A6F9A))))
                                .clickable(enabled = !busy) {
                                    // Dolu sınıf önce onay ister.
                                    if (bc.occupied) take = bc else vm.unlockClass(bc)
                                }
                                .padding(horizontal = 12.dp, vertical = 22.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(bc.name, color = Color.White, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
                                // The label uses the same occupied flag that routes a tap through
                                // the confirmation notice.
                                if (bc.occupied) Text("Dolu", color = Color(0xFFF4E7C8), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }
        }

        // Dolu sınıf uyarısı:
        take?.let { occ ->
            BoardNotice(
                title = "Sınıf Dolu",
                message = "${occ.name} Başka Tahtada. Seçilirse O Tahta Düşer, Emin Misiniz?",
                confirmLabel = "Evet",
                onConfirm = { take = null; vm.unlockClass(occ) },
                cancelLabel = "Vazgeç",
                onCancel = { take = null },
            )
        }

        // A null or blank error hides the notice. Confirming calls clearError, and the notice
        // disappears once the error flow emits its cleared value.
        if (!error.isNullOrBlank()) {
            BoardNotice(
                title = "Sınıf Alınamadı",
                message = error!!,
                confirmLabel = "Tamam",
                onConfirm = { vm.clearError() },
            )
        }
    }
}
