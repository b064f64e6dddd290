/*
 * Checks the pure decision functions behind guidance output, cluster delivery, licence leases,
 * route colouring and camera movement. Each case calls a function with literal inputs and compares
 * the exact result, so a changed threshold, mapping or ordering shows up as a single failing
 * assertion. The class has no Robolectric runner, so every function checked here runs without an
 * Android runtime.
 */
package com.fenvovel.app

import com.fenvovel.app.ipk.PanelTbtActivationPolicy
import com.fenvovel.app.ipk.PanelTbtActivationPolicy.Step
import com.fenvovel.app.ipk.PanelTbtDeliveryPolicy
import com.fenvovel.app.map.RouteColourRun
import com.fenvovel.app.map.RouteTrafficClass.FREE
import com.fenvovel.app.map.RouteTrafficClass.HEAVY
import com.fenvovel.app.map.RouteTrafficClass.UNKNOWN
import com.fenvovel.app.map.SurfaceCameraPolicy
import com.fenvovel.app.map.TrafficRouteSegments
import com.fenvovel.app.service.LicenseLeasePolicy
import com.fenvovel.app.service.NavigationOutputChannel.HUD
import com.fenvovel.app.service.NavigationOutputChannel.INSTRUMENT
import com.fenvovel.app.service.NavigationOutputChannel.UNKNOWN as NONE
import com.fenvovel.app.service.OemProcessIdentity
import com.fenvovel.app.service.PanelOutputControlAction.CONFIRM_FULLSCREEN
import com.fenvovel.app.service.PanelOutputControlAction.KEEP
import com.fenvovel.app.service.PanelOutputControlAction.REPREPARE
import com.fenvovel.app.service.PanelOutputControlAction.RESTORE_MINI
import com.fenvovel.app.service.PanelOutputControlAction.STOP
import com.fenvovel.app.service.VehicleGuidancePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    @Test fun panelActionBranches() {
        // Arguments follow the local names prevOn, prevSup, on, sup, ext and live; the cases below
        // each vary one or two of them.
        fun action(prevOn: Boolean, prevSup: Boolean, on: Boolean, sup: Boolean, ext: Boolean, live: Boolean) =
            VehicleGuidancePolicy.panelOutputControlAction(prevOn, prevSup, on, sup, ext, live)
        // Setting sup gives CONFIRM_FULLSCREEN, both when it newly turns on and when it stays on
        // while on turns on.
        assertEquals(CONFIRM_FULLSCREEN, action(false, false, false, true, false, true))
        assertEquals(CONFIRM_FULLSCREEN, action(false, true, true, true, false, false))
        assertEquals(KEEP, action(false, true, false, true, false, true))
        // Clearing sup with ext set gives RESTORE_MINI. The last case clears sup with ext unset
        // and prevOn and on set, and gives REPREPARE instead.
        assertEquals(RESTORE_MINI, action(false, true, false, false, true, true))
        assertEquals(KEEP, action(false, false, false, false, true, true))
        // With every other argument false, only live differs from the next case: false gives STOP
        // and true gives KEEP.
        assertEquals(STOP, action(false, false, false, false, false, false))
        assertEquals(KEEP, action(false, false, false, false, false, true))
        assertEquals(KEEP, action(true, false, true, false, false, true))
        assertEquals(REPREPARE, action(true, true, true, false, false, true))
    }

    @Test fun channelPrecedence() {
        // The process name match ignores case and accepts a ':' suffix, but a longer name that
        // merely starts the same way does not match.
        assertEquals(HUD, VehicleGuidancePolicy.channelForProcessName("COM.NEUSOFT.EXTRASERVICE:ui"))
        assertEquals(NONE, VehicleGuidancePolicy.channelForProcessName("com.neusoft.extraservicex"))
        // With 3 as the last argument the HUD result wins. With 2 and no second channel, HUD falls
        // back to INSTRUMENT, while with 1 it stays HUD.
        assertEquals(HUD, VehicleGuidancePolicy.channelAfterNavigationRequest(INSTRUMENT, HUD, 3))
        assertEquals(INSTRUMENT, VehicleGuidancePolicy.channelAfterNavigationRequest(HUD, NONE, 2))
        assertEquals(HUD, VehicleGuidancePolicy.channelAfterNavigationRequest(HUD, NONE, 1))
        // A flow request keeps HUD but turns an unset channel into INSTRUMENT.
        assertEquals(HUD, VehicleGuidancePolicy.channelAfterFlowRequest(HUD, 5))
        assertEquals(INSTRUMENT, VehicleGuidancePolicy.channelAfterFlowRequest(NONE, 2))
        // With the last flag true, unset channels become HUD; with it false they stay unset.
        assertEquals(INSTRUMENT, VehicleGuidancePolicy.channelAfterFallbackGrace(HUD, INSTRUMENT, 1, true))
        assertEquals(HUD, VehicleGuidancePolicy.channelAfterFallbackGrace(NONE, NONE, 1, true))
        assertEquals(NONE, VehicleGuidancePolicy.channelAfterFallbackGrace(NONE, NONE, 1, false))
        assertFalse(VehicleGuidancePolicy.isOutputEnabled(INSTRUMENT, true, true, false, true))
        assertTrue(VehicleGuidancePolicy.isOutputEnabled(HUD, false, false, true, false))
        assertFalse(VehicleGuidancePolicy.isInstrumentStateEnabled(true, false, true, false))
    }

    @Test fun maneuverCodesAndStreets() {
        // Codes follow the input order. For example, right gives 18 and straight gives 14, but
        // exit also gives 14, so different names can share a code.
        val hud = listOf("roundabout_exit_left", "finish_right", "uturn_right", "exit", "merge_left",
            "sharp-right", "fork_left", "context_turn_left_right", "right", "straight")
            .map(VehicleGuidancePolicy::yandexHudManeuver)
        assertEquals(listOf(27, 4, 22, 14, 7, 16, 19, 17, 18, 14), hud)
        // The instrument mapping gives these same kinds of names other codes, and null gives 9, so
        // a missing resource still maps to a code.
        val panel = listOf("tunnel", "roundabout_leave", "u-turn", "merge_right", "ahead_left", null)
            .map(VehicleGuidancePolicy::yandexInstrumentManeuver)
        assertEquals(listOf(16, 12, 8, 66, 2, 9), panel)
        // The en dash becomes a hyphen and the trailing ул. moves to the front. An ordinal name
        // with no street type also gains ул., while a plain name stays unchanged.
        assertEquals("ул. 2-я Парковая", VehicleGuidancePolicy.normalizeStreetForVehicleDisplay("2–я Парковая ул."))
        assertEquals("пр-т 1-й Мира", VehicleGuidancePolicy.normalizeStreetForVehicleDisplay("1-й проспект Мира"))
        assertEquals("ул. 3-я Ямская", VehicleGuidancePolicy.normalizeStreetForVehicleDisplay("3-я Ямская"))
        assertEquals("Тверская", VehicleGuidancePolicy.normalizeStreetForVehicleDisplay("Тверская"))
    }

    @Test fun guidanceExpiryAndRouteDistance() {
        // The second argument 0 means there is nothing to expire, and true in the third argument
        // holds expiry off.
        assertTrue(VehicleGuidancePolicy.hasExpiredGuidance(25_000, 10_000, false))
        assertFalse(VehicleGuidancePolicy.hasExpiredGuidance(25_000, 0, false))
        assertFalse(VehicleGuidancePolicy.hasExpiredGuidance(25_000, 10_000, true))
        // A second argument of 0 leaves 500 unchanged, routeCleared gives 0 even with 800, and a
        // negative first value with null gives 0.
        assertEquals(500, VehicleGuidancePolicy.retainRouteDistance(500, 0))
        assertEquals(0, VehicleGuidancePolicy.retainRouteDistance(500, 800, routeCleared = true))
        assertEquals(0, VehicleGuidancePolicy.retainRouteDistance(-5, null))
    }

    @Test fun oemProcessDumpParsing() {
        val dump = """
            *APP* UID 1000 ProcessRecord{1a2b 7:com.neusoft.extraservice/u0a12}
              9:com.neusoft.ipkservice:remote/1000
            0:com.neusoft.extraservice/1000 12:com.other.app/u0a3
            7:com.neusoft.ipkservice/1000
        """.trimIndent()
        // Only two keys survive, 7 and 9, both INSTRUMENT. Pid 7 appears twice, once for each
        // service, and still ends as INSTRUMENT. Pid 0 and the unrelated app give no entry.
        assertEquals(mapOf(7 to INSTRUMENT, 9 to INSTRUMENT), OemProcessIdentity.parse(dump))
        // Keys come out 7 then 9, even though 9 is the first instrument line in the dump.
        assertEquals(listOf(7, 9), OemProcessIdentity.parse(dump).keys.toList())
    }

    @Test fun licenceLease() {
        // 1000 + 5000 gives a deadline of 6000. An unset flag, a lease of 60001 ms, or a start so
        // close to Long.MAX_VALUE that the sum would overflow each give 0.
        assertEquals(6_000L, LicenseLeasePolicy.deadline(1_000, 5_000, true))
        assertEquals(0L, LicenseLeasePolicy.deadline(1_000, 5_000, false))
        assertEquals(0L, LicenseLeasePolicy.deadline(1_000, 60_001, true))
        assertEquals(0L, LicenseLeasePolicy.deadline(Long.MAX_VALUE - 10, 5_000, true))
        // The deadline is exclusive, so 5999 is allowed and 6000 is not; a negative time is never
        // allowed.
        assertTrue(LicenseLeasePolicy.allows(5_999, 6_000))
        assertFalse(LicenseLeasePolicy.allows(6_000, 6_000))
        assertFalse(LicenseLeasePolicy.allows(-1, 6_000))
    }

    @Test fun panelTbtActivationAndDelivery() {
        assertEquals(Step.RESET, PanelTbtActivationPolicy.firstStep(true))
        assertEquals(Step.PREPARE, PanelTbtActivationPolicy.firstStep(false))
        // Steps advance RESET, PREPARE, PAYLOAD, COMPLETE and then stay at COMPLETE. The delays
        // are 350 ms after RESET and 1000 ms after PREPARE, which gives the 1350 ms payload time
        // in IpkTbtClientTest.
        assertEquals(listOf(Step.PREPARE, Step.PAYLOAD, Step.COMPLETE, Step.COMPLETE),
            Step.values().map(PanelTbtActivationPolicy::nextStep))
        assertEquals(listOf(350L, 1_000L, 0L, 0L), Step.values().map(PanelTbtActivationPolicy::delayAfter))
        // Only the first flag true with the other two false skips queuing; turning on either of
        // the others queues again.
        assertFalse(PanelTbtDeliveryPolicy.shouldQueuePreparedPayload(true, false, false))
        assertTrue(PanelTbtDeliveryPolicy.shouldQueuePreparedPayload(false, false, false))
        assertTrue(PanelTbtDeliveryPolicy.shouldQueuePreparedPayload(true, true, false))
        assertTrue(PanelTbtDeliveryPolicy.shouldQueuePreparedPayload(true, false, true))
    }

    @Test fun trafficRouteSegments() {
        // Four points give three segments, and free matches in either case. Runs use segment
        // indices with an exclusive end, so (0, 2) covers the first two segments and HARD becomes
        // HEAVY for the third.
        assertEquals(listOf(RouteColourRun(0, 2, FREE), RouteColourRun(2, 3, HEAVY)),
            TrafficRouteSegments.buildRuns(4, listOf("free", "FREE", "HARD")))
        // One class for three segments does not cover the route, so the whole route is UNKNOWN.
        assertEquals(listOf(RouteColourRun(0, 3, UNKNOWN)), TrafficRouteSegments.buildRuns(4, listOf("FREE")))
        // null and unrecognised words both become UNKNOWN and merge into one run.
        assertEquals(listOf(RouteColourRun(0, 2, UNKNOWN)), TrafficRouteSegments.buildRuns(3, listOf(null, "other")))
        assertEquals(listOf(RouteColourRun(0, 1, UNKNOWN)), TrafficRouteSegments.buildRuns(2, null))
        // A single point has no segments, so there are no runs.
        assertEquals(emptyList<RouteColourRun>(), TrafficRouteSegments.buildRuns(1, emptyList()))
    }

    @Test fun surfaceCameraMoves() {
        fun move(has: Boolean, lastHeading: Double?, lat: Double, heading: Double?, now: Long) =
            SurfaceCameraPolicy.shouldMove(has, 55.0, 37.0, lastHeading, 1_000, lat, 37.0, heading, now)
        // Without a camera position, the surface always moves, whatever the other values are.
        assertTrue(move(false, null, 55.0, null, 1_000))
        // 1449 - 1000 = 449 is under 450 ms, so even a 0.001 degree (about 111 m) step does not
        // move the camera.
        assertFalse(move(true, 0.0, 55.001, 0.0, 1_449))
        // At exactly 450 ms the window is over, and 0.0001 degrees is about 11.1 m, which is over
        // 5 m, so the camera moves.
        assertTrue(move(true, 0.0, 55.0001, 0.0, 1_450))
        assertFalse(move(true, 0.0, 55.00001, 0.0, 2_000))
        // From 359 to 2 is a 3 degree turn the short way round, which is under 5. From 358 to 3 is
        // 355 degrees, and 360 - 355 = 5, which reaches the threshold.
        assertFalse(move(true, 359.0, 55.0, 2.0, 2_000))
        assertTrue(move(true, 358.0, 55.0, 3.0, 2_000))
        // A null heading counts as no turn, and the distance is 0, so the camera does not move.
        assertFalse(move(true, 10.0, 55.0, null, 2_000))
    }
}
