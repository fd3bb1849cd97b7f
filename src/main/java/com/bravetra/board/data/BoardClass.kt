/*
 * Holds a class's id, its name and whether it is occupied.
 */
package com.bravetra.board.data

data class BoardClass(
    val id: String,
    val name: String,
    /** 当前是否被占用。 */
    val occupied: Boolean,
)
