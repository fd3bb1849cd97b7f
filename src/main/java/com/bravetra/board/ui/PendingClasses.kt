package com.bravetra.board.ui

import com.bravetra.board.data.BoardClass

/** List the school's empty classes using the pending school's PIN. */
internal suspend fun pendingClasses(model: BoardViewModel, pending: PendingSchool): List<BoardClass> =
    model.api.listEmptyClasses(pending.code, pending.pin)
