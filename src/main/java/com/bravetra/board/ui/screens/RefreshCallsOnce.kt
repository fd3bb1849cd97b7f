/*
 * Triggers a single refresh of the calls through the view model.
 */
package com.bravetra.board.ui.screens

import com.bravetra.board.ui.BoardViewModel

internal fun refreshOnce(vm: BoardViewModel) = vm.refreshCalls()
