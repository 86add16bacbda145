package com.obvovan.fieldmonitor.core

/**
 * Horizontal accuracy buckets, each with a label and a sort order.
 */
enum class HaccBucket(val label: String, val order: Int) {
    /**
     * order gives a sort position from the tightest bucket to UNKNOWN last, separate from the
     * declaration.
     */
    LE_3M("le_3m", 0),
    GT_3_LE_5M("gt_3_le_5m", 1),
    GT_5_LE_10M("gt_5_le_10m", 2),
    GT_10_LE_20M("gt_10_le_20m", 3),
    GT_20M("gt_20m", 4),
    UNKNOWN("unknown", 5);
}
