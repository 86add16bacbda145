package com.obvovan.fieldmonitor

import android.widget.SeekBar
import android.widget.TextView

internal class PrivacyZoneRadiusListener(
    private val radiusSeek: SeekBar,
    private val radiusLabel: TextView,
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Every progress change, whether from the user or set in code, refreshes the label from the
     * seek bar's current state.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        updateRadiusLabel(radiusSeek, radiusLabel)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
