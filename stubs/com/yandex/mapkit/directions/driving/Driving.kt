// Small working replacement for Yandex MapKit's driving router, whose real routes come from Yandex's
// servers. With no road graph here, a route runs straight along the request's own points; a match
// keeps the given geometry. Distance is the great-circle length of the geometry, time assumes a
// steady 40 km/h, and no jam type is known. Answers arrive on the main looper, none after cancel().
package com.yandex.mapkit.directions.driving

import android.os.Handler
import android.os.Looper
import com.yandex.mapkit.RequestPoint
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.mapkit.navigation.JamSegment
import com.yandex.mapkit.navigation.JamType
import com.yandex.runtime.Error
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

enum class DrivingRouterType { COMBINED }

class VehicleOptions

class DrivingOptions {
    var routesCount = 1
        private set

    fun setRoutesCount(count: Int) { routesCount = count }
}

interface ConditionsListener {
    fun onConditionsUpdated()
    fun onConditionsOutdated()
}

class LocalizedValue(val value: Double, val text: String)

class Weight(val distance: LocalizedValue, val timeWithTraffic: LocalizedValue)

class DrivingRouteMetadata(val weight: Weight)

class DrivingRoute(val geometry: Polyline) {
    val jamSegments: List<JamSegment> = List(geometry.points.size - 1) { JamSegment(JamType.UNKNOWN) }
    val metadata: DrivingRouteMetadata
    private val conditionsListeners = mutableListOf<ConditionsListener>()

    /** Conditions never change here, so they are never outdated. */
    val isAreConditionsOutdated = false

    init {
        val meters = geometry.points.zipWithNext(::distanceMeters).sum()
        val seconds = meters / ASSUMED_SPEED_METERS_PER_SECOND
        val distanceText = if (meters >= 1_000) String.format(Locale.US, "%.1f km", meters / 1_000)
        else "${meters.roundToInt()} m"
        metadata = DrivingRouteMetadata(
            Weight(LocalizedValue(meters, distanceText), LocalizedValue(seconds, "${(seconds / 60).roundToInt()} min"))
        )
    }

    fun addConditionsListener(listener: ConditionsListener) { conditionsListeners += listener }

    fun removeConditionsListener(listener: ConditionsListener) { conditionsListeners -= listener }

    /** The conditions are unchanged, and the listeners hear so on the main looper. */
    fun requestConditionsUpdate() {
        val listeners = conditionsListeners.toList()
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onConditionsUpdated() } }
    }

    private companion object {
        const val ASSUMED_SPEED_METERS_PER_SECOND = 40_000.0 / 3_600.0
        const val EARTH_RADIUS_METERS = 6_371_000.0

        fun distanceMeters(from: Point, to: Point): Double {
            val dLat = Math.toRadians(to.latitude - from.latitude)
            val dLon = Math.toRadians(to.longitude - from.longitude)
            val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(from.latitude)) *
                cos(Math.toRadians(to.latitude)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * EARTH_RADIUS_METERS * asin(sqrt(a.coerceIn(0.0, 1.0)))
        }
    }
}

class DrivingSession internal constructor(route: DrivingRoute, listener: DrivingRouteListener) {
    interface DrivingRouteListener {
        fun onDrivingRoutes(drivingRoutes: MutableList<DrivingRoute>)
        fun onDrivingRoutesError(error: Error)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val answer = Runnable { listener.onDrivingRoutes(mutableListOf(route)) }

    init { mainHandler.post(answer) }

    fun cancel() = mainHandler.removeCallbacks(answer)
}

class DrivingRouter internal constructor(val type: DrivingRouterType) {
    /** One route along the request points, whatever the count asked for: there is no road graph. */
    fun requestRoutes(
        points: List<RequestPoint>,
        options: DrivingOptions,
        vehicleOptions: VehicleOptions,
        listener: DrivingSession.DrivingRouteListener
    ) = DrivingSession(DrivingRoute(Polyline(points.map { it.point })), listener)

    /** One route with the given geometry. */
    fun matchRoute(
        geometry: Polyline,
        options: DrivingOptions,
        vehicleOptions: VehicleOptions,
        listener: DrivingSession.DrivingRouteListener
    ) = DrivingSession(DrivingRoute(Polyline(geometry.points.toList())), listener)
}
