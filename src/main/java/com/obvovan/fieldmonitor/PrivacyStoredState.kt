package com.obvovan.fieldmonitor

/** At-rest state of a privacy store. */
enum class PrivacyStoredState {
    /**
     * MISSING is kept separate from UNAVAILABLE, so an absent store is not treated as an
     * unreadable one.
     */
    MISSING,
    READY,
    UNAVAILABLE,
}
