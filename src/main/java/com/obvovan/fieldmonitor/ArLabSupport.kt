/*
 * Reports ARCore availability for this device as a status label and a go/no-go flag. Both methods
 * query ArCoreApk separately on each call.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import com.google.ar.core.ArCoreApk

object ArLabSupport {
    fun availabilityLabel(context: Context): String {
        val availability = ArCoreApk.getInstance().checkAvailability(context)
        return when {
            availability.isSupported -> "ARCore supported on this device"
            // A transient result means the check is still in progress.
            availability.isTransient -> "ARCore availability still checking"
            else -> "ARCore unsupported on this device"
        }
    }

    fun canAttempt(context: Context): Boolean {
        val availability = ArCoreApk.getInstance().checkAvailability(context)
        // Transient states are allowed, so an attempt can go ahead before the check has settled.
        return availability.isSupported || availability.isTransient
    }
}
