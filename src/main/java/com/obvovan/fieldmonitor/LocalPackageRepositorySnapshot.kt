/*
 * Read-only lookups into one refresh result by absolute path, giving null or an empty list for a
 * null or unknown file.
 */
package com.obvovan.fieldmonitor

import java.io.File

internal data class LocalPackageRepositorySnapshot(
    val packagesByPath: Map<String, ParsedLocalPackage> = emptyMap(),
    val parseCount: Int = 0
) {
    fun summary(file: File?): BuildSummary? = file?.let {
        packagesByPath[it.absolutePath]?.summary
    }

    fun cells(file: File?): List<MapCell> = file?.let {
        packagesByPath[it.absolutePath]?.cells
    } ?: emptyList()
}
