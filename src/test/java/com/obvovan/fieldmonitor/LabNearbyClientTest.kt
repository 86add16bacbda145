package com.obvovan.fieldmonitor

import android.app.Activity
import com.obvovan.fieldmonitor.core.PrivacyZone
import com.obvovan.fieldmonitor.stubs.AndroidKeyStoreProvider
import com.obvovan.fieldmonitor.stubs.LabServerStandIn
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LabNearbyClientTest {
    private lateinit var server: LabServerStandIn
    private lateinit var gate: RequestGate
    private lateinit var activity: Activity
    /** About 20 m north of the walk. */
    private val nearLat = WALK_LAT + 20.0 / 111_320.0

    @Before
    fun setUp() {
        // The token is saved in encrypted app storage, so the keystore stub must be in place
        // before any test saves it.
        AndroidKeyStoreProvider.install()
        // The client is called without an instance, so its cache and any running query would
        // otherwise carry over from the previous test.
        LabNearbyClient.invalidate()
        server = LabServerStandIn.start("lab-token-7")
        // Constructing the gate makes it the default ProxySelector, so every request after this
        // line is seen; it must be closed to restore the previous selector.
        gate = RequestGate()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Closed before the server so the default proxy selector is restored even if later tests
        // start no gate.
        gate.close()
        server.close()
    }

    /** Saves the token through the panel and syncs one walk; returns the walk's cells. */
    private fun savedTokenAndSyncedWalk(): List<MapCell> {
        // The token goes through the panel's Save settings, the same path the nearby client reads
        // it from.
        saveTokenThroughPanel(activity, "lab-token-7")
        val walk = writeWalkPackage(File(activity.filesDir, "packages"), "walk-1.magpkg")
        // The upload is what gives the server the walk's cells; without it the nearby query would
        // find nothing.
        assertTrue(uploadThroughGuard(activity, walk, "lab-token-7").accepted)
        // Parsed from the local package, so the assertions can compare the server's answer with
        // what was sent.
        return LocalPackageRepository.parseFile(walk).cells
    }

    @Test
    fun nearbyRun_givesBackTheLabCells_andSendsNothingInsideAZone() {
        val walked = savedTokenAndSyncedWalk()
        // nearLat is about 20 m from the walk, well inside the default 400 m radius, so every
        // walked cell comes back.
        val snapshot = fetchNearby(activity, nearLat, WALK_LON)
        assertEquals(walked.map { it.cellId }, snapshot.cells.map { it.cellId })
        assertEquals(walked.map { it.medianUt }, snapshot.cells.map { it.medianUt })
        // Cells uploaded once are only candidates; the receipts in the panel test show
        // confirmation needs a second package.
        assertEquals(setOf(BubbleCellStatus.CANDIDATE), snapshot.cells.map { it.status }.toSet())
        // Passing the snapshot's own fetch time as "now" makes the age read 0s.
        assertEquals("${walked.size} cells, 0s ago; lab cells within 400 m", snapshot.displayText(snapshot.fetchedAtMs))
        assertEquals(walked.size, NearbyWorldCellProvider.cachedCells().count { it.sourceLayer == CellLayer.LAB_NEARBY })

        // A 100 m zone centred on the query point; the next query, 0.0001 degree (about 11 m)
        // north, falls inside it.
        PackagePrivacyGuard.updateZonesWithReport(activity, listOf(PrivacyZone("home", nearLat, WALK_LON, 100.0)))
        val blocked = fetchNearby(activity, nearLat + 0.0001, WALK_LON)
        assertEquals(PRIVACY_NEARBY_BLOCKED_MESSAGE, blocked.message)
        assertTrue(blocked.cells.isEmpty())
        // Only the first query reached the server: the blocked one was refused before any
        // connection was opened.
        assertEquals(1, gate.nearbyQueries().size)
    }

    @Test
    fun withoutSavedToken_orWithUnreadableZones_noQueryIsSent() {
        assertEquals("Lab nearby off: no saved lab token (Private sync)", fetchNearby(activity, WALK_LAT, WALK_LON).message)
        saveTokenThroughPanel(activity, "lab-token-7")
        // Writes content that cannot be parsed to the zone store, so the zones cannot be read and
        // the client pauses instead of querying.
        File(activity.filesDir, PrivacyZoneStore.STORAGE_RELATIVE_PATH).apply { parentFile!!.mkdirs(); writeText("broken") }
        assertEquals(
            "Lab nearby paused: privacy zones unavailable (privacy_zone_store_unavailable)",
            fetchNearby(activity, WALK_LAT, WALK_LON).message,
        )
        // Neither the missing token nor the broken store let a query through.
        assertEquals(emptyList<String>(), gate.nearbyQueries())
    }

    @Test
    fun sameQuery_isAnsweredFromCache_untilInvalidated() {
        savedTokenAndSyncedWalk()
        val first = fetchNearby(activity, WALK_LAT, WALK_LON)
        // The same view again returns the very same snapshot instance, and no second query is
        // sent.
        assertSame(first, fetchNearby(activity, WALK_LAT, WALK_LON))
        assertEquals(1, gate.nearbyQueries().size)
        LabNearbyClient.invalidate()
        // After invalidate the cache holds an empty snapshot.
        assertEquals(LabNearbySnapshot(), LabNearbyClient.cached())
        assertEquals(first.cells, fetchNearby(activity, WALK_LAT, WALK_LON).cells)
        assertEquals(2, gate.nearbyQueries().size)
    }

    @Test
    fun oneQueryRunsAtATime_sameViewJoinsIt_andOnlyTheNewestWaitingViewIsSent() {
        savedTokenAndSyncedWalk()
        val got = CopyOnWriteArrayList<Pair<String, LabNearbySnapshot>>()
        fun ask(name: String, lat: Double) =
            LabNearbyClient.maybeFetchUsingSavedSettings(activity, lat, WALK_LON, 5.0, 400.0) { got += name to it }

        // Arms the gate so the next /lab/nearby request blocks on its worker thread until release.
        gate.holdNext()
        ask("a", WALK_LAT)
        // Asked while "a" is held for the same view, so it joins that query: both callbacks get
        // one snapshot and only one request is made.
        ask("a again", WALK_LAT)
        // Release waits until the request is held, lets it go and joins its worker thread.
        gate.release()
        assertEquals(listOf("a", "a again"), got.map { it.first })
        assertSame(got[0].second, got[1].second)

        got.clear()
        gate.holdNext()
        ask("b", WALK_LAT + 0.001)
        ask("c", WALK_LAT + 0.002)
        ask("d", WALK_LAT + 0.003)
        gate.release()
        // d's query only starts after b's worker ends, so the main looper is run until a snapshot
        // arrives.
        idleUntil { got.isNotEmpty() }
        // b was outdated by the time it answered, and c was replaced before it was sent.
        assertEquals(listOf("d"), got.map { it.first })
        // The three sent queries are a (WALK_LAT), b (+0.001) and d (+0.003); c's latitude,
        // +0.002, never appears.
        assertEquals(
            listOf("lat=50.0875000", "lat=50.0885000", "lat=50.0905000"),
            gate.nearbyQueries().map { it.substringBefore("&") },
        )

        got.clear()
        gate.holdNext()
        ask("e", WALK_LAT + 0.004)
        ask("f", WALK_LAT + 0.005)
        // e's view comes back while e is still held and f waits.
        ask("e again", WALK_LAT + 0.004)
        gate.release()
        // Asked after the release, so g is sent as a query of its own.
        ask("g", WALK_LAT + 0.006)
        idleUntil { got.any { it.first == "g" } }
        // Back on e's view while f waited: e's answer is shown, and f's, outdated, is not.
        assertEquals(listOf("e", "e again", "g"), got.map { it.first })
    }

    @Test
    fun invalidate_dropsTheRunningQuery() {
        savedTokenAndSyncedWalk()
        val got = CopyOnWriteArrayList<LabNearbySnapshot>()
        gate.holdNext()
        LabNearbyClient.maybeFetchUsingSavedSettings(activity, WALK_LAT, WALK_LON, 5.0, 400.0) { got += it }
        // Invalidate while the query is held: when its answer arrives it is thrown away, no
        // callback runs and the cache stays empty.
        LabNearbyClient.invalidate()
        gate.release()
        assertEquals(emptyList<LabNearbySnapshot>(), got)
        assertEquals(LabNearbySnapshot(), LabNearbyClient.cached())
    }
}
