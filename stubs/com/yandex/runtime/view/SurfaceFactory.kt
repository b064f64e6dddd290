// Stand-in for Yandex MapKit's surface wrapper (no registry here serves MapKit): it holds the Android
// surface that a map window would draw into, and its anchor.
package com.yandex.runtime.view

import android.graphics.PointF

class Surface(val androidSurface: android.view.Surface) {
    var anchorPoint = PointF(0f, 0f)
        private set

    fun setAnchorPoint(point: PointF) { anchorPoint = point }
}

object SurfaceFactory {
    @JvmStatic
    fun from(surface: android.view.Surface) = Surface(surface)
}
