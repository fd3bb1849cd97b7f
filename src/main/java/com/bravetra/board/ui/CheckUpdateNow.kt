/*
 * Runs the release check on the IO dispatcher, then passes its Result to the callback back on the
 * caller's coroutine context.
 */
package com.bravetra.board.ui

import com.bravetra.board.data.BoardRelease

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CheckUpdateNow internal constructor(
    private val onResult: (Result<BoardRelease?>) -> Unit,
    private val model: BoardViewModel,
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) { CheckUpdateNowResult(model).run() }
        onResult(result)
    }
}
