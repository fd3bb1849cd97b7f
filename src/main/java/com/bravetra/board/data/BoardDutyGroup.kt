package com.bravetra.board.data

/** A duty group the board can watch instead of its own class. */
data class BoardDutyGroup(
    val id: String,
    val name: String,
)
