/*
 * Broadcasts a payload-free kick event to current collectors.
 */
package com.bravetra.board.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Intra-process "session was kicked" signal. */
object SessionKickBus {
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events = _events.asSharedFlow()
    /**
     * tryEmit never suspends; with no collector or a full one-slot buffer the kick is lost.
     */
    fun requestKick() { _events.tryEmit(Unit) }
}
