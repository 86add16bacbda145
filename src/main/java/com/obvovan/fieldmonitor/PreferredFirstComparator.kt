package com.obvovan.fieldmonitor

// Orders the preferred value ahead of all others; the rest keep their relative order.
class PreferredFirstComparator<T>(
    private val preferred: Int?,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements must be Numbers or toInt throws ClassCastException; with no preferred value
        // every pair compares equal.
        val aPenalty = if (preferred != null && a.toInt() == preferred) 0 else 1
        val bPenalty = if (preferred != null && b.toInt() == preferred) 0 else 1
        // A preferred element gets 0 and sorts first; ties return 0, so a stable sort keeps the
        // others' input order.
        return compareValues(aPenalty, bPenalty)
    }

    private fun Any?.toInt(): Int = (this as Number).toInt()
}
