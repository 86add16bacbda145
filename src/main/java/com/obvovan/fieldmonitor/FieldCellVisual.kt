/*
 * Ways a field cell can be drawn: values, omitted marker, outline.
 */
package com.obvovan.fieldmonitor

enum class FieldCellVisual {
    VALUE_RECTS,
    OMITTED_MARKER,
    OUTLINE_ONLY,
}
