// Stand-in for ARCore's Session (see ArCoreApk.kt). update() gives a tracking camera and an Earth
// whose geospatial pose is the device's last known GPS fix; with no fix the Earth is not tracking.
package com.google.ar.core

import android.content.Context
import android.location.LocationManager
import com.google.ar.core.exceptions.CameraNotAvailableException

class Session(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var config: Config? = null
    private var resumed = false
    private var closed = false

    var earth: Earth? = null
        private set

    /**
     * Always true; ARCore answers per device.
     */
    fun isGeospatialModeSupported(mode: Config.GeospatialMode): Boolean = true

    fun configure(config: Config) {
        this.config = config
    }

    fun resume() {
        if (closed) throw CameraNotAvailableException()
        resumed = true
    }

    fun pause() {
        resumed = false
    }

    fun close() {
        resumed = false
        closed = true
    }

    fun setCameraTextureName(textureId: Int) = Unit

    fun setDisplayGeometry(rotation: Int, widthPx: Int, heightPx: Int) = Unit

    fun update(): Frame {
        // ARCore throws SessionPausedException here.
        if (!resumed) throw IllegalStateException("session not resumed")
        earth = if (config?.geospatialMode == Config.GeospatialMode.ENABLED) {
            Earth(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        } else {
            null
        }
        return Frame(Camera(TrackingState.TRACKING))
    }
}
