/*
 * Prepares a ranged download: a known length presizes the file and starts the part workers from
 * offset zero.
 */
package com.ixdadex.app.download

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal suspend fun ChunkedDownloader.downloadBody(
    length: Long, url: String, headers: Map<String, String>,
    dest: File, onBytes: (Long) -> Unit, web: Boolean,
) {
    if (length <= 0) { single(url, headers, dest, onBytes); return }
    // Presizing lets workers write their ranges at any offset in any order.
    RandomAccessFile(dest, "rw").use { it.setLength(length) }
    val next = AtomicLong(0L); val rn = AtomicInteger(0)
    downloadParts(dest, next, length, url, headers, web, rn, onBytes)
}
