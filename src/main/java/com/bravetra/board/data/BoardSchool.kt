/*
 * Holds a school's id, its name and its school code.
 */
package com.bravetra.board.data

data class BoardSchool(
    val id: String,
    val name: String,
    /** 学校代号。 */
    val code: String,
)
