package com.obvovan.fieldmonitor

/**
 * Map display modes. [FIELD] draws each cell according to its subcell value state.
 */
enum class BubbleMapMode { VALUE, STATUS, FIELD }
