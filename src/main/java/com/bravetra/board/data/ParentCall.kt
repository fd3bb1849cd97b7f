/*
 * Holds one parent call for a student and class; photo and gender default to empty.
 */
package com.bravetra.board.data

data class ParentCall(
    val id: String,
    val studentId: String,
    val classId: String,
    val status: String,
    val studentName: String,
    val className: String,
    val photoUrl: String = "",
    val genderCode: String = "",
)
