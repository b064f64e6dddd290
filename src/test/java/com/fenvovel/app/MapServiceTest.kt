/*
 * Drives the map service the way a bound client would. setUp creates the service and binds the map
 * interface under a fixed process name and pid, and each test creates a 640x360 offscreen map
 * through createMap. Route and position updates arrive as Y.nav.map broadcasts. Results are read
 * back from the lines logged under the MapKitStub tag and the surface map tag.
 */
package com.fenvovel.app

import android.content.Intent
import android.os.Looper
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.Surface
import com.fenvovel.app.external.IMapReadyListener
import com.fenvovel.app.external.IMapService
import com.fenvovel.app.service.TnNaviService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapServiceTest {
    private lateinit var service: TnNaviService
    private lateinit var maps: IMapService
    /**
     * Counts onMapReady calls; only createMap's listener increments it.
     */
    private var ready = 0

    @Before fun setUp() {
        TestHost.connectIpk()
        service = TestHost.createService()
        // The caller identity is set before the map binding is requested, so the binding is made
        // as that process.
        TestHost.callAs("com.neusoft.extraservice", 101)
        maps = TestHost.maps(TestHost.manager(service))
    }

    private fun createMap(): Int {
        val config = Bundle().apply { putInt("map_width", 640); putInt("map_height", 360) }
        val id = maps.createMap(Surface(SurfaceTexture(1)), config, object : IMapReadyListener.Stub() {
            override fun onMapReady() { ready++ }
        })
        // Idles before returning, so onMapReady has been counted by the time callers assert.
        TestHost.idle(0)
        return id
    }

    private fun mapLog() = TestHost.log("MapKitStub")

    /**
     * Broadcasts through the service's own context and idles so the receivers have run before any
     * assertion.
     */
    private fun send(intent: Intent) {
        service.sendBroadcast(intent)
        TestHost.idle(0)
    }

    @Test fun createMapGivesReadySurfaceAndZoomMovesCamera() {
        val id = createMap()
        assertTrue(id > 0)
        assertEquals(1, ready)
        assertTrue(mapLog().contains("offscreen map window 640x360"))
        maps.zoomIn(id)
        TestHost.idle(0)
        assertTrue(mapLog().last(), mapLog().last().endsWith("zoom=13.0 azimuth=0.0"))
        // A null surface and null config are refused with -1, while valid ids are positive.
        assertEquals(-1, maps.createMap(null, null, null))
    }

    @Test fun navigatorRouteAndPositionReachEverySurface() {
        createMap()
        // Points are lat,lon pairs separated by semicolons; these three give points=3 in the logs.
        val route = Intent("Y.nav.map").putExtra("type", "route").putExtra("routeId", "r1")
            .putExtra("points", "55.75,37.61;55.76,37.62;55.77,37.64")
        send(route)
        val rendered = TestHost.log("YandexSurfaceMap").filter { it.startsWith("Route rendered") }
        // One route yields two rendered lines, first from the matching source and then from the
        // matched one, each with all 3 points.
        assertEquals(
            listOf("source=matching points=3", "source=matched points=3"),
            rendered.map { it.substringAfter("rendered ").substringBefore(" jams") }
        )
        // Three points make two segments, hence two colour indexes, both 0 here.
        assertTrue(mapLog().contains("polyline colours points=3 colourIndexes=[0, 0]"))

        send(route)
        // Sending the same routeId r1 again must not request matching a second time: the count
        // stays at 1.
        assertEquals(1, TestHost.log("YandexSurfaceMap").count { it.startsWith("Navigator route matching requested") })

        send(Intent("Y.nav.map").putExtra("type", "route").putExtra("clear", true))
        assertTrue(TestHost.log("YandexSurfaceMap").contains("Navigator route cleared"))

        // Counts camera moves in the map log so far, so later checks can compare against this
        // baseline.
        val moves = { mapLog().count { it.startsWith("camera move") } }
        val before = moves()
        send(Intent("Y.nav.map").putExtra("type", "position").putExtra("lat", 55.7).putExtra("lon", 37.6).putExtra("heading", 90.0))
        // The first position after setup moves the camera exactly once.
        assertEquals(before + 1, moves())
        TestHost.idle(1_000)
        // This fix comes 1000 ms later, past the 450 ms animation window. But 0.00001 degrees of
        // latitude is about 1.1 m and the heading is unchanged, which is under both the 5 m and 5
        // degree thresholds, so the camera does not move.
        send(Intent("Y.nav.map").putExtra("type", "position").putExtra("lat", 55.70001).putExtra("lon", 37.6).putExtra("heading", 90.0))
        assertEquals(before + 1, moves())
    }

    @Test fun stopClearsRouteQueuedBeforeIt() {
        createMap()
        service.sendBroadcast(Intent("Y.nav.map").putExtra("type", "route").putExtra("points", "55.75,37.61;55.76,37.62"))
        // Runs just one pending main-looper task, so later work from the route broadcast is still
        // queued when onDestroy runs.
        shadowOf(Looper.getMainLooper()).runOneTask()
        service.onDestroy()
        TestHost.idle(0)
        val mapLog = TestHost.log("YandexSurfaceMap")
        assertTrue(mapLog.toString(), mapLog.any { it.startsWith("Navigator route matching requested") })
        // Matching was requested but no route became ready, so route work still queued at destroy
        // must not finish afterwards.
        assertTrue(mapLog.toString(), mapLog.none { it.startsWith("Yandex route ready") })
    }
}
