package com.obvovan.fieldmonitor

/**
 * Allows pruning only when the non-null package hash is already in the index.
 */
object LocalPackagePrunePolicy {
    fun canPrune(packageSha256: String?, indexedPackageShas: Set<String>): Boolean =
        packageSha256 != null && packageSha256 in indexedPackageShas
}
