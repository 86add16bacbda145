/*
 * Holds the upload consent text and its version string, and checks whether a stored consent
 * version matches the current one.
 */
package com.obvovan.fieldmonitor

object LabUploadConsentPolicy {
    /**
     * Changing this string makes isAccepted return false for every value stored under an earlier
     * version.
     */
    const val VERSION = "fieldmonitor_lab_upload_consent_v1"
    const val DISCLOSURE =
        "Sync sends the selected package to the protected lab. The package includes aggregate cell locations, " +
            "its build time, month buckets, magnetic medians/MAD, confidence and quality summaries, " +
            "altitude summaries, coverage masks, sparse subcell values, movement and recording-health summaries, " +
            "app/platform metadata, and GPS anchor positions when present. " +
            "It contains no raw sensor stream, raw track, raw sample timestamps, account ID, or device identifier. " +
            "The package is CC0. Accepted packages and derived canonical evidence remain on the lab server; " +
            "in-app server deletion or revocation is not currently available. " +
            "This action does not publish or independently verify the data."

    /**
     * Only an exact match counts, so null or any other version string is treated as not accepted.
     */
    fun isAccepted(storedVersion: String?): Boolean = storedVersion == VERSION
}
