/*
 * Detects 36h11 AprilTags in a grayscale luma plane through a native detector handle created once
 * per instance. detectLuma repacks strided rows into a tight buffer, copies it into a
 * single-channel Mat, runs detection and maps each result to an AnchorDetection with its margin
 * floored at zero; close frees the handle.
 */
package com.obvovan.fieldmonitor

import org.opencv.core.CvType
import org.opencv.core.Mat
import org.openftc.apriltag.AprilTagDetectorJNI

internal class OpenFtcAprilTagDetector : AnchorFrameDetector {
    private var detector: Long = AprilTagDetectorJNI.createApriltagDetector(
        AprilTagDetectorJNI.TagFamily.TAG_36h11.string,
        2.0f,
        1,
    )

    override fun detectLuma(width: Int, height: Int, rowStride: Int, luma: ByteArray): List<AnchorDetection> {
        // Once close has zeroed the handle, or for an empty frame size, no native call is made and
        // an empty list is returned.
        if (width <= 0 || height <= 0 || detector == 0L) return emptyList()
        val mat = Mat(height, width, CvType.CV_8UC1)
        try {
            // With width 640 and rowStride 704, row 2 copies bytes 1408..2047 to 1280..1919; a row
            // that would run past luma is skipped and stays zero.
            val packed = if (rowStride == width) luma else ByteArray(width * height).also { output ->
                for (row in 0 until height) {
                    val input = row * rowStride
                    val destination = row * width
                    if (input + width <= luma.size && destination + width <= output.size) {
                        System.arraycopy(luma, input, output, destination, width)
                    }
                }
            }
            mat.put(0, 0, packed)
            // Rough intrinsics: focal length taken as the frame width, principal point at the frame centre.
            return AprilTagDetectorJNI.runAprilTagDetectorSimple(
                detector,
                mat,
                0.2,
                width.toDouble(),
                width.toDouble(),
                width.toDouble() / 2.0,
                height.toDouble() / 2.0,
            ).map { detection ->
                AnchorDetection(
                    detection.id,
                    detection.decisionMargin.toDouble().coerceAtLeast(0.0),
                    detection.center?.x,
                    detection.center?.y,
                )
            }
        } finally {
            // Frees the Mat's native buffer even when detection throws.
            mat.release()
        }
    }

    override fun close() {
        if (detector != 0L) {
            AprilTagDetectorJNI.releaseApriltagDetector(detector)
            detector = 0L
        }
    }
}
