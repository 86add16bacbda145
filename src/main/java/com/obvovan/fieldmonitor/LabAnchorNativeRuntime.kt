/*
 * Loads the anchor native libraries through the initializer and logs success once per process.
 */
package com.obvovan.fieldmonitor

internal object LabAnchorNativeRuntime {
    private val initializer = AnchorNativeLibraryInitializer(System::loadLibrary)
    private var successLogged = false

    @Synchronized
    fun ensureLoaded() {
        initializer.ensureLoaded()
        // This is reached only after loading returns normally; a throw leaves the flag false, so a
        // later successful call still logs.
        if (!successLogged) {
            DiagnosticsLog.info(
                subsystem = DiagnosticsSubsystem.ANCHORS,
                message = "anchor native libraries loaded order=opencv_java4,apriltag",
            )
            successLogged = true
        }
    }
}
