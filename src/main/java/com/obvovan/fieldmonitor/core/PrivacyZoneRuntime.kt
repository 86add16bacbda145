package com.obvovan.fieldmonitor.core

import java.util.concurrent.CopyOnWriteArraySet

object PrivacyZoneRuntime {
    /**
     * A copy-on-write set lets listeners be added or removed while a notification is iterating,
     * and ignores duplicate registrations.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    fun addChangeListener(listener: () -> Unit) {
        listeners += listener
    }

    fun removeChangeListener(listener: () -> Unit) {
        listeners -= listener
    }

    internal fun notifyChanged() {
        listeners.forEach { listener ->
            // A failing listener is ignored so the remaining listeners still run.
            runCatching { listener() }
        }
    }
}
