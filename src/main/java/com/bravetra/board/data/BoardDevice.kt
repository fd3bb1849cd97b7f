/*
 * Pairs a device id with its school id and class id.
 */
package com.bravetra.board.data

data class BoardDevice(
    val id: String,
    val schoolId: String,
    val classId: String,
)
