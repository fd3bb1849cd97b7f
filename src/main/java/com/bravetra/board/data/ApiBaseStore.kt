/*
 * Keeps a runtime override of the server base URL in the board_api preferences DataStore. get
 * reads one snapshot and falls back to the trimmed default; set stores a trimmed value, or removes
 * the key when the value is blank.
 */
package com.bravetra.board.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// 独立的配置 DataStore，文件名 "board_api"
internal val Context.apiDataStore by preferencesDataStore(name = "board_api")

/**
 * 记住运行时覆写的服务器地址；没有覆写时用内置的 [defaultUrl]。
 */
class ApiBaseStore(
    private val context: Context,
    private val defaultUrl: String,
) {
    private object Keys {
        val baseUrl = stringPreferencesKey("base_url")
    }

    /** 当前生效的地址：没填过或为空白 → 内置默认；填过 → 记住的值。 */
    suspend fun get(): String {
        // first() reads only the current snapshot, so later edits are not seen by this call.
        val saved = context.apiDataStore.data
            .map { prefs -> prefs[Keys.baseUrl] }
            .first()
            ?.trim()
            .orEmpty()
        // For example, a stored "  " trims to empty, so the default is returned.
        return saved.ifBlank { defaultUrl.trim() }
    }

    /** 运行时覆写地址：trim 掉首尾空白；结果为空白时清除覆写。 */
    suspend fun set(url: String) {
        val clean = url.trim()
        context.apiDataStore.edit { prefs ->
            if (clean.isBlank()) prefs.remove(Keys.baseUrl) else prefs[Keys.baseUrl] = clean
        }
    }
}
