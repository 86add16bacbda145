package com.obvovan.fieldmonitor

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object PackageInventory {
    /** Newest first, ties broken by name, independent of directory enumeration order. */
    fun all(packageDirectory: File): List<File> =
        packageDirectory.listFiles { file -> file.isFile && file.name.endsWith(".magpkg") }
            ?.sortedWith(compareByDescending<File> { it.lastModified() }.thenBy { it.name })
            .orEmpty()

    fun sha256(file: File): String = FileInputStream(file).use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            // A negative read marks end of stream.
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        toHex(digest.digest())
    }

    /**
     * Returns package files beyond the newest non-held packages.
     *
     * Unverifiable packages are never deleted or counted, and packages whose SHA is held are retained.
     */
    fun pruneCandidates(files: List<File>, heldShas: Set<String>, keepOrdinary: Int): List<File> {
        require(keepOrdinary >= 0)
        // A file whose hash cannot be read is left out, so it is never returned for deletion.
        val ordinary = files.filter { file ->
            runCatching { sha256(file) }.getOrNull()?.let { sha -> sha !in heldShas } == true
        }
        // Keeps the first keepOrdinary in input order; with five ordinary files and keepOrdinary
        // 2, the last three are returned.
        return ordinary.drop(keepOrdinary)
    }
}
