package com.obvovan.fieldmonitor

/**
 * Identifies a package file and its receipt by path, size and modification time.
 */
data class LocalPackageCacheKey(
    val path: String,
    val size: Long,
    val modifiedMs: Long,
    val receiptSize: Long,
    val receiptModifiedMs: Long
)
