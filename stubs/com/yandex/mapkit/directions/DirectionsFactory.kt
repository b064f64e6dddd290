// Stand-in for Yandex MapKit's directions entry point (no registry here serves MapKit, and routing
// runs on Yandex's servers): it hands out the small working router of driving/Driving.kt.
package com.yandex.mapkit.directions

import com.yandex.mapkit.directions.driving.DrivingRouter
import com.yandex.mapkit.directions.driving.DrivingRouterType

object DirectionsFactory {
    private val directions = Directions()

    @JvmStatic
    fun getInstance(): Directions = directions
}

class Directions internal constructor() {
    fun createDrivingRouter(type: DrivingRouterType) = DrivingRouter(type)
}
