/*
 * Looks up the release for this build's version code and wraps either the value or any thrown
 * exception in a Result.
 */
package com.bravetra.board.ui

import com.bravetra.board.BuildConfig
import com.bravetra.board.data.BoardRelease

class CheckUpdateNowResult internal constructor(
    private val model: BoardViewModel,
) {
    suspend fun run(): Result<BoardRelease?> =
        runCatching { model.api.boardRelease(BuildConfig.VERSION_CODE) }
}
