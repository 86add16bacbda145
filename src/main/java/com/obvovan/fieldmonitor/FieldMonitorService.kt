package com.obvovan.fieldmonitor

import android.app.Service
import android.content.Intent
import android.os.IBinder

// SKELETON: replaced by the FieldMonitorService issue.
class FieldMonitorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START_MONITORING = "com.obvovan.fieldmonitor.START_MONITORING"

        fun observe(observer: (RecordingSnapshot) -> Unit): Unit = TODO()

        fun removeObserver(observer: (RecordingSnapshot) -> Unit): Unit = TODO()
    }
}
