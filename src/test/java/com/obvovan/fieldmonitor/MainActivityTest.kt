/*
 * Drives the launcher screen the way a user would, through an AppDriver that replays script lines
 * such as "location", "mag", "walk", "wait", "type" and "click <label>" and exposes the screen's
 * text lines. Each test builds its own driver, and closeApp closes it after the test. The status
 * line is the screen's second line, and most assertions read it or search all lines for a
 * fragment. Some tests reach past the screen: they grant or deny permissions through the
 * Robolectric shadow, destroy the service through the driver's host, or write a package or anchor
 * detection before the app looks for it.
 */
package com.obvovan.fieldmonitor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.obvovan.fieldmonitor.stubs.LabServerStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher screen driven as a user drives it, one test per job it starts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Assigned in every test, since some tests start a server or write files before the driver
     * exists.
     */
    private lateinit var driver: AppDriver

    @After
    fun closeApp() = driver.close()

    /**
     * The status is the screen's second line (index 1).
     */
    private fun AppDriver.status(): String = screenLines()[1]

    private fun AppDriver.has(text: String): Boolean = screenLines().any { it.contains(text) }

    private fun AppDriver.recordWalk(seconds: Int = 20) {
        // Puts a location fix at the walk point first, so recording has a position from the start.
        play("location $WALK_LAT $WALK_LON 4")
        play("click Record")
        play("click Accept and record")
        play("walk $seconds")
    }

    @Test
    fun monitorsRecordsAndListsThePackageWithItsDecision() {
        driver = AppDriver()
        // Field (20, 8, -40) µT has magnitude sqrt(400 + 64 + 1600) = sqrt(2064) ≈ 45.4 µT, the
        // value the status shows for the 5 samples.
        driver.play("mag 20 8 -40 5")
        assertTrue(driver.status(), driver.status().startsWith("monitoring; start=IDLE; mag=5 (45.4 uT)"))

        // The vehicle grid uses coarse cells of about 111 m, which the package records as
        // cell_size_m 111.32.
        driver.play("click Vehicle grid")
        driver.recordWalk(120)
        assertTrue(driver.status(), driver.status().startsWith("recording"))
        assertTrue(driver.has("session=3; grid=vehicle coarse 111 m"))
        driver.play("click Stop")

        assertTrue(driver.status(), driver.status().contains("Package built: fieldmonitor_"))
        assertTrue(driver.has(": cells=3, verdict=LAB_ONLY, privacy=syncable, held packages=0"))
        assertTrue(driver.has("cells: indexed=3 / viewport=3 / session=0; grid=vehicle coarse 111 m"))
        val pkg = File(driver.app.filesDir, "packages").listFiles()!!.single { it.name.endsWith(".magpkg") }
        assertTrue(pkg.readText().contains("\"cell_size_m\": 111.32"))
    }

    @Test
    fun recordAsksForLocationAndNamesTheRejection() {
        driver = AppDriver()
        // Starts with location denied, so Record has to ask for it.
        shadowOf(driver.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = driver.screen as MainActivity
        // The user answers the system's prompt; an empty answer is a prompt dismissed.
        fun answer(vararg results: Int) {
            driver.play("click Record")
            driver.play("click Accept and record")
            val request = shadowOf(screen).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            // The shadow grant comes before the callback, so a permission check made during the
            // callback sees the grant.
            if (PackageManager.PERMISSION_GRANTED in results) shadowOf(driver.app).grantPermissions(*request.requestedPermissions)
            val permissions = if (results.isEmpty()) emptyArray() else request.requestedPermissions
            screen.onRequestPermissionsResult(request.requestCode, permissions, results)
            // Lets the screen finish handling the answer before the status is read.
            driver.settle()
        }

        // Dismissed means the flow was canceled, a denial is reported as permanent, and only a
        // grant starts the recorder, which then waits for a magnetometer event.
        answer()
        assertEquals("Recording not started: PERMISSION_FLOW_CANCELED", driver.status())
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals("Recording not started: PERMISSION_PERMANENTLY_DENIED", driver.status())
        answer(PackageManager.PERMISSION_GRANTED)
        assertTrue(driver.status(), driver.status().contains("start=WAITING_MAGNETOMETER_EVENT"))
    }

    @Test
    fun resumesTheRecordingThatWasInterrupted() {
        driver = AppDriver()
        driver.recordWalk(10)
        // Ends the recording service as the host would under memory pressure, and then reopens the
        // screen.
        driver.host.destroy(FieldMonitorService::class.java)
        driver.open()

        // The reopened screen finds the unfinished session on disk and offers to resume it.
        assertTrue(driver.has("Interrupted recording found: 90 samples, 9 fixes"))
        driver.play("click Resume recording")
        driver.play("walk 5")
        assertTrue(driver.status(), driver.status().startsWith("recording") && driver.status().contains("mag=140"))
        // Once resumed, the offer to resume is gone.
        assertTrue(!driver.has("Interrupted recording found"))
    }

    @Test
    fun addsZonesAfterAFreshFixAndTheBalancedConfirmation() {
        driver = AppDriver()
        driver.play("click Add zone here")
        // Waiting 11 s with no fix goes past the 10 s limit for a fresh fix.
        driver.play("wait 11")
        assertEquals("Zone not created: no fresh GPS fix within 10 s.", driver.status())

        driver.play("click Mode: strict")
        // Leaving strict mode asks for confirmation first.
        assertTrue(driver.has("Use balanced zones?"))
        driver.play("click Use balanced")
        driver.play("location $WALK_LAT $WALK_LON 4")
        // With a fresh fix, adding the zone works at once.
        driver.play("click Add zone here")

        assertEquals("Zone added. Packages scanned=0, held=0.", driver.status())
        // A balanced zone of 100 m is shown with a protected distance of 150 m.
        assertTrue(driver.has("Zone 1: 100 m (protected 150 m), balanced"))
    }

    @Test
    fun reviewsKeepsLocalAndDeletesAPackage() {
        // Written before the driver is built, so the screen lists the package when it opens.
        writeWalkPackage(File(RuntimeEnvironment.getApplication().filesDir, "packages"), "walk.magpkg")
        driver = AppDriver()
        assertTrue(driver.has("walk.magpkg: cells=9, verdict=LAB_ONLY, privacy=syncable, held packages=0"))
        // Holds are kept once privacy zones are in use: a zone far from the walk.
        driver.play("location ${WALK_LAT + 0.1} $WALK_LON 4")
        driver.play("click Add zone here")

        driver.play("click Keep local only")
        assertEquals("Keep local only: package held (explicit_local_only).", driver.status())
        assertTrue(driver.has("privacy=held (explicit_local_only), held packages=1"))
        driver.play("click Review")
        // Review finds the package syncable again, so the hold is lifted.
        assertEquals("Review: package is syncable.", driver.status())
        driver.play("click Delete")
        assertEquals("Deleted walk.magpkg.", driver.status())
        assertTrue(driver.has("No local packages."))
    }

    @Test
    fun syncsTheLastBuiltPackageFromTheScreen() = LabServerStandIn.start("lab-token-2").use {
        driver = AppDriver()
        driver.recordWalk()
        driver.play("click Stop")
        driver.play("type lab-token-2")
        driver.play("click Save settings")
        driver.play("click Sync last package")
        // Contribute is the consent dialog's accept button; the sync only starts after it.
        driver.play("click Contribute")

        // The upload runs off the main thread, so the test runs the looper until the result status
        // appears.
        idleUntil { driver.status().startsWith("Sync: accepted=1.") }
        val synced = File(driver.app.filesDir, "packages").listFiles()!!.single { it.name.endsWith(".synced") }
        assertTrue(synced.readText().contains("\"merged_cell_count\":6"))
    }

    @Test
    fun arLabOpensOnlyAfterItsNotice() {
        driver = AppDriver()
        driver.play("click AR Lab")
        // Cancelling the notice leaves the screen where it was.
        driver.play("click Cancel")
        assertEquals(MainActivity::class.java, driver.screen.javaClass)

        driver.play("click AR Lab")
        driver.play("click Accept")
        // Accepting turns on both settings and opens the AR screen.
        assertTrue(UiSettings.arGeospatialEnabled(driver.app) && UiSettings.arPrivacyAccepted(driver.app))
        assertEquals(ArLabActivity::class.java, driver.screen.javaClass)
    }

    @Test
    fun coverageHintShowsAGapWhileRecordingUntilTurnedOff() {
        driver = AppDriver()
        driver.recordWalk(40)
        driver.play("walk 12 north")
        // Going 12 s north and then 40 s west along the recorded row leaves an unvisited cell,
        // which the hint names.
        driver.play("walk 40 west")
        assertTrue(driver.has("Coverage gap: cell fl_"))

        driver.play("click Coverage hint")
        driver.play("click Lab nearby overlay")
        driver.play("click AR Lab enabled")
        // Each toggle flips its setting; the hint's line disappears with it.
        assertTrue(!driver.has("Coverage gap") && !UiSettings.coverageHintEnabled(driver.app))
        assertTrue(!UiSettings.labNearbyOverlayEnabled(driver.app) && UiSettings.arGeospatialEnabled(driver.app))
    }

    @Test
    fun anchorScanFailsThroughDiagnosticsWhichFilterExportAndClear() {
        driver = AppDriver()
        // Cleared first, so the log holds only what the scan writes.
        driver.play("click Clear")
        driver.play("click Scan anchor")
        // The anchor scan's native code cannot load in the JVM test, and the screen names the
        // error.
        assertTrue(driver.has("Anchor scan unavailable: UnsatisfiedLinkError"))
        // Each click steps the filter to its next mode; the ERROR entry is hidden after the first
        // click and shown again after the third.
        driver.play("click Filter: all")
        assertTrue(!driver.has("ERROR anchors"))
        driver.play("click Filter: INFO")
        driver.play("click Filter: WARN")
        assertTrue(driver.has("ERROR anchors: anchor native initialization failed"))
        // The export has to mask a bearer token written into any entry.
        DiagnosticsLog.error(DiagnosticsSubsystem.SYNC, "upload refused; Authorization: Bearer lab-secret-9")
        driver.play("click Export")
        // Export starts a chooser; the text being shared is in the intent it wraps.
        val share = shadowOf(driver.screen).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("anchor native initialization failed"))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("upload refused; Authorization: Bearer [redacted]"))

        driver.play("click Clear")
        assertTrue(driver.has("No diagnostics entries."))
        driver.play("click Privacy storage self-test")
        // The self-test writes one multi-line result starting with its diagnostics check, and four
        // of its lines pass.
        assertEquals(4, driver.screenLines().single { it.startsWith("PASS - diagnostics") }.lines().count { it.startsWith("PASS") })
    }

    @Test
    fun savedAnchorGoesIntoTheRecordingAndItsPackage() {
        driver = AppDriver()
        driver.play("click Save anchor")
        // Without a remembered detection, Save anchor only tells the user to scan.
        assertTrue(driver.has("No anchor detection yet: scan a tag first."))

        // What a scan leaves behind when the detector sees tag 7.
        AnchorStore.rememberDetection(driver.app, AnchorDetection(7, 0.9))
        driver.recordWalk(10)
        driver.play("click Save anchor")
        driver.play("walk 10")
        driver.play("click Stop")

        val pkg = File(driver.app.filesDir, "packages").listFiles()!!.single { it.name.endsWith(".magpkg") }
        // The saved tag id reaches the written package.
        assertTrue(pkg.readText().contains("\"tag_id\": 7"))
    }
}
