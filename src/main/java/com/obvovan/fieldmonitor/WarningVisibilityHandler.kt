package com.obvovan.fieldmonitor

import android.view.View
import android.widget.TextView

/**
 * Adapts the warning view into a snapshot callback, so the same update runs on each recording
 * snapshot.
 */
internal class WarningVisibilityHandler(private val warning: TextView) : (RecordingSnapshot) -> Unit {
    override fun invoke(snapshot: RecordingSnapshot) {
        applyVisibility(warning, snapshot)
    }
}

/**
 * Shows the checkpoint storage warning when the snapshot carries one and hides the view otherwise.
 */
internal fun applyVisibility(warning: TextView, snapshot: RecordingSnapshot) {
    val text = snapshot.checkpointStorageWarning
    warning.text = text.orEmpty()
    warning.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
}
