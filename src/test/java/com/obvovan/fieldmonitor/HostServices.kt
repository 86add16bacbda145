package com.obvovan.fieldmonitor

import android.app.Service
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Stands in for the host's service manager: under Robolectric Context.startService only records
 * the intent, so deliver() hands each recorded intent to the service it names, created on its
 * first intent and kept, one instance per service class as the host keeps it.
 */
class HostServices {
    private val controllers = linkedMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** Delivers every intent started since the last call, then runs the main looper. */
    fun deliver() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = controllers.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>): T? = controllers[type.name]?.get() as T?

    /** Ends the service as the host does when it destroys it (for example under memory pressure). */
    fun destroy(type: Class<out Service>) {
        controllers.remove(type.name)?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
