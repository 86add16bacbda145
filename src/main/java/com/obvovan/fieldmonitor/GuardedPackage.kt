/*
 * Bundles a payload with its hash, the file name, its guard epoch and its source file. The private
 * constructor forces construction through create.
 */
package com.obvovan.fieldmonitor

import java.io.File

class GuardedPackage private constructor(
    val sha256: String,
    val filename: String,
    val guardEpoch: GuardEpoch,
    internal val sourceFile: File,
    payload: ByteArray,
) {
    /**
     * Copying here keeps the caller's array from changing the stored bytes later.
     */
    private val guardedPayload: ByteArray = payload.copyOf()

    /**
     * Hands out a fresh copy, so callers cannot change the stored payload.
     */
    internal fun payloadCopy(): ByteArray = guardedPayload.copyOf()

    companion object {
        fun create(
            file: File,
            payload: ByteArray,
            guardEpoch: GuardEpoch,
        ): GuardedPackage = GuardedPackage(
            sha256 = sha256(payload),
            filename = file.name,
            guardEpoch = guardEpoch,
            sourceFile = file,
            payload = payload,
        )
    }
}
