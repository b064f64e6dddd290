package com.fenvovel.app.map

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decides whether a Navigator position moves a surface's camera. A surface with no camera position
 * always moves; otherwise the last move's animation must have finished and the point must lie at
 * least 5 m away or the heading must have turned at least 5 degrees.
 */
internal object SurfaceCameraPolicy {
    const val CAMERA_ANIMATION_MS = 450L
    const val MIN_DISTANCE_METERS = 5.0
    const val MIN_HEADING_DEGREES = 5.0
    private const val EARTH_RADIUS_METERS = 6_371_000.0

    fun shouldMove(
        hasCameraPosition: Boolean,
        lastLatitude: Double,
        lastLongitude: Double,
        lastHeading: Double?,
        lastUpdateMs: Long,
        latitude: Double,
        longitude: Double,
        heading: Double?,
        nowMs: Long
    ): Boolean {
        if (!hasCameraPosition) return true
        if (nowMs - lastUpdateMs < CAMERA_ANIMATION_MS) return false
        return distanceMeters(lastLatitude, lastLongitude, latitude, longitude) >= MIN_DISTANCE_METERS ||
            headingTurnDegrees(lastHeading, heading) >= MIN_HEADING_DEGREES
    }

    /** Great-circle distance by the haversine formula. */
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** The short way round, so 359 to 2 is 3 degrees; a null heading is no turn. */
    private fun headingTurnDegrees(from: Double?, to: Double?): Double {
        if (from == null || to == null) return 0.0
        val turn = abs(to - from).mod(360.0)
        return if (turn > 180.0) 360.0 - turn else turn
    }
}
