package com.obvovan.fieldmonitor

/** Thread-safe publication point for the current [CellLayerModel]. Readers
 * take one volatile snapshot; a candidate replaces the current model unless
 * its generation is older.
 */
class CellLayerModelHandoff(initial: CellLayerModel = CellLayerModel()) {
    @Volatile private var current: CellLayerModel = initial

    fun snapshot(): CellLayerModel = current

    /**
     * Equal generations still replace, so a same-generation rebuild is published; the lock makes
     * compare and set one step.
     */
    fun offer(candidate: CellLayerModel): Boolean = synchronized(this) {
        if (candidate.generation < current.generation) return false
        current = candidate
        true
    }
}
