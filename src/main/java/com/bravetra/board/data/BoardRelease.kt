package com.bravetra.board.data

/**
 * 服务端当前发布版本。
 */
data class BoardRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
