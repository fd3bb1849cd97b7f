/*
 * Fetches the release for the given version code and returns null if the API call throws.
 */
package com.bravetra.board.ui

import com.bravetra.board.data.BoardRelease

internal class ReleaseFetch(
    private val model: BoardViewModel,
    private val versionCode: Int,
) {
    suspend fun run(): BoardRelease? = runCatching { model.api.boardRelease(versionCode) }.getOrNull()
}
