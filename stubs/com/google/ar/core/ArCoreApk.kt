// Stand-in for Google ARCore (com.google.ar:core), which no registry here serves: only the members
// that ArLabActivity and ArLabSupport call. ARCore counts as installed and supported.
package com.google.ar.core

import android.app.Activity
import android.content.Context

class ArCoreApk private constructor() {
    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    enum class Availability(val isSupported: Boolean, val isTransient: Boolean) {
        SUPPORTED_INSTALLED(true, false),
        UNKNOWN_CHECKING(false, true),
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false, false),
    }

    /**
     * Always supported here; ARCore checks the device.
     */
    fun checkAvailability(context: Context): Availability = Availability.SUPPORTED_INSTALLED

    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus =
        InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}
