/*
 * Sends the navigator's maneuver broadcasts to a created service and reads the outcome from the
 * service's log lines. The cases cover guidance from Y.maneuver.guide, a delayed stop after
 * Y.maneuver.vis reports the card hidden, and clearing once navigator updates stop. A last case
 * checks that starts carrying mode, camera and route extras reach a registered client as neither a
 * state change nor a NaviInfo.
 */
package com.fenvovel.app

import android.content.Intent
import com.fenvovel.app.TestHost.Client
import com.fenvovel.app.service.TnNaviService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigatorBroadcastTest {
    private lateinit var service: TnNaviService

    @Before fun setUp() {
        TestHost.connectIpk()
        service = TestHost.createService()
    }

    private fun send(intent: Intent) {
        service.sendBroadcast(intent)
        TestHost.idle(0)
    }

    /**
     * Only guidance lines; callers take the last one as the current state.
     */
    private fun guidanceLines() = TestHost.log(TnNaviService.TAG).filter { it.startsWith("Yandex guidance active") }

    @Test fun maneuverBroadcastDrivesGuidanceAndHiddenCardStopsIt() {
        send(
            Intent("Y.maneuver.guide").putExtra("resourceId", "context_turn_left")
                .putExtra("distance", "1,2").putExtra("unit", "км")
                .putExtra("nextRoadName", "2-я Парковая ул.")
        )
        val active = guidanceLines().last()
        // The road is normalised ("ул. 2-я Парковая") only in the NaviInfo, which the licence holds back here.
        assertTrue(active, active.contains("fenvovel=17") && active.contains("road='2-я Парковая ул.'"))
        // "1,2" in км becomes 1200: the comma is read as a decimal point and the unit scales by
        // 1000. The trailing space keeps a value such as 12000 from matching.
        assertTrue(active, active.contains("distance=1200 "))

        // A later update without a resourceId still changes the distance; 350 in м stays 350.
        send(Intent("Y.maneuver.guide").putExtra("distance", "350").putExtra("unit", "м"))
        assertTrue(guidanceLines().last().contains("distance=350 "))

        send(Intent("Y.maneuver.vis").putExtra("Visible", false))
        TestHost.idle(2_400)
        // Not stopped 2400 ms after the hidden-card broadcast, but stopped by 2600 ms, so the stop
        // is delayed rather than immediate.
        assertTrue(TestHost.log(TnNaviService.TAG).none { it.contains("stopped after visibility debounce") })
        TestHost.idle(200)
        assertTrue(TestHost.log(TnNaviService.TAG).any { it.contains("stopped after visibility debounce") })
    }

    @Test fun guidanceClearsFifteenSecondsAfterLastNavigatorUpdate() {
        // Guidance carries only a resource and a distance of 200 with no unit.
        send(Intent("Y.maneuver.guide").putExtra("resourceId", "right").putExtra("distance", "200"))
        TestHost.idle(14_000)
        // Not cleared at 14 s; the next check finds it cleared by 16 s.
        assertTrue(TestHost.log(TnNaviService.TAG).none { it.startsWith("HUD guidance cleared") })
        TestHost.idle(2_000)
        assertTrue(TestHost.log(TnNaviService.TAG).any { it.startsWith("HUD guidance cleared") })
    }

    @Test fun testModeCameraAndRouteStayBehindTheRoadLicence() {
        // The caller identity is set before the navigation binding, so the client registers as
        // that process.
        TestHost.callAs("com.neusoft.extraservice", 101)
        val navigation = TestHost.navigation(TestHost.manager(service))
        val client = Client()
        navigation.registerNavStateListener(client)
        navigation.registerNavInfoReceiver(client.receiver)
        // Three starts follow: a mode with a street, a camera source, and a route given as start
        // and destination coordinate strings.
        TestHost.start(service, Intent().putExtra("mode", "TBT").putExtra("street", "Тверская"))
        TestHost.start(service, Intent().putExtra("source", "camera").putExtra("mode", "TBT"))
        TestHost.start(
            service,
            Intent().putExtra("startLat", "55.75").putExtra("startLon", "37.61")
                .putExtra("destLat", "55.77").putExtra("destLon", "37.64")
        )
        // Ten seconds allows any delayed work from the starts to show up before the checks.
        TestHost.idle(10_000)
        // The client's state list stays at the single value 0 and no NaviInfo arrives.
        assertEquals(listOf(0), client.states)
        assertEquals(0, client.infos.size)
        assertEquals(0, navigation.getNavState())
        val log = TestHost.log(TnNaviService.TAG) + TestHost.log("YandexSurfaceMap")
        // Both logs are searched; neither a camera override nor a route request may appear.
        assertTrue(log.none { it.startsWith("Camera HUD override") || it.startsWith("Yandex route requested") })
    }
}
