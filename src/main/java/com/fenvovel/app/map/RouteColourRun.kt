package com.fenvovel.app.map

/** A contiguous traffic-coloured range of route-polyline vertices. */
internal data class RouteColourRun(
    val firstPoint: Int,
    val lastPoint: Int,
    val trafficClass: RouteTrafficClass
)
