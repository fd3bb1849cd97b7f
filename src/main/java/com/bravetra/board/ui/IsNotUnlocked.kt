package com.bravetra.board.ui

import com.bravetra.board.data.BoardSession

/** True while the session's device has not been unlocked. */
internal suspend fun isNotUnlocked(session: BoardSession): Boolean = !session.isUnlocked
