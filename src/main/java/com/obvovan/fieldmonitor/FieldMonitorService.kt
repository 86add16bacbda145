package com.obvovan.fieldmonitor

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SKELETON: replaced by the FieldMonitorService issue. The constants and companion members below
// are the API the screen (MainActivity) will use: keep them.
class FieldMonitorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START_MONITORING = "com.obvovan.fieldmonitor.START_MONITORING"
        const val ACTION_START_RECORDING = "com.obvovan.fieldmonitor.START_RECORDING"
        const val ACTION_STOP_RECORDING = "com.obvovan.fieldmonitor.STOP_RECORDING"
        const val ACTION_DISCARD_CHECKPOINT = "com.obvovan.fieldmonitor.DISCARD_CHECKPOINT"
        const val ACTION_ADD_ANCHOR = "com.obvovan.fieldmonitor.ADD_ANCHOR"
        const val EXTRA_ATTEMPT_ID = "attempt_id"
        const val EXTRA_ATTEMPT_REF = "attempt_ref"
        const val EXTRA_START_KIND = "start_kind"
        const val EXTRA_VEHICLE_GRID = "vehicle_grid"
        const val EXTRA_CONSENT_ACKNOWLEDGED = "consent_acknowledged"
        const val EXTRA_CONSENT_POLICY_VERSION = "consent_policy_version"
        const val EXTRA_UNREADABLE_ACKNOWLEDGED = "unreadable_acknowledged"
        const val EXTRA_ANCHOR_ID = "anchor_id"

        /** The intent that asks the service to start recording with this attempt. */
        internal fun startRecordingIntent(context: Context, attempt: RecordingStartAttempt): Intent = TODO()

        /** Adds the observer and calls it at once with the current snapshot, on the main thread. */
        fun observe(observer: (RecordingSnapshot) -> Unit): Unit = TODO()

        fun removeObserver(observer: (RecordingSnapshot) -> Unit): Unit = TODO()
    }
}
