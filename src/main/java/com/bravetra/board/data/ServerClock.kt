package com.bravetra.board.data

import java.util.Date

/** Device clock corrected by the last known offset to the server time. */
object ServerClock {
    /**
     * This is zero until the first sync, so nowMs starts as device time.
     */
    @Volatile private var offsetMs: Long = 0L

    fun sync(serverDate: Date?) {
        if (serverDate == null) return
        // A server 5 s ahead of the device gives +5000.
        offsetMs = serverDate.time - System.currentTimeMillis()
    }

    fun nowMs(): Long = System.currentTimeMillis() + offsetMs
}
