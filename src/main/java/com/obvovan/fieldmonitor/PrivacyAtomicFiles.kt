/*
 * Wraps Android AtomicFile for privacy storage. Before writing, write checks that the parent
 * directory exists, is a directory and is writable, then writes, syncs and commits. Both write and
 * read wrap any failure in PrivacyStorageOperationException.
 */
package com.obvovan.fieldmonitor

import android.util.AtomicFile
import java.io.File
import java.io.IOException

internal object PrivacyAtomicFiles {
    fun ensureWritableParent(file: File) {
        val parent = file.parentFile ?: throw IOException("privacy storage parent is missing")
        if (!parent.exists() && !parent.mkdirs()) {
            throw IOException("privacy storage directory creation failed")
        }
        if (!parent.isDirectory) throw IOException("privacy storage parent is not a directory")
        if (!parent.canWrite()) throw IOException("privacy storage directory is not writable")
    }

    fun write(file: File, payload: ByteArray) {
        ensureWritableParent(file)
        val atomicFile = AtomicFile(file)
        var stream: java.io.FileOutputStream? = null
        try {
            stream = atomicFile.startWrite()
            stream.write(payload)
            // The descriptor is synced before finishWrite so the bytes are on disk before the new
            // file is committed.
            stream.fd.sync()
            atomicFile.finishWrite(stream)
        } catch (throwable: Throwable) {
            // failWrite runs only if startWrite produced a stream, and its own failure is
            // swallowed so the original error is the one rethrown.
            stream?.let { runCatching { atomicFile.failWrite(it) } }
            throw PrivacyStorageOperationException("atomic_write", throwable)
        }
    }

    fun read(file: File): ByteArray =
        try {
            AtomicFile(file).openRead().use { it.readBytes() }
        } catch (throwable: Throwable) {
            throw PrivacyStorageOperationException("atomic_read", throwable)
        }

    fun delete(file: File): Boolean = runCatching {
        AtomicFile(file).delete()
        // Success means the file and its .bak and .new companions are all gone; any exception
        // counts as not deleted.
        !file.exists() && !File("${file.path}.bak").exists() && !File("${file.path}.new").exists()
    }.getOrDefault(false)
}
