/*
 * Fetches the board watch for the session's device, passing its access token and device ID.
 */
package com.bravetra.board.ui

import com.bravetra.board.data.BoardSession
import com.bravetra.board.data.BoardWatch

internal suspend fun boardWatchFor(model: BoardViewModel, session: BoardSession): BoardWatch =
    model.api.boardWatch(session.accessToken, session.deviceId)
