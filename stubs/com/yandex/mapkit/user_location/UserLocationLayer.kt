// Stand-in for Yandex MapKit's user location layer (no registry here serves MapKit): it keeps its
// settings and shows nothing.
package com.yandex.mapkit.user_location

class UserLocationLayer {
    var isVisible = false
    var isHeadingModeActive = false
    var autoZoomEnabled = true
        private set

    fun setAutoZoomEnabled(enabled: Boolean) { autoZoomEnabled = enabled }

    /** With no user location shown, there is no anchor to reset. */
    fun resetAnchor() = Unit
}
