/*
 * A request either starts now, queues while possibly displacing the previous waiting token, or
 * waits on an existing token.
 */
package com.obvovan.fieldmonitor

sealed interface NearbyRequestPlan {
    data class Start(val token: NearbyRequestToken) : NearbyRequestPlan

    data class Queue(
        val token: NearbyRequestToken,
        val replaced: NearbyRequestToken?
    ) : NearbyRequestPlan

    data class Wait(val token: NearbyRequestToken) : NearbyRequestPlan
}
