package com.bravetra.board.ui.screens

import com.bravetra.board.data.DayHoursCache
import com.bravetra.board.ui.BoardViewModel
import kotlinx.coroutines.delay

/** Refreshes the calls every 20 seconds while the current time is inside the day's window. */
internal suspend fun refreshCallsLoop(vm: BoardViewModel) {
    while (true) {
        // Waits before the first check, so nothing refreshes right on entry.
        delay(20_000)
        if (DayHoursCache.inWindowNow()) vm.refreshCalls()
    }
}
