/*
 * Runs parallel range workers on the IO dispatcher and suspends until every one returns.
 */
package com.ixdadex.app.download

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun ChunkedDownloader.downloadParts(
    dest: File, next: AtomicLong, length: Long, url: String,
    headers: Map<String, String>, web: Boolean, rn: AtomicInteger,
    onBytes: (Long) -> Unit,
) = coroutineScope {
    // Four workers share the file and pull ranges from the same counter
    (1..4).map {
        async(Dispatchers.IO) {
            // Passing this worker's scope lets it stop before its next range when a sibling fails
            // and coroutineScope cancels the rest.
            downloadWorker(this, dest, next, length, url, headers, web, rn, onBytes)
        }
    }.awaitAll()
}
