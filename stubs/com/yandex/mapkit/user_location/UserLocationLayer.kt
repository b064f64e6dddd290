// Stand-in for Yandex MapKit's user location layer (no registry here serves MapKit): it keeps its
// settings and shows nothing.
package com.yandex.mapkit.user_location

class UserLocationLayer {
    var isVisible = false
    var isHeadingModeActive = false
    var autoZoomEnabled = true
        private set
    var anchored = false
        private set

    fun setAutoZoomEnabled(enabled: Boolean) { autoZoomEnabled = enabled }

    fun resetAnchor() { anchored = false }
}
