/*
 * Round-trips a filled NaviInfo through a Parcel and checks every field, including the nested
 * PositionInfo and ManeuverInfo. The test covers set values, fields left unset, and arrays that
 * are filled, empty or null, and each case must come back unchanged.
 */
package com.fenvovel.app

import android.os.Parcel
import com.fenvovel.app.external.model.navi.ManeuverInfo
import com.fenvovel.app.external.model.navi.NaviInfo
import com.fenvovel.app.external.model.navi.PositionInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NaviInfoParcelTest {
    @Test fun naviInfoSurvivesParcelRoundTrip() {
        // etaToWaypoint and tightTurn are left unset here, and the copy must hold null for both.
        val info = NaviInfo().apply {
            etaToDest = "10:30"
            eteToDestInSecond = 600L
            distanceToDest = 5200
            formattedDistanceToDest = "5.2 km"
            eteToNextWaypointInSecond = 42L
            positionInfo = PositionInfo().apply { currentStreetName = "Тверская"; speedLimit = 60 }
            nextManeuver = ManeuverInfo().apply {
                type = 17; distance = 350; formattedDistance = "350 m"; streetName = "ул. 2-я Парковая"
            }
            // The three lane arrays cover a filled array, an empty array and null. The copy must
            // keep the empty array empty rather than null, and keep null as null.
            lanes = intArrayOf(0, 0, 2, 2)
            frontLanes = intArrayOf()
            backLanes = null
        }
        val parcel = Parcel.obtain()
        info.writeToParcel(parcel, 0)
        // Rewinds to the start; otherwise createFromParcel would begin reading at the end of the
        // written data.
        parcel.setDataPosition(0)
        val copy = NaviInfo.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        assertEquals("10:30", copy.etaToDest)
        assertNull(copy.etaToWaypoint)
        assertEquals(600L, copy.eteToDestInSecond)
        assertEquals(42L, copy.eteToNextWaypointInSecond)
        assertEquals(5200, copy.distanceToDest)
        assertEquals("5.2 km", copy.formattedDistanceToDest)
        // Compared with assertEquals, so PositionInfo's equals decides whether the copy matches.
        assertEquals(info.positionInfo, copy.positionInfo)
        val maneuver = copy.nextManeuver
        // The maneuver's four fields are compared together in the order they are parcelled.
        assertEquals(listOf<Any>(17, 350, "350 m", "ул. 2-я Парковая"),
            listOf(maneuver.type, maneuver.distance, maneuver.formattedDistance, maneuver.streetName))
        assertNull(copy.tightTurn)
        assertArrayEquals(intArrayOf(0, 0, 2, 2), copy.lanes)
        assertArrayEquals(intArrayOf(), copy.frontLanes)
        assertNull(copy.backLanes)
    }
}
