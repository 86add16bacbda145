// Stand-in for ARCore's Frame, Camera, Coordinates2d and TrackingState (see ArCoreApk.kt).
package com.google.ar.core

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }

class Camera(val trackingState: TrackingState)

class Frame(val camera: Camera) {
    /** Maps normalized device coordinates (-1..1, y up) to texture coordinates (0..1, v down). */
    fun transformCoordinates2d(
        inputType: Coordinates2d,
        input: FloatArray,
        outputType: Coordinates2d,
        output: FloatArray,
    ) {
        // Ignores both types, unlike ARCore.
        for (index in input.indices step 2) {
            output[index] = (input[index] + 1f) / 2f
            output[index + 1] = (1f - input[index + 1]) / 2f
        }
    }
}
