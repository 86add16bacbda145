/*
 * Converts a RecordingCheckpoint to UTF-8 JSON bytes and back using org.json. encode writes a
 * version number alongside each field under snake_case keys. decode reads the same keys, rejects
 * any other version, and then rebuilds the checkpoint, so its constructor checks also run on
 * decoded data. Nullable fields are written as JSONObject.NULL and read back through the
 * nullableInt and nullableDouble helpers, so a null survives the round trip.
 */
package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.LocationFix
import com.obvovan.fieldmonitor.core.MagSample
import org.json.JSONArray
import org.json.JSONObject

object RecordingCheckpointCodec {
    /**
     * decode requires an exact match, so changing this makes every previously encoded checkpoint
     * fail to decode.
     */
    private const val VERSION = 1

    fun encode(checkpoint: RecordingCheckpoint): ByteArray {
        val json = JSONObject()
            .put("version", VERSION)
            .put("session_id", checkpoint.sessionId)
            .put("consent_acknowledged", checkpoint.consentAcknowledged)
            .put("consent_policy_version", checkpoint.consentPolicyVersion)
            .put("active_grid_vehicle", checkpoint.activeGridVehicle)
            .put("elapsed_ms", checkpoint.elapsedMs)
            .put("recording_mag_type", checkpoint.recordingMagType ?: JSONObject.NULL)
            .put("gap_count", checkpoint.gapCount)
            .put("longest_gap_s", checkpoint.longestGapS)
            .put("mag_samples", JSONArray(checkpoint.magSamples.map { it.toJson() }))
            .put("location_fixes", JSONArray(checkpoint.locationFixes.map { it.toJson() }))
            .put("anchor_observations", JSONArray(checkpoint.anchorObservations.map { it.toCheckpointJson() }))
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Throws JSONException if the bytes are not valid JSON, or if a required key is missing or has
     * the wrong type. Throws IllegalArgumentException if the version differs or a constructor
     * check fails.
     */
    fun decode(bytes: ByteArray): RecordingCheckpoint {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        require(json.getInt("version") == VERSION)
        return RecordingCheckpoint(
            sessionId = json.getString("session_id"),
            consentAcknowledged = json.getBoolean("consent_acknowledged"),
            consentPolicyVersion = json.getString("consent_policy_version"),
            activeGridVehicle = json.getBoolean("active_grid_vehicle"),
            elapsedMs = json.getLong("elapsed_ms"),
            recordingMagType = json.nullableInt("recording_mag_type"),
            gapCount = json.getInt("gap_count"),
            longestGapS = json.getDouble("longest_gap_s"),
            magSamples = json.getJSONArray("mag_samples").objects().map {
                // These keys mirror MagSample.toJson, so renaming a key on one side only makes
                // decode throw.
                MagSample(
                    timeMs = it.getDouble("time_ms"),
                    xUt = it.getDouble("x_ut"),
                    yUt = it.getDouble("y_ut"),
                    zUt = it.getDouble("z_ut"),
                )
            },
            locationFixes = json.getJSONArray("location_fixes").objects().map {
                // altitude_m is the only nullable fix field, matching the NULL written by
                // LocationFix.toJson.
                LocationFix(
                    timeMs = it.getDouble("time_ms"),
                    lat = it.getDouble("lat"),
                    lon = it.getDouble("lon"),
                    altitudeM = it.nullableDouble("altitude_m"),
                    horizontalAccuracyM = it.getDouble("hacc_m"),
                    speedMps = it.getDouble("speed_mps"),
                )
            },
            anchorObservations = json.getJSONArray("anchor_observations").objects().map {
                // lat, lon and hacc_m are each read independently, so an observation with only
                // some coordinates set decodes exactly as it was written.
                AnchorObservation(
                    anchorId = it.getString("anchor_id"),
                    tagId = it.getInt("tag_id"),
                    orderIndex = it.getInt("order_index"),
                    confidence = it.getDouble("confidence"),
                    coordinateMode = it.getString("coordinate_mode"),
                    lat = it.nullableDouble("lat"),
                    lon = it.nullableDouble("lon"),
                    haccM = it.nullableDouble("hacc_m"),
                )
            },
        )
    }

    private fun MagSample.toJson(): JSONObject =
        JSONObject()
            .put("time_ms", timeMs)
            .put("x_ut", xUt)
            .put("y_ut", yUt)
            .put("z_ut", zUt)

    private fun LocationFix.toJson(): JSONObject =
        JSONObject()
            .put("time_ms", timeMs)
            .put("lat", lat)
            .put("lon", lon)
            .put("altitude_m", altitudeM ?: JSONObject.NULL)
            .put("hacc_m", horizontalAccuracyM)
            .put("speed_mps", speedMps)

    private fun AnchorObservation.toCheckpointJson(): JSONObject =
        JSONObject()
            .put("anchor_id", anchorId)
            .put("tag_id", tagId)
            .put("order_index", orderIndex)
            .put("confidence", confidence)
            .put("coordinate_mode", coordinateMode)
            .put("lat", lat ?: JSONObject.NULL)
            .put("lon", lon ?: JSONObject.NULL)
            .put("hacc_m", haccM ?: JSONObject.NULL)

    /**
     * An empty array yields an empty list, and getJSONObject throws if any element is not an
     * object.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either case yields
     * null rather than an exception.
     */
    private fun JSONObject.nullableDouble(key: String): Double? =
        if (isNull(key)) null else getDouble(key)

    private fun JSONObject.nullableInt(key: String): Int? =
        if (isNull(key)) null else getInt(key)
}
