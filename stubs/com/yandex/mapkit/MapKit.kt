// Stand-in for Yandex MapKit's entry points (no registry here serves MapKit): MapKitFactory, MapKit,
// Animation and RequestPoint, only as far as the app calls them. Map windows keep what they are
// given and log it; nothing is rendered.
package com.yandex.mapkit

import android.util.Log
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.MapWindow
import com.yandex.mapkit.map.OffscreenMapWindow
import com.yandex.mapkit.traffic.TrafficLayer
import com.yandex.mapkit.user_location.UserLocationLayer

object MapKitFactory {
    private val mapKit = MapKit()

    @JvmStatic
    fun getInstance(): MapKit = mapKit
}

class MapKit internal constructor() {
    fun onStart() = Log.i(STUB_TAG, "MapKit started")

    fun onStop() = Log.i(STUB_TAG, "MapKit stopped")

    fun createOffscreenMapWindow(width: Int, height: Int): OffscreenMapWindow {
        Log.i(STUB_TAG, "offscreen map window ${width}x$height")
        return OffscreenMapWindow(MapWindow(width, height))
    }

    fun createUserLocationLayer(mapWindow: MapWindow) = UserLocationLayer()

    fun createTrafficLayer(mapWindow: MapWindow) = TrafficLayer()
}

class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH }
}

enum class RequestPointType { WAYPOINT }

class RequestPoint(
    val point: Point,
    val type: RequestPointType,
    val pointContext: String?,
    val arrivalPointId: String?,
    val indoorLevelId: String?,
)

/** Log tag of every MapKit stand-in line. */
const val STUB_TAG = "MapKitStub"
