package com.bravetra.board.ui

import com.bravetra.board.data.BoardSession
import com.bravetra.board.data.ParentCall

/** Active parent calls for this device, authenticated with the session's token. */
internal suspend fun activeCalls(model: BoardViewModel, session: BoardSession): List<ParentCall> =
    model.api.activeCalls(session.accessToken, session.deviceId)
