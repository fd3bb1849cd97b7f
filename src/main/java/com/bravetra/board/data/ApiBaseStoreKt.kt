@file:JvmName("ApiBaseStoreKt")

package com.bravetra.board.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// 独立的配置 DataStore，文件名 "board_api"
internal val Context.apiDataStore by preferencesDataStore(name = "board_api")
