package com.obvovan.fieldmonitor

/**
 * Whether a subcell value is absent, included or omitted.
 */
internal enum class SubcellValueState {
    ABSENT,
    INCLUDED,
    OMITTED
}
