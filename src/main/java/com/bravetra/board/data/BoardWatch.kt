/*
 * Immutable value pairing a class with one watched target and its list of BoardDutyGroup entries.
 */
package com.bravetra.board.data

data class BoardWatch(
    val classId: String,
    val className: String,
    val watchKind: String,
    val watchId: String,
    val watchName: String,
    val groups: List<BoardDutyGroup>,
)
