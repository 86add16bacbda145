package com.obvovan.fieldmonitor

import android.widget.TextView

/**
 * Adapts the warning view into a snapshot callback, so the same update runs on each recording
 * snapshot.
 */
private class WarningVisibilityHandler(private val warning: TextView) : (RecordingSnapshot) -> Unit {
    override fun invoke(snapshot: RecordingSnapshot) {
        applyVisibility(warning, snapshot)
    }
}
