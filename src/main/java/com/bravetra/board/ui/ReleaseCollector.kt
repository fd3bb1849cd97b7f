/*
 * Collects remote version codes and fetches release details at most once for each code newer than
 * this build, then publishes a found release to the model's update state.
 */
package com.bravetra.board.ui

import com.bravetra.board.BuildConfig
import com.bravetra.board.data.BoardRelease

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class ReleaseCollector(
    private val model: BoardViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value <= BuildConfig.VERSION_CODE) return
        // Skips codes at or below the last fetched one, or any code once an update is published;
        // with releaseFetchedFor at 42, a second 42 stops here.
        if (value <= model.releaseFetchedFor || model._update.value != null) return
        // Set before the suspending fetch, so a repeat of the same code during the fetch is
        // skipped.
        model.releaseFetchedFor = value
        val release = withContext(Dispatchers.IO) { ReleaseFetch(model, BuildConfig.VERSION_CODE).run() }
        // A failed fetch resets the marker to 0 so a later emission can retry.
        if (release != null) model._update.value = release else model.releaseFetchedFor = 0
    }
}
