/*
 * Builds the anchor detector once the native libraries are loaded.
 */
package com.obvovan.fieldmonitor

object LabAnchorDetectorProvider {
    @JvmStatic
    fun create(): AnchorFrameDetector = try {
        LabAnchorNativeRuntime.ensureLoaded()
        OpenFtcAprilTagDetector()
    } catch (throwable: Throwable) {
        DiagnosticsLog.error(
            subsystem = DiagnosticsSubsystem.ANCHORS,
            message = "anchor native initialization failed; load_order=opencv_java4,apriltag",
            throwable = throwable,
        )
        throw throwable
    }
}
