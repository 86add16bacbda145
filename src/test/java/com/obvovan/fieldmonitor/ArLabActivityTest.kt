/*
 * Runs the AR lab screen under Robolectric against a lab server started with the same token that
 * the test saves through the panel and uploads with. The main test prepares several things: a
 * synced walk package, the AR settings, granted permissions, a magnetometer and a sticky battery
 * broadcast. It then feeds two sensor events and one location, draws an AR frame, and reads the
 * panel's status, pose and counter lines along with the overlay's drawn texts and rectangles. The
 * second test checks that a denied permission request is not repeated on resume. Two private
 * helpers read one panel line and record what a view draws.
 */
package com.obvovan.fieldmonitor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.obvovan.fieldmonitor.stubs.AndroidKeyStoreProvider
import com.obvovan.fieldmonitor.stubs.LabServerStandIn
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ArLabActivityTest {
    /**
     * The shared application is where settings, permissions, sensors and broadcasts are set, and
     * it is what the activity later reads them from.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: LabServerStandIn

    @Before
    fun setUp() {
        // Each test starts with the provider installed and LabNearbyClient.invalidate() called, so
        // client state from an earlier test is not carried over.
        AndroidKeyStoreProvider.install()
        LabNearbyClient.invalidate()
        // This token must equal the one saved through the panel and used for the upload in the
        // test; tearDown closes this server after every test.
        server = LabServerStandIn.start("lab-token-7")
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun arLabRun_showsPoseServiceCountersAndNearbyPlates() {
        // A synced walk, and the settings the AR notice and the permission prompt leave behind.
        val settings = Robolectric.buildActivity(Activity::class.java).setup().get()
        saveTokenThroughPanel(settings, "lab-token-7")
        // The package is written under filesDir/packages and uploaded before the activity starts,
        // so it is already on the server when nearby plates are looked up.
        val walk = writeWalkPackage(File(app.filesDir, "packages"), "walk-1.magpkg")
        uploadThroughGuard(app, walk, "lab-token-7")
        // The package's cell count is what every later "nearby=" and "nearby plates=" check
        // expects, so the whole package has to come back as nearby.
        val cells = LocalPackageRepository.parseFile(walk).cells.size
        UiSettings.setArGeospatialEnabled(app, true)
        UiSettings.setArPrivacyAccepted(app, true)
        // Both permissions are granted up front; the second test shows the activity reporting AR
        // unavailable when they are denied.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // The magnetometer is added to the sensor manager before the activity is built; its events
        // are sent to listeners through the same shadow below.
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        val sensors = app.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(magnetometer)
        // A sticky ACTION_BATTERY_CHANGED with level 80 of scale 100 is what the counters line
        // later shows as battery=80%.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
        // A phone that has been on for a while: the nearby throttle counts from boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))

        val host = HostServices()
        val controller = Robolectric.buildActivity(ArLabActivity::class.java).setup()
        val activity = controller.get()
        host.deliver()
        // Each event carries (0, 20, -sqrt(uT^2 - 400)), so its magnitude is exactly uT; for 48.0
        // uT the z value is about -43.63. The two events give mag=2, and the counters line reports
        // 48.4 as the median.
        listOf(48.0f, 48.4f).forEach { uT ->
            val event = SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(floatArrayOf(0f, 20f, -(uT * uT - 400f).let { kotlin.math.sqrt(it) }))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
            shadowOf(sensors).sendSensorEventToListeners(event, magnetometer)
        }
        // Adding 10 / 111,320 degrees of latitude, with one degree taken as 111,320 m, puts the
        // phone about 10 m north of the walk. It faces 90 degrees (east) within 5 degrees, with 3
        // m accuracy; these are the values the pose line prints.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = WALK_LAT + 10.0 / 111_320.0
            longitude = WALK_LON
            accuracy = 3f
            bearing = 90f
            bearingAccuracyDegrees = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Running the posted main-looper work lets the location reach the activity; no frame has
        // been drawn yet, so the status still waits for a pose.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("AR session running; waiting for VPS pose", activity.text(1))

        drawArFrame(activity)
        // The test idles until the counters line shows the full cell count, so the assertions
        // below see the finished nearby result rather than an earlier one.
        idleUntil { activity.text(3).endsWith("nearby=$cells") }

        assertEquals("AR accuracy OK; earth=ENABLED; tracking=true", activity.text(1))
        assertEquals("lat=50.087590, lon=14.421300, hacc=3.0m, heading=90deg +/-5.0", activity.text(2))
        assertEquals("mag=2; gaps=0; median=48.4 uT; battery=80%; nearby=$cells", activity.text(3))
        // The overlay is found by class simple name, and the !! fails the test if no such view is
        // in the window.
        val overlay = activity.window.decorView.find { it.javaClass.simpleName == "ArOverlayView" }!!
        val (texts, plates) = overlay.drawn()
        assertEquals("nearby plates=$cells; frame=wgs84", texts.last())
        // Facing east from 10 m north of the walk, every cell lies to the right of the centre.
        assertTrue(plates.isNotEmpty() && plates.all { (x, _) -> x > overlay.width / 2f })
        controller.pause().stop().destroy()
    }

    @Test
    fun deniedPermissions_areNotAskedForAgainOnResume() {
        UiSettings.setArGeospatialEnabled(app, true)
        UiSettings.setArPrivacyAccepted(app, true)
        val controller = Robolectric.buildActivity(ArLabActivity::class.java).setup()
        val asked = shadowOf(controller.get()).lastRequestedPermission
        // The denial reuses the request code and permissions that were asked for, with one
        // PERMISSION_DENIED result for each of the two permissions.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        controller.pause().resume()
        // assertSame holds only if resuming made no new request, since a new request would replace
        // lastRequestedPermission.
        assertSame(asked, shadowOf(controller.get()).lastRequestedPermission)
        assertEquals("AR unavailable: camera and precise location are required", controller.get().text(1))
        controller.pause().stop().destroy()
    }

    /** The panel's lines: 0 title, 1 status, 2 pose, 3 counters. */
    private fun ArLabActivity.text(line: Int): String =
        (window.decorView.find { it is TextView && it.text.startsWith("AR Lab View") }!!.parent as android.view.ViewGroup)
            .let { panel -> (panel.getChildAt(line + 1) as TextView).text.toString() }

    /** The texts the view draws, and the centres of the rectangles (the plates). */
    private fun View.drawn(): Pair<List<String>, List<Pair<Float, Float>>> {
        val texts = mutableListOf<String>()
        val plates = mutableListOf<Pair<Float, Float>>()
        // The view draws into a 1080x1920 bitmap canvas whose drawText and drawRect record their
        // arguments instead of painting, so only those two calls are captured, in call order;
        // texts.last() is therefore the last text drawn.
        draw(object : Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts += text
            }

            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                // Each rectangle is kept as its centre: a rect spanning 600 to 700 across and 100
                // to 200 down is stored as (650, 150).
                plates += (left + right) / 2 to (top + bottom) / 2
            }
        })
        return texts to plates
    }
}
