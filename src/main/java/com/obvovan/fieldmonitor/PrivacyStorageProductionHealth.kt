package com.obvovan.fieldmonitor

/** Health of a production store: its state, whether it is healthy, and the failure, if any. */
data class PrivacyStorageProductionHealth(
    val state: String,
    val healthy: Boolean,
    val cause: Throwable? = null,
)
