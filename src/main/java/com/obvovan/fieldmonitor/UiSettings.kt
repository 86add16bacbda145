/*
 * Persists five on/off UI switches in one private SharedPreferences file, each with a getter that
 * reads a boolean and a setter that writes it. Every call reopens the preferences by name, so the
 * object itself holds no state. Setters use apply(), which updates the in-memory copy at once and
 * writes to disk later.
 */
package com.obvovan.fieldmonitor

import android.content.Context

object UiSettings {
    /**
     * All ten accessors share this file name; renaming it makes every stored switch read back as
     * its default.
     */
    private const val UI_PREFS = "fieldmonitor_ui"
    /**
     * These strings are the stored identifiers, so changing one drops the value saved under it.
     */
    private const val KEY_COVERAGE_HINT = "coverage_hint_enabled"
    private const val KEY_LAB_NEARBY_OVERLAY = "lab_nearby_overlay_enabled"
    private const val KEY_LIVE_FIELD_CURSOR = "live_field_cursor_enabled"
    private const val KEY_AR_GEOSPATIAL_ENABLED = "ar_geospatial_enabled"
    private const val KEY_AR_PRIVACY_ACCEPTED = "ar_privacy_accepted"

    /**
     * This returns true when nothing has been stored, so the hint is on until it is turned off.
     */
    fun coverageHintEnabled(context: Context): Boolean =
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_COVERAGE_HINT, true)

    /**
     * apply() returns before the disk write finishes, yet a read straight after already sees the
     * new value.
     */
    fun setCoverageHintEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_COVERAGE_HINT, enabled)
            .apply()
    }

    /**
     * Like the coverage hint, this defaults to true when unset.
     */
    fun labNearbyOverlayEnabled(context: Context): Boolean =
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_LAB_NEARBY_OVERLAY, true)

    fun setLabNearbyOverlayEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LAB_NEARBY_OVERLAY, enabled)
            .apply()
    }

    /**
     * This also defaults to true when unset.
     */
    fun liveFieldCursorEnabled(context: Context): Boolean =
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_LIVE_FIELD_CURSOR, true)

    fun setLiveFieldCursorEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LIVE_FIELD_CURSOR, enabled)
            .apply()
    }

    /**
     * This defaults to false, so the feature stays off until the setter stores true.
     */
    fun arGeospatialEnabled(context: Context): Boolean =
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AR_GEOSPATIAL_ENABLED, false)

    fun setArGeospatialEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AR_GEOSPATIAL_ENABLED, enabled)
            .apply()
    }

    /**
     * Unset counts as not accepted; calling setArPrivacyAccepted(false) restores that state.
     */
    fun arPrivacyAccepted(context: Context): Boolean =
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AR_PRIVACY_ACCEPTED, false)

    fun setArPrivacyAccepted(context: Context, accepted: Boolean) {
        context.getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AR_PRIVACY_ACCEPTED, accepted)
            .apply()
    }
}
