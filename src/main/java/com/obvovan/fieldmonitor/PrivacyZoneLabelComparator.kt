/*
 * Orders privacy zones by label, using the id for a zone with a blank label, in case-sensitive
 * natural String order.
 */
package com.obvovan.fieldmonitor

import com.obvovan.fieldmonitor.core.PrivacyZone

internal class PrivacyZoneLabelComparator : Comparator<PrivacyZone> {
    override fun compare(first: PrivacyZone, second: PrivacyZone): Int =
        compareValues(
            first.label.ifBlank { first.id },
            second.label.ifBlank { second.id },
        )
}
