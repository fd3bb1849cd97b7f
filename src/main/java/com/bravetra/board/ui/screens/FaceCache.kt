/*
 * Downloads face photos over HTTP on the calling thread and downsamples them to near a requested
 * size. Up to 40 decoded bitmaps are kept in a shared LRU cache keyed by URL alone, so a later
 * request for the same URL reuses the first bitmap whatever px it asks for.
 */
package com.bravetra.board.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Face photos loaded over HTTP, kept in a small memory cache. */
internal object FaceCache {
    val memory = LruCache<String, Bitmap>(40)
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null on a non-success response, a missing body, an undecodable image or any thrown
     * exception. Failures are not cached, so the next call retries.
     */
    fun load(url: String, px: Int): Bitmap? {
        memory.get(url)?.let { return it }
        val bmp = runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val bytes = resp.body?.bytes() ?: return@runCatching null
                // Downsample large photos to about the requested size.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                var sample = 1
                // Doubles the sample while halving again keeps both sides at least px. For
                // example, 1600x1200 with px 300 gives sample 4, decoding to 400x300.
                while (opts.outWidth / (sample * 2) >= px && opts.outHeight / (sample * 2) >= px) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }.getOrNull()
        if (bmp != null) memory.put(url, bmp)
        return bmp
    }
}
