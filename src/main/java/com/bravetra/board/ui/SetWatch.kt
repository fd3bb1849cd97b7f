/*
 * Sends the session's token and device ID with a scope kind and ID to set the board watch.
 */
package com.bravetra.board.ui

import com.bravetra.board.data.BoardSession

internal suspend fun setWatch(
    model: BoardViewModel,
    session: BoardSession,
    scopeKind: String,
    scopeId: String,
) {
    model.api.setBoardWatch(session.accessToken, session.deviceId, scopeKind, scopeId)
}
