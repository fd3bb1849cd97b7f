/*
 * Sends a dispatch request for one parent call using the session's access token and device id;
 * exceptions are not caught here.
 */
package com.bravetra.board.ui

import com.bravetra.board.data.BoardSession
import com.bravetra.board.data.ParentCall

class DispatchCall internal constructor(
    private val model: BoardViewModel,
    private val session: BoardSession,
    private val call: ParentCall,
) {
    fun run() {
        model.api.dispatch(session.accessToken, session.deviceId, call.id)
    }
}
