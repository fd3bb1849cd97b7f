/*
 * Holds a school's opening and closing times plus two status flags.
 */
package com.bravetra.board.data

data class DayHours(
    val openTime: String,
    val closeTime: String,
    val isActive: Boolean,
    val inWindow: Boolean,
)
