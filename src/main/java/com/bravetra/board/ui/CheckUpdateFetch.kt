/*
 * Fetches the release for a given local version code and turns any thrown exception into null.
 */
package com.bravetra.board.ui

import com.bravetra.board.data.BoardRelease

internal class CheckUpdateFetch(
    private val model: BoardViewModel,
    private val localCode: Int,
) {
    suspend fun run(): BoardRelease? = runCatching { model.api.boardRelease(localCode) }.getOrNull()
}
