package com.bravetra.board.ui

import com.bravetra.board.data.BoardSession

/** Best-effort server sign-out; failures are returned, not thrown. */
internal suspend fun logoutResult(model: BoardViewModel, session: BoardSession): Result<Unit> = runCatching {
    // Any exception from this call becomes a failed Result for the caller.
    model.api.logout(session.accessToken, session.deviceId)
}
