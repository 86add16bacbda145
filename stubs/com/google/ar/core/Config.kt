// Stand-in for ARCore's Config (see ArCoreApk.kt).
package com.google.ar.core

class Config(session: Session) {
    enum class GeospatialMode { DISABLED, ENABLED }

    var geospatialMode: GeospatialMode = GeospatialMode.DISABLED
}
