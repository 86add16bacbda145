/*
 * Contract for finding anchor tags in one greyscale camera frame.
 */
package com.obvovan.fieldmonitor

interface AnchorFrameDetector : AutoCloseable {
    fun detectLuma(width: Int, height: Int, rowStride: Int, luma: ByteArray): List<AnchorDetection>
}
