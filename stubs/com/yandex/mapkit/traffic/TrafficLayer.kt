// Stand-in for Yandex MapKit's traffic layer (no registry here serves MapKit): it keeps its flag.
package com.yandex.mapkit.traffic

class TrafficLayer {
    var isTrafficVisible = false
}
