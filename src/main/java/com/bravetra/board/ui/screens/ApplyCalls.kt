/*
 * Forwards a list of parent calls to the view model's applyCalls.
 */
package com.bravetra.board.ui.screens

import com.bravetra.board.data.ParentCall
import com.bravetra.board.ui.BoardViewModel

internal fun applyCalls(vm: BoardViewModel, list: List<ParentCall>) = vm.applyCalls(list)
