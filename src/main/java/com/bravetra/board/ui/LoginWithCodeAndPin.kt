package com.bravetra.board.ui

import com.bravetra.board.data.BoardClass
import com.bravetra.board.data.BoardSchool

/** Look up the school and list its empty classes behind the access PIN. */
internal suspend fun loginWithCodeAndPin(
    model: BoardViewModel,
    schoolCode: String,
    pin: String,
): Pair<BoardSchool, List<BoardClass>> {
    val school = model.api.resolveSchool(schoolCode)
    // Prefer the code the server returns; if it comes back blank, fall back to the trimmed typed
    // code.
    val classes = model.api.listEmptyClasses(school.code.ifBlank { schoolCode.trim() }, pin)
    return school to classes
}
