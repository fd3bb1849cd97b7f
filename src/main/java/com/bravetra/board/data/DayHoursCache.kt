/*
 * Keeps one school's daily open and close hours in memory and reports whether the server-corrected
 * time in Istanbul falls between them. getOrFetch reuses the entry for up to an hour per school,
 * recomputing inWindow on each hit, and otherwise calls the supplied fetch and stores its result.
 * setHours can swap in new hours without restarting the refresh timer.
 */
package com.bravetra.board.data

import android.os.SystemClock
import java.util.Calendar
import java.util.TimeZone

object DayHoursCache {
    private const val REFRESH_MS = 60L * 60L * 1000L

    @Volatile private var schoolCode: String = ""
    /**
     * Measured with elapsedRealtime, so changes to the wall clock do not shorten or extend the
     * one-hour refresh.
     */
    @Volatile private var fetchedAtMs: Long = 0L
    @Volatile private var cached: DayHours? = null

    fun clear() {
        schoolCode = ""
        fetchedAtMs = 0L
        cached = null
    }

    /** Returns cached hours for the school, fetching when stale or cached for another school. */
    fun getOrFetch(schoolCodeIn: String, fetch: () -> DayHours): DayHours {
        val normalized = schoolCodeIn.trim().lowercase()
        val now = SystemClock.elapsedRealtime()
        val current = cached
        // Example: fetched at 1,000 ms, the entry is reused until 3,600,999 ms; a different school
        // code forces a fetch at once.
        if (current != null && this.schoolCode == normalized && now - fetchedAtMs < REFRESH_MS) {
            // Recompute inWindow against current clock.
            return current.copy(inWindow = computeInWindow(current.openTime, current.closeTime, current.isActive))
        }
        // If fetch throws, the previous entry and timestamp stay as they were.
        val fetched = fetch()
        this.schoolCode = normalized
        fetchedAtMs = now
        cached = fetched
        return fetched
    }

    /** Replaces the cached hours when the given open/close times differ. */
    fun setHours(openTime: String, closeTime: String) {
        if (openTime.isBlank() || closeTime.isBlank()) return
        val existing = cached
        if (existing != null && existing.openTime == openTime && existing.closeTime == closeTime) return
        cached = DayHours(
            openTime = openTime,
            closeTime = closeTime,
            isActive = true,
            inWindow = computeInWindow(openTime, closeTime, true),
        )
        // Only a first entry starts the refresh clock; replaced hours keep the earlier time.
        if (existing == null) fetchedAtMs = SystemClock.elapsedRealtime()
    }

    /** Whether now is within the cached hours; defaults to true if hours unknown. */
    fun inWindowNow(): Boolean {
        val current = cached ?: return true
        return computeInWindow(current.openTime, current.closeTime, current.isActive)
    }

    fun computeInWindow(openTime: String, closeTime: String, isActive: Boolean): Boolean {
        if (!isActive) return false
        val open = parseMinutes(openTime) ?: return true
        val close = parseMinutes(closeTime) ?: return true
        val tz = TimeZone.getTimeZone("Europe/Istanbul")
        val calendar = Calendar.getInstance(tz)
        calendar.timeInMillis = ServerClock.nowMs()
        val minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // Inclusive: 08:00 to 17:30 gives 480..1050, so 17:30 counts and 17:31 does not; an open
        // time later than the close time gives an empty range.
        return minutes in open..close
    }

    private fun parseMinutes(value: String): Int? {
        // take(5) lets a value like 08:30:00 parse as 08:30.
        val parts = value.trim().take(5).split(":")
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        return h * 60 + m
    }
}
