/*
 * Effect result that stops any sound preview when it is disposed.
 */
package com.bravetra.board.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.bravetra.board.poll.BoardSound

internal class SoundPreviewStopper : DisposableEffectResult {
    override fun dispose() = BoardSound.stopPreview()
}
