/*
 * Storage failure tagged with its stage, for example "privacy storage keystore_load failed:
 * IOException" when the cause has no message.
 */
package com.obvovan.fieldmonitor

class PrivacyStorageOperationException(
    val stage: String,
    cause: Throwable,
) : RuntimeException(
    "privacy storage $stage failed: ${cause.message ?: cause.javaClass.simpleName}",
    cause,
)
