/*
 * Supplies ViewModelProvider with a BoardViewModel built from the given session store and API
 * client.
 */
package com.bravetra.board.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bravetra.board.data.BoardSessionStore
import com.bravetra.board.data.CallApiClient

class BoardViewModelFactory(
    private val store: BoardSessionStore,
    private val api: CallApiClient,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because modelClass is ignored, so every request gets a BoardViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = BoardViewModel(store, api) as T
}
