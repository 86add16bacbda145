package com.obvovan.fieldmonitor

/**
 * Holds back UI refreshes during a touch so content does not change under the finger.
 */
internal class StableUiRefreshGate {
    private var touchActive: Boolean = false
    private var pendingRefresh: Boolean = false

    fun onTouchDown() {
        touchActive = true
    }

    // Returns true when the refresh may run now; otherwise it is deferred until the touch ends.
    fun requestRefresh(): Boolean {
        if (!touchActive)
            return true
        pendingRefresh = true
        return false
    }

    /**
     * Clears the touch and the pending flag together; returns true once if any refresh was
     * deferred.
     */
    fun onTouchFinished(): Boolean {
        touchActive = false
        val shouldRefresh = pendingRefresh
        pendingRefresh = false
        return shouldRefresh
    }
}
