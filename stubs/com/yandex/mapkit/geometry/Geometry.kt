// Stand-in for Yandex MapKit's geometry types (no registry here serves MapKit): a point, a polyline
// and the geometry that a camera is fitted to.
package com.yandex.mapkit.geometry

data class Point(val latitude: Double, val longitude: Double)

class Polyline(val points: List<Point>)

class Geometry private constructor(val points: List<Point>) {
    companion object {
        @JvmStatic
        fun fromPolyline(polyline: Polyline) = Geometry(polyline.points)
    }
}
