/*
 * Loads the two native libraries that tag detection needs, once per instance, with calls
 * serialised so concurrent callers cannot load twice.
 */
package com.obvovan.fieldmonitor

class AnchorNativeLibraryInitializer(
    private val loadLibrary: (String) -> Unit,
) {
    private var loaded = false

    @Synchronized
    fun ensureLoaded() {
        // Later calls return at once, so each library is requested at most once per instance.
        if (loaded) {
            return
        }

        // The OpenCV library is requested before the tag library.
        loadLibrary("opencv_java4")
        loadLibrary("apriltag")
        loaded = true
    }
}
