/*
 * Drives LabSyncPanel through its view as a user would: typing the token, pressing Save settings,
 * then Sync last package and accepting the consent dialog. Results are read from the status lines
 * the panel hands to its callback and from the .synced and .failed marker files it writes beside
 * each package. The panel asks for its package through a lambda that reads packageFile, so
 * reassigning that field changes which package the next sync sends. With RequestGate a test can
 * hold the upload at its connection and change the package on disk while it is in flight.
 */
package com.obvovan.fieldmonitor

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.widget.EditText
import com.obvovan.fieldmonitor.core.PrivacyZone
import com.obvovan.fieldmonitor.stubs.AndroidKeyStoreProvider
import com.obvovan.fieldmonitor.stubs.LabServerStandIn
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LabSyncPanelTest {
    private lateinit var server: LabServerStandIn
    private lateinit var gate: RequestGate
    private lateinit var activity: Activity
    /**
     * Every status the panel reports, in order; sync only looks at those added after it started.
     */
    private val statuses = mutableListOf<String>()
    /**
     * Read by the panel's lambda at each sync, not when the panel is built.
     */
    private var packageFile: File? = null

    @Before
    fun setUp() {
        // The keystore stub has to be installed before Save settings stores the token.
        AndroidKeyStoreProvider.install()
        // The server accepts only this token; "stale-token" below gets a 401.
        server = LabServerStandIn.start("lab-token-7")
        // Becomes the default proxy selector on construction, which lets the upload be held and
        // counted.
        gate = RequestGate()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        gate.close()
        server.close()
    }

    private fun openPanel(): android.view.View {
        // The package lambda reads packageFile on every call, so each sync sends the file set most
        // recently.
        val panel = LabSyncPanel(activity, { packageFile }) { statuses += it }
        return panel.createView().also { activity.setContentView(it); panel.setPackageAvailable(true) }
    }

    /**
     * Sync last package, accepting the consent dialog the first time, and waits for the result;
     * [duringUpload] runs while the upload is held at its connection.
     */
    private fun sync(view: android.view.View, duringUpload: (() -> Unit)? = null): String {
        // Marks where this sync's statuses begin, so a status from an earlier sync cannot end the
        // wait.
        val before = statuses.size
        // Armed before the click so the upload's own connection is the one that is caught.
        if (duringUpload != null) gate.holdNext("/lab/upload")
        view.withText("Sync last package").performClick()
        // The consent dialog only appears on the first sync; the isShowing check skips an older
        // dialog that was already answered.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            ?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        if (duringUpload != null) {
            // Runs the main looper, where the consent button's work starts the upload, until the
            // upload is held.
            gate.awaitHeld()
            duringUpload()
            gate.release()
        }
        // The sync runs off the main thread; the wait ends at the first status after this sync's
        // "Sync started" lines, and the newest status is returned.
        idleUntil { statuses.drop(before).any { !it.startsWith("Sync started") } }
        return statuses.last()
    }

    @Test
    fun syncRun_savesToken_uploadsAfterConsent_andSecondPackageConfirmsCells() {
        val dir = File(activity.filesDir, "packages")
        val view = openPanel()
        (view.find { it is EditText } as EditText).setText("lab-token-7")
        view.withText("Save settings").performClick()
        // The confirmation names encrypted storage and never echoes the token.
        assertEquals("Lab sync settings saved in encrypted app storage. Token hidden.", statuses.last())

        packageFile = writeWalkPackage(dir, "walk-1.magpkg")
        val cells = LocalPackageRepository.parseFile(packageFile!!).cells.size
        // First package: the server merges all cells as candidates, so none are confirmed yet.
        assertTrue(sync(view).startsWith("Sync: accepted=1. confirmed +0 since last sync."))
        val first = JSONObject(File(dir, "walk-1.magpkg.synced").readText())
        // The .synced marker holds the server's receipt; public=0 because each cell has only one
        // contribution.
        assertTrue(first.getString("message").endsWith("; receipt: merged=$cells; stratum=street_level; public=0; candidate=$cells"))

        // The same walk again: a second package over the same cells.
        packageFile = writeWalkPackage(dir, "walk-2.magpkg")
        // The second package covers the same cells, so every one of them is confirmed in this
        // sync.
        assertTrue(sync(view).startsWith("Sync: accepted=1. confirmed +$cells since last sync."))
        val second = JSONObject(File(dir, "walk-2.magpkg.synced").readText())
        assertTrue(second.getString("message").endsWith("; receipt: merged=$cells; stratum=street_level; public=$cells; confirmed=$cells"))
        // After this sync every cell in the walk-2 package file reads confirmed.
        assertEquals(List(cells) { "confirmed" }, LocalPackageRepository.parseFile(packageFile!!).cells.map { it.status })

        // One tap queues exactly one DownloadManager request, for the lab's fixed APK address.
        view.withText("Download update APK").performClick()
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        assertEquals(
            "https://lab-sync.example/downloads/FieldMonitor-Lab-latest.apk",
            shadowOf(downloads.getRequest(0)).uri.toString(),
        )
    }

    @Test
    fun syncErrors_tokenRejected_markerRefused_privacyHold_endAsFailuresWithTheReason() {
        val dir = File(activity.filesDir, "packages")
        val view = openPanel()
        val token = view.find { it is EditText } as EditText
        token.setText("stale-token")
        packageFile = writeWalkPackage(dir, "walk-1.magpkg")
        // A rejected token ends the sync with the steps to fix it; the .failed marker keeps the
        // HTTP status and the server's reasons.
        assertEquals("Sync: token rejected. Paste the current Lab token, Save settings, then retry.", sync(view))
        assertEquals("ERR: HTTP 401 reasons=[\"token_invalid\"]", File(dir, "walk-1.magpkg.failed").readText())

        // Rewritten on disk while its upload runs: the lab accepts the bytes sent, and the local
        // marker is refused because they are no longer the package's.
        token.setText("lab-token-7")
        // The file grows by one byte while its upload is held, so the bytes the lab accepted no
        // longer hash to the package on disk.
        val refused = sync(view) { packageFile!!.appendText(" ") }
        assertEquals(
            "Sync: accepted=0, failed=1. confirmed +0 since last sync. " +
                "walk-1.magpkg: ERR: accepted payload SHA does not match current package",
            refused,
        )
        assertEquals("ERR: accepted payload SHA does not match current package", File(dir, "walk-1.magpkg.failed").readText())
        // A refused marker leaves no .synced file behind.
        assertFalse(File(dir, "walk-1.magpkg.synced").exists())

        // Built before the zone was added there: the retro scan holds it, and nothing is sent.
        packageFile = writeWalkPackage(dir, "walk-2.magpkg")
        // The zone covers the walk's start and is added after the package was built, so only a
        // scan of existing packages can catch it.
        PackagePrivacyGuard.updateZonesWithReport(activity, listOf(PrivacyZone("home", WALK_LAT, WALK_LON, 100.0)))
        val connections = gate.seen.size
        assertEquals("Sync: accepted=0, failed=1. walk-2.magpkg: privacy hold (intersection)", sync(view))
        // No new connection was opened: the held package is never sent.
        assertEquals(connections, gate.seen.size)
    }
}
