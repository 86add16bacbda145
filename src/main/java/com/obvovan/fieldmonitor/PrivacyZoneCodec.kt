/*
 * Converts a zone list to and from UTF-8 JSON bytes holding a format version, a policy marker and
 * one object per zone. Both directions run the policy validation and sort the zones by id, so the
 * stored and returned order does not depend on the input order. Any mismatch or malformed entry
 * throws instead of returning a partial list.
 */
package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.PRIVACY_ZONE_POLICY
import com.obvovan.fieldmonitor.core.PrivacyZone
import com.obvovan.fieldmonitor.core.PrivacyZoneMode
import com.obvovan.fieldmonitor.core.PrivacyZonePolicy
import org.json.JSONArray
import org.json.JSONObject

/** JSON plaintext for encrypted zone storage. */
object PrivacyZoneCodec {
    fun encode(zones: List<PrivacyZone>): ByteArray {
        // Invalid zones are rejected with an IllegalArgumentException before any JSON is built.
        require(PrivacyZonePolicy.validateZones(zones))
        val root = JSONObject()
        root.put("version", 1)
        root.put("policy", PRIVACY_ZONE_POLICY)
        val array = JSONArray()
        for (zone in zones.sortedBy { it.id }) {
            array.put(
                JSONObject().apply {
                    put("id", zone.id)
                    put("center_lat", zone.centerLat)
                    put("center_lon", zone.centerLon)
                    put("radius_m", zone.radiusM)
                    // The mode is stored in lowercase, which matches the only strings decode
                    // accepts.
                    put("mode", zone.mode.name.lowercase())
                    put("label", zone.label)
                },
            )
        }
        root.put("zones", array)
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    fun decode(bytes: ByteArray): List<PrivacyZone> {
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        // The version and policy must match exactly. A blob written under another version or
        // policy marker fails to decode rather than being reinterpreted.
        require(root.getInt("version") == 1)
        require(root.getString("policy") == PRIVACY_ZONE_POLICY)
        val array = root.getJSONArray("zones")
        val zones = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // A missing key, a wrong value type or an unknown mode string throws, which aborts
                // the whole decode.
                add(
                    PrivacyZone(
                        id = item.getString("id"),
                        centerLat = item.getDouble("center_lat"),
                        centerLon = item.getDouble("center_lon"),
                        radiusM = item.getDouble("radius_m"),
                        mode = when (item.getString("mode")) {
                            "strict" -> PrivacyZoneMode.STRICT
                            "balanced" -> PrivacyZoneMode.BALANCED
                            else -> error("unknown privacy zone mode")
                        },
                        label = item.getString("label"),
                    ),
                )
            }
        }
        // The zones are validated again, so stored data that is well-formed JSON but breaks the
        // policy is still refused.
        require(PrivacyZonePolicy.validateZones(zones))
        return zones.sortedBy { it.id }
    }
}
