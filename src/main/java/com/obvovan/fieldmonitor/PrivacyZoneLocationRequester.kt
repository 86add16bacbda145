/*
 * Gets one usable location fix and reports it once through a callback. Each fix is judged by
 * PrivacyZoneActivationPolicy.evaluateFix. request() first checks the enabled GPS and network
 * providers' last known fixes, and it delivers the youngest Ready one at once. If there is none,
 * it subscribes one listener to every enabled provider and arms a 10 s timeout on the main looper.
 * The first Ready update wins; otherwise the timeout reports the latest rejection. The listener,
 * timeout, callback and lastRejection fields describe the single active request, and cancel() and
 * complete() clear them together.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Requests one fresh local fix, preferring a usable cached fix before listening for updates. */
internal class PrivacyZoneLocationRequester(context: Context) {
    private val locationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private var listener: LocationListener? = null
    private var timeout: Runnable? = null
    private var callback: ((PrivacyZoneFixDecision) -> Unit)? = null
    /**
     * Holds the most recent rejection, so the timeout can give the real reason instead of the
     * generic timeout message.
     */
    private var lastRejection: PrivacyZoneFixDecision.Rejected? = null

    /**
     * This is true only while listener updates are subscribed. The cached-fix path completes
     * before a listener exists, so it never sets this.
     */
    val isRunning: Boolean get() = listener != null

    fun request(result: (PrivacyZoneFixDecision) -> Unit) {
        // Starting a new request drops the previous one's listener, timeout and callback without
        // ever invoking that callback.
        cancel()
        callback = result
        // A provider whose enabled check throws counts as disabled.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { provider -> runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false) }
        if (providers.isEmpty()) {
            complete(PrivacyZoneFixDecision.Rejected("privacy_zone_provider_unavailable", "Zone not created: enable a location provider and try again."))
            return
        }
        // This uses the same elapsed-realtime clock as fixElapsedRealtimeMs in toCandidate, so fix
        // ages stay comparable across reboots of wall time.
        val now = SystemClock.elapsedRealtime()
        val cached = providers.mapNotNull { provider ->
            val fix = runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
            fix?.let { PrivacyZoneActivationPolicy.evaluateFix(it.toCandidate(), now) }
        }
        // The youngest Ready fix is delivered. For example, if GPS gives a fix 4000 ms old and
        // network gives one 1500 ms old, the network fix is delivered.
        cached.filterIsInstance<PrivacyZoneFixDecision.Ready>().minByOrNull { ready -> ready.ageMs }?.let { ready ->
            complete(ready)
            return
        }
        // This is the first cached rejection in provider order, GPS before network, and it is kept
        // as the fallback reason.
        lastRejection = cached.filterIsInstance<PrivacyZoneFixDecision.Rejected>().firstOrNull()
        val nextListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // A Ready update completes the request, which also removes this listener. A
                // Rejected update only replaces lastRejection and keeps listening.
                when (val decision = PrivacyZoneActivationPolicy.evaluateFix(location.toCandidate(), SystemClock.elapsedRealtime())) {
                    is PrivacyZoneFixDecision.Ready -> complete(decision)
                    is PrivacyZoneFixDecision.Rejected -> lastRejection = decision
                }
            }
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
            @Deprecated("Deprecated Android callback retained for old provider compatibility")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }
        listener = nextListener
        // Every provider is attempted, because subscribed is computed before the OR. Zero interval
        // and distance ask for every update.
        val accepted = providers.fold(false) { anyAccepted, provider ->
            val subscribed = try {
                locationManager.requestLocationUpdates(provider, 0L, 0f, nextListener)
                true
            } catch (_: SecurityException) {
                false
            } catch (_: IllegalArgumentException) {
                false
            }
            anyAccepted || subscribed
        }
        // complete() runs cancel(), so a listener that no provider accepted is still passed to
        // removeUpdates, and that call's failures are ignored.
        if (!accepted) {
            complete(PrivacyZoneFixDecision.Rejected("privacy_zone_fix_unavailable", "Zone not created: current location is unavailable."))
            return
        }
        val nextTimeout = Runnable {
            complete(lastRejection ?: PrivacyZoneFixDecision.Rejected("privacy_zone_fix_timeout", "Zone not created: no fresh GPS fix within 10 s."))
        }
        timeout = nextTimeout
        handler.postDelayed(nextTimeout, 10_000L)
    }

    /**
     * On an idle requester every step does nothing.
     */
    fun cancel() {
        timeout?.let(handler::removeCallbacks)
        timeout = null
        listener?.let { installed -> runCatching { locationManager.removeUpdates(installed) } }
        listener = null
        callback = null
        lastRejection = null
    }

    /**
     * The callback is captured before cancel() nulls it. A second completion for the same request
     * then finds no callback. The callback runs after the state is cleared, so a callback that
     * calls request() again is not wiped.
     */
    private fun complete(decision: PrivacyZoneFixDecision) {
        val current = callback
        cancel()
        current?.invoke(decision)
    }

    /**
     * Nanoseconds become milliseconds by truncation, so 12_345_678_901 ns becomes 12_345 ms.
     * Accuracy is null when the fix reports none.
     */
    private fun Location.toCandidate(): PrivacyZoneFixCandidate = PrivacyZoneFixCandidate(
        lat = latitude,
        lon = longitude,
        haccM = if (hasAccuracy()) accuracy.toDouble() else null,
        fixElapsedRealtimeMs = elapsedRealtimeNanos / 1_000_000L,
    )
}
