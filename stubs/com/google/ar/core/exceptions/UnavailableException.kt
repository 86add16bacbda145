// Stand-in for ARCore's exceptions (see ArCoreApk.kt).
package com.google.ar.core.exceptions

open class UnavailableException(message: String? = null) : Exception(message)

class CameraNotAvailableException(message: String? = null) : Exception(message)
