/*
 * The states a subcell value can take.
 */
package com.obvovan.fieldmonitor

enum class SubcellValueState {
    ABSENT,
    INCLUDED,
    OMITTED
}
