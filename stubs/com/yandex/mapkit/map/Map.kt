// Stand-in for Yandex MapKit's map side (no registry here serves MapKit, and it is a renderer): the
// map window, the map with its camera and its objects, and polylines. It keeps what it is given and
// logs each camera move and each polyline drawn, so a run shows what would be on screen.
package com.yandex.mapkit.map

import android.util.Log
import com.yandex.mapkit.Animation
import com.yandex.mapkit.STUB_TAG
import com.yandex.mapkit.geometry.Geometry
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.runtime.view.Surface
import kotlin.math.ln
import kotlin.math.min

data class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

class OffscreenMapWindow(val mapWindow: MapWindow)

class MapWindow(val width: Int, val height: Int) {
    val map = Map(width, height)
    val surfaces = mutableListOf<Surface>()
    var maxFps = 60f

    fun addSurface(surface: Surface) { surfaces += surface }

    fun removeSurface(surface: Surface) {
        surfaces -= surface
        Log.i(STUB_TAG, "surface removed")
    }
}

class Map(private val width: Int, private val height: Int) {
    fun interface CameraCallback {
        fun onMoveFinished(completed: Boolean)
    }

    val mapObjects = MapObjectCollection()
    var cameraPosition = CameraPosition(Point(0.0, 0.0), 1f, 0f, 0f)
        private set

    fun move(position: CameraPosition) = move(position, null, null)

    fun move(position: CameraPosition, animation: Animation?, callback: CameraCallback?) {
        cameraPosition = position
        Log.i(
            STUB_TAG,
            "camera move target=${position.target.latitude},${position.target.longitude} " +
                "zoom=${position.zoom} azimuth=${position.azimuth}"
        )
        callback?.onMoveFinished(true)
    }

    /** The camera that shows the geometry's bounds, centred, in a window of this map's size. */
    fun cameraPosition(geometry: Geometry): CameraPosition {
        val lats = geometry.points.map { it.latitude }
        val lons = geometry.points.map { it.longitude }
        val latSpan = lats.max() - lats.min()
        val lonSpan = lons.max() - lons.min()
        // A world of 256 px spans 360 degrees at zoom 0 and doubles with each zoom level.
        val zoom = min(
            log2(width * 360.0 / (256.0 * lonSpan)),
            log2(height * 180.0 / (256.0 * latSpan))
        ).coerceIn(2.0, 21.0)
        val target = Point((lats.max() + lats.min()) / 2, (lons.max() + lons.min()) / 2)
        return CameraPosition(target, zoom.toFloat(), cameraPosition.azimuth, cameraPosition.tilt)
    }

    private fun log2(value: Double) = ln(value) / ln(2.0)
}

class MapObjectCollection {
    val children = mutableListOf<Any>()

    fun addCollection() = MapObjectCollection().also { children += it }

    fun addPolyline(geometry: Polyline): PolylineMapObject {
        Log.i(STUB_TAG, "polyline drawn points=${geometry.points.size}")
        return PolylineMapObject(geometry).also { children += it }
    }

    fun clear() = children.clear()
}

class PolylineStyle {
    var strokeWidth = 5f
    var outlineColor = 0
    var outlineWidth = 0f
}

class PolylineMapObject(val geometry: Polyline) {
    var zIndex = 0f
    var strokeColor = 0
    var style = PolylineStyle()
    val palette = mutableMapOf<Int, Int>()
    var strokeColors: List<Int> = emptyList()
        private set

    fun setPaletteColor(index: Int, color: Int) { palette[index] = color }

    fun setStrokeColors(colors: List<Int>) {
        strokeColors = colors.toList()
        Log.i(STUB_TAG, "polyline colours points=${geometry.points.size} colourIndexes=$strokeColors")
    }
}
