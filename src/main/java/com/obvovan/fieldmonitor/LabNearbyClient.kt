package com.obvovan.fieldmonitor

import android.content.Context

// SKELETON: replaced by the lab server and LabNearbyClient issue.
object LabNearbyClient {
    fun maybeFetchUsingSavedSettings(
        context: Context,
        lat: Double,
        lon: Double,
        accuracyM: Double,
        radiusM: Double,
        onSnapshot: (LabNearbySnapshot) -> Unit,
    ): Unit = TODO()

    fun cached(): LabNearbySnapshot = TODO()

    fun invalidate(): Unit = TODO()
}
