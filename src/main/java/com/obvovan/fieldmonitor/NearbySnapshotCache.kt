/*
 * Synchronized map from query key to snapshot, and entries stay until clear removes them all.
 */
package com.obvovan.fieldmonitor

class NearbySnapshotCache {
    private val snapshots = mutableMapOf<NearbyCacheKey, LabNearbySnapshot>()
    
    @Synchronized
    fun get(key: NearbyCacheKey): LabNearbySnapshot? = snapshots[key]
    
    @Synchronized
    fun put(key: NearbyCacheKey, snapshot: LabNearbySnapshot) {
        // Replaces any earlier snapshot stored under the same key.
        snapshots[key] = snapshot
    }
    
    @Synchronized
    fun clear() {
        snapshots.clear()
    }
}
