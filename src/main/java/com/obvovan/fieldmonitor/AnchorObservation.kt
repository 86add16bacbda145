/*
 * Builds the JSON record for one detected anchor, choosing a GPS or a local pose.
 */
package com.obvovan.fieldmonitor

import org.json.JSONObject

data class AnchorObservation(
    val anchorId: String,
    val tagId: Int,
    val orderIndex: Int,
    val confidence: Double,
    val coordinateMode: String,
    val lat: Double?,
    val lon: Double?,
    val haccM: Double?,
) {
    fun toJson(): JSONObject {
        val pose = JSONObject()
        // The GPS pose needs the mode to be "gps" and both coordinates present; a missing accuracy
        // is written as an explicit JSON null.
        if (coordinateMode == "gps" && lat != null && lon != null) {
            pose.put("lat", lat)
            pose.put("lon", lon)
            pose.put("hacc_m", haccM ?: JSONObject.NULL)
        } else {
            // Any other case, including "gps" without coordinates, falls back to a zero local pose
            // at the origin.
            pose.put("x_m", 0.0)
            pose.put("y_m", 0.0)
            pose.put("z_m", 0.0)
        }

        return JSONObject()
            .put("anchor_id", anchorId)
            .put("tag_id", tagId)
            .put("order_index", orderIndex)
            .put("coordinate_mode", coordinateMode)
            .put("pose", pose)
            .put("confidence", confidence)
            .put("raw_image_exported", false)
    }
}
