package com.bravetra.board.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.bravetra.board.data.BoardRelease

/** A newer release: its version and notes; "Güncelle" opens the APK link, "Sonra" puts it off. */
@Composable
fun BoardUpdateDialog(release: BoardRelease, onLater: () -> Unit) {
    val context = LocalContext.current
    BoardNotice(
        title = "Yeni Sürüm v ${release.versionName}",
        message = release.notes,
        confirmLabel = "Güncelle",
        onConfirm = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl))) } },
        cancelLabel = "Sonra",
        onCancel = onLater,
    )
}
