// Stand-in for ARCore's Earth and GeospatialPose (see ArCoreApk.kt): the pose is the given GPS fix,
// its bearing taken as the heading.
package com.google.ar.core

import android.location.Location

class Earth(fix: Location?) {
    enum class EarthState { ENABLED }

    val earthState: EarthState = EarthState.ENABLED
    val trackingState: TrackingState = if (fix == null) TrackingState.PAUSED else TrackingState.TRACKING
    val cameraGeospatialPose: GeospatialPose = GeospatialPose(
        latitude = fix?.latitude ?: 0.0,
        longitude = fix?.longitude ?: 0.0,
        horizontalAccuracy = fix?.takeIf { it.hasAccuracy() }?.accuracy?.toDouble() ?: Double.MAX_VALUE,
        heading = fix?.takeIf { it.hasBearing() }?.bearing?.toDouble() ?: 0.0,
        headingAccuracy = fix?.takeIf { it.hasBearingAccuracy() }?.bearingAccuracyDegrees?.toDouble()
            ?: 180.0,
    )
}

class GeospatialPose(
    val latitude: Double,
    val longitude: Double,
    val horizontalAccuracy: Double,
    val heading: Double,
    val headingAccuracy: Double,
)
