package com.bravetra.board.ui.screens

/** What the manual update check in Settings shows; a found update goes to the update dialog. */
enum class UpdateCheckState { Checking, UpToDate, Failed }
