/*
 * Keeps field anchors and the most recent tag detection as JSON strings in private
 * SharedPreferences. A detection is saved first, and then createAnchorFromLastDetection turns it
 * into an anchor using the recording's last GPS fix. The stored list holds at most one anchor per
 * tag ID, which findByTag relies on. Unreadable stored data yields null or an empty list rather
 * than an exception.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import android.content.SharedPreferences
import java.time.YearMonth
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AnchorStore {
    private const val PREFS = "fieldmonitor_anchors"
    private const val KEY_ANCHORS = "anchors"
    private const val KEY_LAST_DETECTION = "last_detection"

    fun anchors(context: Context): List<FieldAnchor> = readAnchors(context)

    fun findByTag(context: Context, tagId: Int): FieldAnchor? {
        return readAnchors(context).firstOrNull { it.tagId == tagId }
    }

    /**
     * Overwrites the previous detection, so only the newest one is ever kept; apply() writes in
     * the background.
     */
    fun rememberDetection(context: Context, detection: AnchorDetection) {
        prefs(context).edit()
            .putString(
                KEY_LAST_DETECTION,
                JSONObject()
                    .put("tag_id", detection.tagId)
                    .put("confidence", detection.confidence)
                    .put("center_x_px", detection.centerXPx ?: JSONObject.NULL)
                    .put("center_y_px", detection.centerYPx ?: JSONObject.NULL)
                    .toString(),
            )
            .apply()
    }

    fun lastDetection(context: Context): AnchorDetection? {
        val raw = prefs(context).getString(KEY_LAST_DETECTION, null) ?: return null
        // Any parse error, such as a missing "tag_id", gives null instead of throwing; a missing
        // confidence reads as 0.0.
        return runCatching {
            val json = JSONObject(raw)
            AnchorDetection(
                tagId = json.getInt("tag_id"),
                confidence = json.optDouble("confidence", 0.0),
                centerXPx = json.optNullableDouble("center_x_px"),
                centerYPx = json.optNullableDouble("center_y_px"),
            )
        }.getOrNull()
    }

    fun createAnchorFromLastDetection(
        context: Context,
        label: String,
        snapshot: RecordingSnapshot,
    ): FieldAnchor? {
        // Without a saved detection, no anchor is created and null is returned.
        val detection = lastDetection(context) ?: return null
        // GPS coordinates are only kept when the horizontal accuracy is within 30 m.
        val mode = if (snapshot.lastLat != null && snapshot.lastLon != null && (snapshot.lastHaccM ?: 999.0) <= 30.0) {
            "gps"
        } else {
            "local_xy"
        }
        // For example, a blank label with tag 7 becomes "tag-7", and a null accuracy counts as 999
        // m, so the mode is "local_xy". Latitude, longitude and accuracy are kept only in "gps"
        // mode.
        val anchor = FieldAnchor(
            anchorId = UUID.randomUUID().toString(),
            tagId = detection.tagId,
            label = label.ifBlank { "tag-${detection.tagId}" },
            coordinateMode = mode,
            lat = if (mode == "gps") snapshot.lastLat else null,
            lon = if (mode == "gps") snapshot.lastLon else null,
            haccM = if (mode == "gps") snapshot.lastHaccM else null,
            createdMonth = YearMonth.now().toString(),
        )
        // Drops any earlier anchor with the same tag and appends the new one, so re-creating an
        // anchor for a tag replaces it.
        writeAnchors(context, readAnchors(context).filterNot { it.tagId == anchor.tagId } + anchor)
        return anchor
    }

    private fun readAnchors(context: Context): List<FieldAnchor> {
        val raw = prefs(context).getString(KEY_ANCHORS, "[]") ?: "[]"
        // A single malformed entry makes the whole list read as empty.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val json = array.getJSONObject(index)
                FieldAnchor(
                    anchorId = json.getString("anchor_id"),
                    tagId = json.getInt("tag_id"),
                    label = json.optString("label", "tag-${json.getInt("tag_id")}"),
                    coordinateMode = json.optString("coordinate_mode", "local_xy"),
                    lat = json.optNullableDouble("lat"),
                    lon = json.optNullableDouble("lon"),
                    haccM = json.optNullableDouble("hacc_m"),
                    createdMonth = json.optString("created_month", YearMonth.now().toString()),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun writeAnchors(context: Context, anchors: List<FieldAnchor>) {
        val array = JSONArray()
        anchors.forEach { anchor ->
            array.put(
                JSONObject()
                    .put("anchor_id", anchor.anchorId)
                    .put("tag_id", anchor.tagId)
                    .put("label", anchor.label)
                    .put("coordinate_mode", anchor.coordinateMode)
                    .put("lat", anchor.lat ?: JSONObject.NULL)
                    .put("lon", anchor.lon ?: JSONObject.NULL)
                    .put("hacc_m", anchor.haccM ?: JSONObject.NULL)
                    .put("created_month", anchor.createdMonth),
            )
        }
        // The whole list is rewritten as one JSON array string under a single key.
        prefs(context).edit().putString(KEY_ANCHORS, array.toString()).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun JSONObject.optNullableDouble(key: String): Double? {
        // Absent and explicit-null keys both give null, so stored nulls round-trip to Kotlin
        // nulls.
        return if (has(key) && !isNull(key)) optDouble(key) else null
    }
}
