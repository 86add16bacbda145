/*
 * Three coordinate-frame constants, with no fields or methods.
 */
package com.obvovan.fieldmonitor

enum class CoordinateFrame {
    WGS84,
    LOCAL_SESSION,
    ANCHOR_FRAME_FUTURE
}
