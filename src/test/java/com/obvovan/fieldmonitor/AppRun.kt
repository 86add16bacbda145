package com.obvovan.fieldmonitor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.opengl.GLSurfaceView
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obvovan.fieldmonitor.stubs.AndroidKeyStoreProvider
import com.obvovan.fieldmonitor.stubs.LabServerStandIn
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.math.cos
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor

/**
 * Starts the app under Robolectric, the host here: installs the device keystore stand-in, starts
 * the lab server stand-in, launches MainActivity, plays the input in -Dapp.input (commands split
 * by ';') and prints what each one changed on the screen, then the whole screen. Not a test: run
 * it with `./build test -Dtest=AppRun -Dapp.input="..."` (README.md lists the commands).
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        // With no app.input the driver only opens the app and prints the screen.
        val input = System.getProperty("app.input", "").split(';').map(String::trim).filter(String::isNotEmpty)
        LabServerStandIn.start(System.getProperty("app.labToken", "lab-token")).use {
            AppDriver().use { driver ->
                var shown = driver.screenLines()
                input.forEach { command ->
                    driver.play(command)
                    // Only lines absent from the previous screen are printed. Lines that vanished
                    // are not shown, and a line already on screen is hidden even if it reappears.
                    println("=== $command: ${driver.screenLines().filterNot(shown::contains).joinToString(" | ")}")
                    shown = driver.screenLines()
                }
                println("=== screen (${driver.screen.javaClass.simpleName})")
                shown.forEach(::println)
            }
        }
    }
}

/**
 * Plays the user and the phone's sensors against the app as the host runs it: MainActivity
 * launched, started services handed to the host, started AR Lab screens shown.
 */
class AppDriver : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val host = HostServices()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
    /**
     * This is the field in µT that each sample carries until a "mag" command changes it. Its
     * magnitude is about 45.4 µT.
     */
    private var field = floatArrayOf(20f, 8f, -40f)
    private var fix: Location? = null
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    val screen: Activity get() = screens.last().get()

    init {
        AndroidKeyStoreProvider.install()
        shadowOf(sensors).addSensor(magnetometer)
        // Granting up front means the app never has to ask for these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        // This sticky broadcast reports the battery at 80 of 100, which is 80 %.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
        open()
    }

    /** Launches MainActivity on top, as tapping the launcher icon does. */
    fun open() {
        // setup() runs create, start and resume.
        screens.addLast(Robolectric.buildActivity(MainActivity::class.java).setup())
        settle()
    }

    /** Closes every screen and the service, as the host does when the app's process ends. */
    override fun close() {
        // Closes screens from the top down, as the host would.
        screens.reversed().forEach { it.pause().stop().destroy() }
        host.destroy(FieldMonitorService::class.java)
    }

    /** Plays one command (README.md lists them), then lets the host run. */
    fun play(command: String) {
        val words = command.split(Regex("\\s+"))
        val args = words.drop(1)
        when (words[0]) {
            "location" -> locate(args[0].toDouble(), args[1].toDouble(), args.getOrNull(2)?.toFloat() ?: 4f)
            "mag" -> {
                field = floatArrayOf(args[0].toFloat(), args[1].toFloat(), args[2].toFloat())
                // Each event first advances the looper 100 ms, so samples arrive at 10 Hz of
                // looper time.
                repeat(args.getOrNull(3)?.toInt() ?: 1) { magEvent() }
            }
            "walk" -> walk(args[0].toInt(), args.getOrNull(1) ?: "east")
            "wait" -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(args[0].toLong()))
                // Lets work on other threads (a sync, a nearby query) post its result.
                Thread.sleep(500)
            }
            "click" -> click(args.joinToString(" "))
            "type" -> (screen.window.decorView.find { it is EditText } as EditText).setText(args.joinToString(" "))
            "frame" -> {
                // This cast fails unless the top screen is ArLabActivity.
                drawArFrame(screen as ArLabActivity)
                Thread.sleep(500)
            }
            "back" -> {
                // The host resumes the screen below once the top one closes.
                screens.removeLast().pause().stop().destroy()
                screens.last().resume()
            }
            else -> error("unknown command: ${words[0]}")
        }
        settle()
    }

    private fun locate(lat: Double, lon: Double, accuracyM: Float) {
        fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = accuracyM
            // The fixed speed of 1.4 m/s matches the pace walk() moves at. The fix carries both a
            // wall-clock time and an elapsed-realtime stamp.
            speed = 1.4f
            bearing = 90f
            bearingAccuracyDegrees = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    private fun magEvent() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // clone() gives each event its own copy of the values.
        val event = SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(field.clone())
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
        shadowOf(sensors).sendSensorEventToListeners(event, magnetometer)
    }

    /** Walks at 1.4 m/s from the last location (east, north, west or south): a fix each second, ten samples between. */
    private fun walk(seconds: Int, direction: String) {
        val start = checkNotNull(fix) { "walk needs a location first" }
        val (north, east) = mapOf("east" to (0 to 1), "north" to (1 to 0), "west" to (0 to -1), "south" to (-1 to 0))
            .getValue(direction)
        val stepLat = north * 1.4 / 111_320.0
        // East-west degrees widen by 1/cos(latitude). At 60° one step is 1.4 / 55,660 ≈ 2.5e-5°.
        val stepLon = east * 1.4 / (111_320.0 * cos(Math.toRadians(start.latitude)))
        repeat(seconds) {
            // Ten events of 100 ms make one second of samples before each new fix.
            repeat(10) { magEvent() }
            locate(fix!!.latitude + stepLat, fix!!.longitude + stepLon, fix!!.accuracy)
            host.deliver()
        }
    }

    private fun click(text: String) {
        // A showing dialog's positive or negative button is matched first, so it wins over a
        // screen view with the same text.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        val button = dialog?.let {
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map(it::getButton)
                .firstOrNull { button -> button?.text?.toString() == text }
        }
        (button ?: screen.window.decorView.withText(text)).performClick()
    }

    /** Hands started services and activities to the host, and lets the main looper run. */
    fun settle() {
        host.deliver()
        // Only a started ArLabActivity is pushed as a new screen. The intent is peeked first and
        // then taken off the queue.
        val started = shadowOf(screen).peekNextStartedActivity()
        if (started?.component?.className == ArLabActivity::class.java.name) {
            shadowOf(screen).nextStartedActivity
            // The host pauses the screen below when another one starts on top.
            screens.last().pause()
            screens.addLast(Robolectric.buildActivity(ArLabActivity::class.java, started).setup())
            host.deliver()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text the user sees, the dialog on top last. */
    fun screenLines(): List<String> {
        val lines = mutableListOf<String>()
        fun collect(view: View) {
            // Skips INVISIBLE and GONE views together with everything under them.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) {
                lines += (if (view is android.widget.Button) "[${view.text}]" else view.text.toString())
            }
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(screen.window.decorView)
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
            lines += "--- dialog ---"
            collect(dialog.window!!.decorView)
        }
        return lines
    }
}

/** Calls the AR view's renderer as the GL thread would, from a thread of its own. */
fun drawArFrame(activity: ArLabActivity) {
    // renderer is a private field, so it is read by reflection.
    val renderer = ArLabActivity::class.java.getDeclaredField("renderer").apply { isAccessible = true }
        .get(activity) as GLSurfaceView.Renderer
    thread {
        renderer.onSurfaceCreated(null, null)
        // There is no real GL context, so the GL objects are null. The surface is sized 1080x1920.
        renderer.onSurfaceChanged(null, 1080, 1920)
        renderer.onDrawFrame(null)
    }.join()
}
