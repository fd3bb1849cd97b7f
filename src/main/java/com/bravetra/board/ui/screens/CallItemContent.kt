/*
 * Renders the call at one list index as a call card that shows the session's class name and is
 * disabled while busy.
 */
package com.bravetra.board.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.bravetra.board.data.BoardSession
import com.bravetra.board.data.ParentCall
import com.bravetra.board.ui.BoardViewModel

/** Content of one call item in the list. */
@Composable
internal fun CallItemContent(
    items: List<ParentCall>,
    vm: BoardViewModel,
    sessionState: State<BoardSession>,
    busyState: State<Boolean>,
    scope: LazyItemScope,
    index: Int,
) {
    val call = items[index]
    val cls = sessionValue(sessionState).className
    // The dispatch lambda captures this item's call, so a tap dispatches exactly the card's call.
    CallCard(call, cls, enabled = !busyValue(busyState), onDispatch = { vm.dispatch(call) })
}
