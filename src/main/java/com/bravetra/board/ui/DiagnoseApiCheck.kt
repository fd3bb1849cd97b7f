/*
 * Reports API health and treats any thrown exception as false.
 */
package com.bravetra.board.ui

class DiagnoseApiCheck internal constructor(
    private val model: BoardViewModel,
) {
    suspend fun run(): Boolean = runCatching { model.api.health() }.getOrDefault(false)
}
