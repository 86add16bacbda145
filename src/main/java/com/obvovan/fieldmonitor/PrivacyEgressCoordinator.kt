/*
 * Shares one process-wide lease, so all egress and mutation calls go through the same lock.
 */
package com.obvovan.fieldmonitor

internal object PrivacyEgressCoordinator {
    private val lease = PrivacyEgressLease()
    fun <T> withEgress(action: () -> T): T = lease.withEgress(action)
    fun <T> withMutation(action: () -> T): T = lease.withMutation(action)
}
