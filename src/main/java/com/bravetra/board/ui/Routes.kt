/*
 * Four route names, each the lowercase form of its constant.
 */
package com.bravetra.board.ui

object Routes {
    const val Login = "login"
    const val Classes = "classes"
    const val Calls = "calls"
    const val Settings = "settings"
}
