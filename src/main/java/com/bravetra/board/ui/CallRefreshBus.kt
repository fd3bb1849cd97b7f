package com.bravetra.board.ui

import com.bravetra.board.data.ParentCall
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Intra-process refresh bus. */
object CallRefreshBus {
    /**
     * No replay: signals sent with no collector are lost; one slot absorbs a slow collector.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events = _events.asSharedFlow()
    fun requestRefresh() { _events.tryEmit(Unit) }

    /** Full-list fan-out so listeners can render a given payload instead of re-fetching. */
    private val _lists = MutableSharedFlow<List<ParentCall>>(extraBufferCapacity = 1)
    val lists = _lists.asSharedFlow()
    /**
     * Never suspends; drops the list when that slot is full.
     */
    fun publish(calls: List<ParentCall>) { _lists.tryEmit(calls) }
}
