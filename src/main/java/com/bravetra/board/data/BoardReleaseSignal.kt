/*
 * Shares the highest release version code reported in the process, starting from 0; report ignores
 * any code not above the current value.
 */
package com.bravetra.board.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 模块级共享的最新发布版本号；只会往大了更新。
 */
object BoardReleaseSignal {
    private val _latest = MutableStateFlow(0)
    val latest: StateFlow<Int> = _latest.asStateFlow()

    fun report(code: Int) {
        if (code > _latest.value) _latest.value = code
    }
}
