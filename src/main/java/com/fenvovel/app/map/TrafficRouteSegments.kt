/*
 * Splits a route polyline into runs of consecutive vertices that share a traffic class. Each
 * edge's jam type is mapped through trafficClass, and a single UNKNOWN run is returned when the
 * jam list does not match the edge count.
 */
package com.fenvovel.app.map

/**
 * Converts per-polyline-edge jam types into contiguous route runs of equal
 * traffic class.
 */
internal object TrafficRouteSegments {
    fun buildRuns(
        pointCount: Int,
        jamTypes: List<String?>?
    ): List<RouteColourRun> {
        if (pointCount < 2) return emptyList()
        // Edge i joins point i and point i+1, so a null or wrongly sized list colours the whole
        // route UNKNOWN.
        if (jamTypes == null || jamTypes.size != pointCount - 1) {
            return listOf(
                RouteColourRun(0, pointCount - 1, RouteTrafficClass.UNKNOWN)
            )
        }

        val runs = mutableListOf<RouteColourRun>()
        var firstPoint = 0
        var current = trafficClass(jamTypes.first())
        for (edge in 1 until jamTypes.size) {
            val next = trafficClass(jamTypes[edge])
            if (next != current) {
                // Neighbouring runs share their boundary point: FREE, FREE, HEAVY over four points
                // gives runs 0–2 FREE and 2–3 HEAVY.
                runs += RouteColourRun(firstPoint, edge, current)
                firstPoint = edge
                current = next
            }
        }
        runs += RouteColourRun(firstPoint, pointCount - 1, current)
        return runs
    }

    /**
     * Matching ignores case; null and unrecognised strings map to UNKNOWN.
     */
    fun trafficClass(jamType: String?): RouteTrafficClass =
        when (jamType?.uppercase()) {
            "FREE" -> RouteTrafficClass.FREE
            "LIGHT" -> RouteTrafficClass.LIGHT
            "HARD", "BLOCKED", "VERY_HARD" -> RouteTrafficClass.HEAVY
            else -> RouteTrafficClass.UNKNOWN
        }
}
