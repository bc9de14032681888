/*
 * Runs one worker on its own handle to the shared file, fetching claimed ranges through
 * fetchWithRetry until none remain or the scope is cancelled.
 */
package com.ixdadex.app.download

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun ChunkedDownloader.downloadWorker(
    scope: CoroutineScope, dest: File, next: AtomicLong, length: Long,
    url: String, headers: Map<String, String>, web: Boolean,
    rn: AtomicInteger, onBytes: (Long) -> Unit,
) {
    RandomAccessFile(dest, "rw").use { file ->
        while (true) {
            scope.ensureActive()
            // Claim the next 1 MiB range; stop once the whole length is taken
            val start = next.getAndAdd(1048576L); if (start >= length) return@use
            // The end is inclusive and clipped to the length: with length 2500000, the third claim
            // spans 2097152 to 2499999.
            val end = minOf(start + 1048576L, length) - 1
            fetchWithRetry(url, headers, web, start, end, rn, file, onBytes)
        }
    }
}
