/*
 * Keeps a radius label in step with a SeekBar. Every progress change rebuilds the text from the
 * clamped radius and the protected radius that PrivacyZoneActivationPolicy reports for it. The
 * listener reads the bar given to its constructor, not its seekBar argument, and does nothing on
 * touch start or stop.
 */
package com.obvovan.fieldmonitor

import android.widget.SeekBar
import android.widget.TextView

internal class PrivacyZoneRadiusListener(
    private val radiusSeek: SeekBar,
    private val radiusLabel: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        updateRadiusLabel(radiusSeek, radiusLabel)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

/**
 * The seek bar's progress is the zone radius in metres, kept within the 50..500 m that
 * PrivacyZonePolicy.validateZones accepts.
 */
internal fun selectedZoneRadiusM(radiusSeek: SeekBar): Int = radiusSeek.progress.coerceIn(50, 500)

internal fun updateRadiusLabel(radiusSeek: SeekBar, radiusLabel: TextView) {
    val radiusM = selectedZoneRadiusM(radiusSeek)
    // Clamping happens before display, so a progress of 30 is shown as a 50 m zone.
    radiusLabel.text = "Zone radius: $radiusM m (protected ${PrivacyZoneActivationPolicy.effectiveProtectedRadiusM(radiusM)} m)"
}
