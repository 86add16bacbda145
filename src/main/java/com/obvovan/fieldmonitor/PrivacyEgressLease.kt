/*
 * Fair read-write lock: egress actions may run together, while a mutation waits for them and
 * excludes all others.
 */
package com.obvovan.fieldmonitor

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

internal class PrivacyEgressLease {
    private val lock = ReentrantReadWriteLock(true)

    fun <T> withEgress(action: () -> T): T = lock.readLock().withLock(action)

    fun <T> withMutation(action: () -> T): T = lock.writeLock().withLock(action)
}
