package com.bravetra.board.ui

import com.bravetra.board.data.BoardClass
import com.bravetra.board.data.BoardDevice

/** Unlock for a class using the PIN entered for this school. */
internal suspend fun unlockClass(
    model: BoardViewModel,
    pending: PendingSchool,
    clazz: BoardClass,
    pushToken: String,
): Pair<BoardDevice, String> =
    model.api.unlock(pending.code, clazz.id, pending.pin, pushToken)
