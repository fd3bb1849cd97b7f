/*
 * Groups a chosen school's ID, code, name and entered PIN.
 */
package com.bravetra.board.ui

data class PendingSchool(val id: String, val code: String, val name: String, val pin: String)
