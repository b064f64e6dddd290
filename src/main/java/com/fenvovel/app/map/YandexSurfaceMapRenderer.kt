/*
 * Draws Yandex MapKit maps into Android Surfaces handed in by callers, with one offscreen map
 * window per id returned from create, and keeps a single shared route and Navigator position that
 * is painted onto every live surface. Public methods post their work to mainHandler, so map calls
 * and route state changes run in posting order on that handler's thread. The entries map and
 * nextId are the only state guarded by synchronized(entries), which lets create return an id
 * before the posted setup has run. A route comes either from requestRoute, which asks the driving
 * router for routes, or from updateNavigatorRoute, which draws the given points plainly and then
 * asks the router to match them for traffic colours. Stale router, retry and traffic-condition
 * callbacks are dropped by comparing routeRequestGeneration, routeAttemptSerial and the Navigator
 * signature they captured; new surfaces catch up through renderCurrentRoute and a replay of a
 * recent position.
 */
package com.fenvovel.app.map

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.fenvovel.app.external.IMapReadyListener
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.RequestPoint
import com.yandex.mapkit.RequestPointType
import com.yandex.mapkit.directions.DirectionsFactory
import com.yandex.mapkit.directions.driving.ConditionsListener
import com.yandex.mapkit.directions.driving.DrivingOptions
import com.yandex.mapkit.directions.driving.DrivingRoute
import com.yandex.mapkit.directions.driving.DrivingRouter
import com.yandex.mapkit.directions.driving.DrivingRouterType
import com.yandex.mapkit.directions.driving.DrivingSession
import com.yandex.mapkit.directions.driving.VehicleOptions
import com.yandex.mapkit.geometry.Geometry
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.OffscreenMapWindow
import com.yandex.mapkit.navigation.JamSegment
import com.yandex.mapkit.traffic.TrafficLayer
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.runtime.view.SurfaceFactory

internal class YandexSurfaceMapRenderer(
    private val context: Context,
    private val mainHandler: Handler
) {
    /**
     * Keyed by the ids returned from create. Callers copy the values with toList inside the lock
     * and draw after releasing it, so map calls never run while the lock is held.
     */
    private val entries = linkedMapOf<Int, Entry>()
    /**
     * Starts at 1 and only grows under the lock, so an instance never hands out the same id twice.
     */
    private var nextId = 1
    private val drivingRouter: DrivingRouter =
        DirectionsFactory.getInstance().createDrivingRouter(DrivingRouterType.COMBINED)
    /**
     * Session and listener of the request in flight. A null listener makes isCurrentRouteAttempt
     * reject any late callback.
     */
    private var drivingSession: DrivingSession? = null
    private var drivingRouteListener: DrivingSession.DrivingRouteListener? = null
    /**
     * Raised by requestRoute, by each non-duplicate updateNavigatorRoute, by clearNavigatorRoute
     * and by clear. Listeners, retries and condition callbacks capture it and stop once it has
     * moved on.
     */
    private var routeRequestGeneration = 0
    /**
     * Raised for every router request and by every cancelRouteRequest. A callback from an earlier
     * attempt in the same generation, such as a superseded retry, therefore fails the check.
     */
    private var routeAttemptSerial = 0
    /**
     * The route whose traffic listener is attached. Condition callbacks compare against it by
     * identity.
     */
    private var conditionsRoute: DrivingRoute? = null
    private var conditionsListener: ConditionsListener? = null
    /**
     * Router results. The first is drawn with traffic colours and any others as alternatives;
     * renderCurrentRoute prefers these over navigatorRoutePoints.
     */
    private var routes: List<DrivingRoute> = emptyList()
    private var navigatorRoutePoints: List<Point> = emptyList()
    private var navigatorRouteSignature: String? = null
    /**
     * Last Navigator fix, kept so create can replay it; the time comes from elapsedRealtime.
     */
    private var latestNavigatorPoint: Point? = null
    private var latestNavigatorHeading: Double? = null
    private var latestNavigatorPositionMs: Long = 0L

    /**
     * Returns the id at once while the map is built later on the handler. A zoom, recenter or
     * destroy for this id posted afterwards runs after the setup, because the handler keeps
     * posting order. The id is returned even if the setup fails.
     */
    fun create(surface: Surface, config: Bundle?, readyListener: IMapReadyListener?): Int {
        val id = synchronized(entries) { nextId++ }
        // Bundle.getInt gives 0 for a missing key, and takeIf rejects 0 and negatives, so an
        // absent config or absent keys fall back to 800 by 480.
        val width = config?.getInt("map_width")?.takeIf { it > 0 } ?: 800
        val height = config?.getInt("map_height")?.takeIf { it > 0 } ?: 480
        mainHandler.post {
            try {
                val offscreenMapWindow = MapKitFactory.getInstance()
                    .createOffscreenMapWindow(width, height)
                val mapWindow = offscreenMapWindow.mapWindow
                val yandexSurface = SurfaceFactory.from(surface).apply {
                    // Relative anchor at the centre of the surface, matching the centred camera
                    // target used by every move below.
                    setAnchorPoint(PointF(0.5f, 0.5f))
                }
                mapWindow.maxFps = 15f
                mapWindow.addSurface(yandexSurface)

                val userLocationLayer = MapKitFactory.getInstance()
                    .createUserLocationLayer(mapWindow)
                userLocationLayer.isVisible = true
                userLocationLayer.isHeadingModeActive = true
                userLocationLayer.setAutoZoomEnabled(false)
                userLocationLayer.resetAnchor()

                val trafficLayer = MapKitFactory.getInstance().createTrafficLayer(mapWindow)
                trafficLayer.isTrafficVisible = true

                // A dedicated collection, so route drawing can clear it without touching other
                // objects on the map.
                val routesCollection = mapWindow.map.mapObjects.addCollection()
                mapWindow.map.move(CameraPosition(DEFAULT_POINT, DEFAULT_ZOOM, 0f, 0f))
                val entry = Entry(
                    androidSurface = surface,
                    offscreenMapWindow = offscreenMapWindow,
                    yandexSurface = yandexSurface,
                    userLocationLayer = userLocationLayer,
                    trafficLayer = trafficLayer,
                    routesCollection = routesCollection
                )
                // The entry is registered before catching up, so route results posted after this
                // block also reach the new surface.
                synchronized(entries) { entries[id] = entry }
                renderCurrentRoute(entry)
                // Only a fix at most 10_000 ms old is replayed. A fix stored at 5_000 with the
                // clock now at 14_000 is 9_000 ms old and is replayed; at 16_000 it is skipped.
                // force bypasses SurfaceCameraPolicy, because the new entry has no camera history.
                val restoredNow = SystemClock.elapsedRealtime()
                latestNavigatorPoint?.takeIf {
                    restoredNow - latestNavigatorPositionMs <= POSITION_RESTORE_FRESH_MS
                }?.let { restoredPosition ->
                    moveToNavigatorPosition(
                        entry = entry,
                        point = restoredPosition,
                        heading = latestNavigatorHeading,
                        nowMs = restoredNow,
                        force = true
                    )
                }
                // If any step throws, the error is logged and onMapReady is not called. An entry
                // exists only if the failure came after it was registered.
                readyListener?.onMapReady()
                Log.i(TAG, "Yandex map surface ready id=$id size=${width}x$height traffic=${trafficLayer.isTrafficVisible}")
            } catch (e: Exception) {
                Log.e(TAG, "Unable to create Yandex map surface id=$id", e)
            }
        }
        return id
    }

    /**
     * A missing id is ignored. The entry leaves the map before the surface is detached, and a
     * failed detach is only logged.
     */
    fun destroy(id: Int) {
        mainHandler.post {
            val entry = synchronized(entries) { entries.remove(id) } ?: return@post
            try {
                entry.offscreenMapWindow.mapWindow.removeSurface(entry.yandexSurface)
            } catch (e: Exception) {
                Log.w(TAG, "Unable to detach Yandex surface id=$id", e)
            }
        }
    }

    fun zoom(id: Int, delta: Float) {
        withEntry(id) { entry ->
            val position = entry.offscreenMapWindow.mapWindow.map.cameraPosition
            // The result is clamped to 2 to 21, so zoom 20.5 plus a delta of 1 gives 21.
            val zoom = (position.zoom + delta).coerceIn(2f, 21f)
            entry.offscreenMapWindow.mapWindow.map.move(
                CameraPosition(position.target, zoom, position.azimuth, position.tilt),
                Animation(Animation.Type.SMOOTH, 0.25f),
                null
            )
        }
    }

    fun recenter(id: Int) {
        withEntry(id) { entry ->
            entry.offscreenMapWindow.mapWindow.map.move(
                CameraPosition(DEFAULT_POINT, DEFAULT_ZOOM, 0f, 0f),
                Animation(Animation.Type.SMOOTH, 0.4f),
                null
            )
            // Marks the entry as having no Navigator camera history for the next
            // SurfaceCameraPolicy.shouldMove check.
            entry.hasCameraPosition = false
        }
    }

    fun clear() {
        mainHandler.post {
            // Posted like every other change, so work queued before it runs first and is then
            // cancelled. Invalidates pending retries, route callbacks and condition updates before
            // state is reset.
            routeRequestGeneration += 1
            cancelRouteRequest()
            routes = emptyList()
            navigatorRoutePoints = emptyList()
            navigatorRouteSignature = null
            latestNavigatorPoint = null
            latestNavigatorHeading = null
            latestNavigatorPositionMs = 0L
            // Each id goes through destroy, which posts again, so the entries are removed in later
            // handler turns, after this block.
            synchronized(entries) { entries.keys.toList() }.forEach(::destroy)
        }
    }

    /**
     * Requests a route between two geographic points. The result is drawn on every existing surface.
     */
    fun requestRoute(start: Point, destination: Point) {
        mainHandler.post {
            // The generation is captured before cancelling, so any callback from the previous
            // request or match no longer matches it.
            val generation = ++routeRequestGeneration
            cancelRouteRequest()
            routes = emptyList()
            // Navigator geometry is dropped too, so a surface created before the result arrives
            // shows no route.
            navigatorRoutePoints = emptyList()
            navigatorRouteSignature = null
            synchronized(entries) { entries.values.toList() }
                .forEach { it.routesCollection.clear() }

            val requestPoints = listOf(
                RequestPoint(start, RequestPointType.WAYPOINT, null, null, null),
                RequestPoint(destination, RequestPointType.WAYPOINT, null, null, null)
            )
            // Two routes are asked for: the first gets traffic colours, any second one is drawn as
            // an alternative.
            val drivingOptions = DrivingOptions().apply { setRoutesCount(2) }
            val attemptSerial = ++routeAttemptSerial
            // fitCamera true makes each surface frame the first returned route.
            val listener = routeListener(generation, fitCamera = true, attemptSerial = attemptSerial)
            drivingRouteListener = listener
            drivingSession = drivingRouter.requestRoutes(
                requestPoints,
                drivingOptions,
                VehicleOptions(),
                listener
            )
            Log.i(
                TAG,
                "Yandex route requested from=${start.latitude},${start.longitude} to=${destination.latitude},${destination.longitude}"
            )
        }
    }

    /**
     * Renders Navigator-owned geometry. Yandex matches a copy for traffic colours, and every
     * existing and future map surface receives the result.
     */
    fun updateNavigatorRoute(points: List<Point>, routeId: String? = null) {
        // Fewer than two points cannot form a line and are treated as a clear. This check runs on
        // the caller's thread, before anything is posted.
        if (points.size < 2) {
            clearNavigatorRoute()
            return
        }
        mainHandler.post {
            val signature = routeSignature(points, routeId)
            // Checked before the generation is raised, so resending the same route does not cancel
            // a match in flight or restart its retries.
            if (signature == navigatorRouteSignature) {
                Log.d(TAG, "Duplicate Navigator route ignored signature=$signature")
                return@post
            }
            val generation = ++routeRequestGeneration
            cancelRouteRequest()
            routes = emptyList()
            // Stored as a new list, so renderCurrentRoute can rebuild the line for surfaces
            // created later.
            navigatorRoutePoints = points.toList()
            navigatorRouteSignature = signature
            val geometry = Polyline(navigatorRoutePoints)
            synchronized(entries) { entries.values.toList() }
                .forEach { drawTrafficRoute(it, geometry, jamSegments = null, source = "matching") }
            requestNavigatorRouteMatch(
                geometry = geometry,
                signature = signature,
                generation = generation,
                attempt = 1
            )
        }
    }

    private fun requestNavigatorRouteMatch(
        geometry: Polyline,
        signature: String,
        generation: Int,
        attempt: Int
    ) {
        // A retry whose route was replaced or cleared during its delay stops here without sending
        // a request.
        if (generation != routeRequestGeneration || signature != navigatorRouteSignature) return
        val attemptSerial = ++routeAttemptSerial
        val listener = routeListener(
            generation = generation,
            fitCamera = false,
            navigatorSignature = signature,
            matchGeometry = geometry,
            matchAttempt = attempt,
            attemptSerial = attemptSerial
        )
        drivingRouteListener = listener
        try {
            val options = DrivingOptions().apply { setRoutesCount(1) }
            drivingSession = drivingRouter.matchRoute(geometry, options, VehicleOptions(), listener)
            Log.i(
                TAG,
                "Navigator route matching requested points=${geometry.points.size} signature=$signature attempt=$attempt"
            )
        } catch (e: RuntimeException) {
            // Session fields are cleared only while they still belong to this attempt.
            if (attemptSerial == routeAttemptSerial) {
                drivingSession = null
                drivingRouteListener = null
            }
            Log.w(TAG, "Unable to request Navigator traffic match attempt=$attempt", e)
            scheduleNavigatorRouteMatchRetry(geometry, signature, generation, attempt)
        }
    }

    private fun scheduleNavigatorRouteMatchRetry(
        geometry: Polyline,
        signature: String,
        generation: Int,
        failedAttempt: Int
    ) {
        // After attempt 5 fails, no more requests are made and the neutral line drawn by
        // updateNavigatorRoute stays.
        if (failedAttempt >= ROUTE_MATCH_MAX_ATTEMPTS) {
            Log.w(
                TAG,
                "Navigator route traffic match exhausted attempts=$failedAttempt; neutral route retained"
            )
            return
        }
        // The retry is bound to the route generation and signature, so a newer route cancels it.
        val delayMs = routeMatchRetryDelayMs(failedAttempt)
        mainHandler.postDelayed({
            if (generation == routeRequestGeneration && signature == navigatorRouteSignature) {
                requestNavigatorRouteMatch(geometry, signature, generation, failedAttempt + 1)
            }
        }, delayMs)
    }

    /** Removes Navigator-owned geometry from every surface. */
    fun clearNavigatorRoute() {
        // Also drops routes from requestRoute; the stored Navigator position is kept.
        mainHandler.post {
            routeRequestGeneration += 1
            cancelRouteRequest()
            routes = emptyList()
            navigatorRoutePoints = emptyList()
            navigatorRouteSignature = null
            synchronized(entries) { entries.values.toList() }.forEach { entry ->
                entry.routesCollection.clear()
            }
            Log.i(TAG, "Navigator route cleared")
        }
    }

    /** Moves the camera of every surface to the latest Navigator position. */
    fun updateNavigatorPosition(point: Point, heading: Double?) {
        mainHandler.post {
            val nowMs = SystemClock.elapsedRealtime()
            latestNavigatorPoint = point
            // NaN or infinite headings become null, so the camera keeps its current azimuth.
            latestNavigatorHeading = heading?.takeIf { it.isFinite() }
            latestNavigatorPositionMs = nowMs
            synchronized(entries) { entries.values.toList() }.forEach { entry ->
                moveToNavigatorPosition(entry, point, latestNavigatorHeading, nowMs, force = false)
            }
        }
    }

    /**
     * Unless force is set, SurfaceCameraPolicy decides from the entry's last move and the new fix
     * whether to move at all.
     */
    private fun moveToNavigatorPosition(
        entry: Entry,
        point: Point,
        heading: Double?,
        nowMs: Long,
        force: Boolean
    ) {
        if (!force && !SurfaceCameraPolicy.shouldMove(
                entry.hasCameraPosition,
                entry.lastCameraLatitude,
                entry.lastCameraLongitude,
                entry.lastCameraHeading,
                entry.lastCameraUpdateMs,
                point.latitude,
                point.longitude,
                heading,
                nowMs
            )
        ) {
            return
        }
        val map = entry.offscreenMapWindow.mapWindow.map
        val current = map.cameraPosition
        val azimuth = heading?.toFloat() ?: current.azimuth
        map.move(
            CameraPosition(
                point,
                maxOf(current.zoom, NAVIGATION_ZOOM),
                azimuth,
                0f
            ),
            Animation(Animation.Type.SMOOTH, CAMERA_ANIMATION_SECONDS),
            null
        )
        entry.hasCameraPosition = true
        entry.lastCameraLatitude = point.latitude
        entry.lastCameraLongitude = point.longitude
        // With no heading, the azimuth actually used is recorded, so the next policy check
        // compares against what is on screen.
        entry.lastCameraHeading = heading ?: azimuth.toDouble()
        entry.lastCameraUpdateMs = nowMs
    }

    /**
     * Both callbacks hop to the handler and check isCurrentRouteAttempt with the values captured
     * here. A null navigatorSignature marks a requestRoute listener, which never retries.
     */
    private fun routeListener(
        generation: Int,
        fitCamera: Boolean,
        navigatorSignature: String? = null,
        matchGeometry: Polyline? = null,
        matchAttempt: Int = 1,
        attemptSerial: Int
    ): DrivingSession.DrivingRouteListener = object : DrivingSession.DrivingRouteListener {
        override fun onDrivingRoutes(drivingRoutes: MutableList<DrivingRoute>) {
            mainHandler.post {
                if (!isCurrentRouteAttempt(generation, navigatorSignature, attemptSerial)) return@post
                // Clearing the listener makes isCurrentRouteAttempt reject any further callback of
                // this same attempt.
                drivingSession = null
                drivingRouteListener = null
                routes = if (navigatorSignature == null) {
                    drivingRoutes.toList()
                } else {
                    // Only the first matched route is kept for Navigator geometry.
                    drivingRoutes.firstOrNull()?.let { listOf(it) }.orEmpty()
                }
                val route = routes.firstOrNull()
                // An empty result leaves routes empty. For a Navigator match the neutral line
                // stays and a retry is scheduled; a requestRoute result leaves the surfaces
                // cleared.
                if (route == null) {
                    Log.w(TAG, "Yandex route request returned no routes attempt=$matchAttempt")
                    if (navigatorSignature != null && matchGeometry != null) {
                        scheduleNavigatorRouteMatchRetry(
                            matchGeometry,
                            navigatorSignature,
                            generation,
                            matchAttempt
                        )
                    }
                    return@post
                }
                // Traffic updates follow only the first route, the one drawn with colours.
                attachConditions(route, generation)
                synchronized(entries) { entries.values.toList() }.forEach {
                    drawRoutes(it, fitCamera)
                }
                Log.i(
                    TAG,
                    "Yandex route ready alternatives=${routes.size} distance=${route.metadata.weight.distance.text} time=${route.metadata.weight.timeWithTraffic.text}"
                )
            }
        }

        override fun onDrivingRoutesError(error: com.yandex.runtime.Error) {
            mainHandler.post {
                if (!isCurrentRouteAttempt(generation, navigatorSignature, attemptSerial)) return@post
                drivingSession = null
                drivingRouteListener = null
                Log.e(TAG, "Yandex route request failed attempt=$matchAttempt: $error")
                if (navigatorSignature != null && matchGeometry != null) {
                    scheduleNavigatorRouteMatchRetry(
                        matchGeometry,
                        navigatorSignature,
                        generation,
                        matchAttempt
                    )
                }
            }
        }
    }

    /**
     * All four must hold: the same route generation, the same Navigator signature (both null for
     * requestRoute), the latest attempt serial, and a session still open.
     */
    private fun isCurrentRouteAttempt(
        generation: Int,
        navigatorSignature: String?,
        attemptSerial: Int
    ): Boolean {
        return generation == routeRequestGeneration &&
            navigatorSignature == navigatorRouteSignature &&
            attemptSerial == routeAttemptSerial &&
            drivingRouteListener != null
    }

    private fun attachConditions(route: DrivingRoute, generation: Int) {
        // Only one conditions listener is attached at a time; the previous route's listener is
        // removed first.
        detachConditions()
        val listener = object : ConditionsListener {
            override fun onConditionsUpdated() {
                mainHandler.post {
                    // The identity check ignores updates from a route that was detached after this
                    // callback was posted.
                    if (generation != routeRequestGeneration || conditionsRoute !== route) return@post
                    synchronized(entries) { entries.values.toList() }.forEach {
                        drawRoutes(it, fitCamera = false)
                    }
                }
            }

            override fun onConditionsOutdated() {
                mainHandler.post {
                    if (generation == routeRequestGeneration && conditionsRoute === route) {
                        try {
                            route.requestConditionsUpdate()
                        } catch (e: RuntimeException) {
                            Log.w(TAG, "Unable to refresh route traffic conditions", e)
                        }
                    }
                }
            }
        }
        conditionsRoute = route
        conditionsListener = listener
        route.addConditionsListener(listener)
        // Asks for fresh conditions at once if the route already holds stale ones, instead of
        // waiting for an outdated callback.
        if (route.isAreConditionsOutdated) route.requestConditionsUpdate()
    }

    private fun cancelRouteRequest() {
        // Raising the serial here invalidates callbacks of the cancelled attempt, even when the
        // caller does not change the generation.
        routeAttemptSerial += 1
        drivingSession?.cancel()
        drivingSession = null
        drivingRouteListener = null
        detachConditions()
    }

    private fun detachConditions() {
        val route = conditionsRoute
        val listener = conditionsListener
        if (route != null && listener != null) {
            try {
                route.removeConditionsListener(listener)
            } catch (e: RuntimeException) {
                Log.w(TAG, "Unable to detach route traffic listener", e)
            }
        }
        // The fields are reset even when removal threw, so a failed detach is not attempted again.
        conditionsRoute = null
        conditionsListener = null
    }

    /**
     * Router routes win over raw Navigator points. After a successful match routes holds the
     * matched route, so a new surface gets the coloured version.
     */
    private fun renderCurrentRoute(entry: Entry) {
        when {
            routes.isNotEmpty() -> drawRoutes(entry, fitCamera = false)
            navigatorRoutePoints.size >= 2 -> drawTrafficRoute(
                entry = entry,
                geometry = Polyline(navigatorRoutePoints),
                jamSegments = null,
                source = "restored-matching"
            )
            else -> entry.routesCollection.clear()
        }
    }

    private fun drawRoutes(entry: Entry, fitCamera: Boolean) {
        val collection = entry.routesCollection
        // The first route must be drawn before any alternative: drawTrafficRoute clears the
        // collection itself, so drawing it later would wipe the alternatives.
        collection.clear()
        routes.forEachIndexed { index, route ->
            if (index == 0) {
                drawTrafficRoute(entry, route.geometry, route.jamSegments, "matched")
            } else {
                val polyline = collection.addPolyline(route.geometry)
                // Below the main route's zIndex of 10, so alternatives render underneath it.
                polyline.zIndex = 5f
                polyline.strokeColor = ALTERNATIVE_ROUTE_COLOR
                polyline.style = polyline.style.apply {
                    strokeWidth = 5f
                    outlineColor = ROUTE_OUTLINE_COLOR
                    outlineWidth = 2f
                }
            }
        }
        if (fitCamera) {
            routes.firstOrNull()?.let { route ->
                entry.offscreenMapWindow.mapWindow.map.move(
                    entry.offscreenMapWindow.mapWindow.map.cameraPosition(Geometry.fromPolyline(route.geometry)),
                    Animation(Animation.Type.SMOOTH, 0.5f),
                    null
                )
            }
        }
    }

    /**
     * Replaces whatever the entry's route collection holds with one polyline coloured per segment.
     * A geometry of fewer than two points leaves the collection empty.
     */
    private fun drawTrafficRoute(
        entry: Entry,
        geometry: Polyline,
        jamSegments: List<JamSegment>?,
        source: String
    ) {
        val points = geometry.points
        val collection = entry.routesCollection
        collection.clear()
        if (points.size < 2) return
        // Jam types are passed by enum name, or as null when there is no jam data, to
        // TrafficRouteSegments.buildRuns along with the point count.
        val jamTypes = jamSegments?.map { it.jamType?.name }
        val runs = TrafficRouteSegments.buildRuns(points.size, jamTypes)
        val polyline = collection.addPolyline(geometry)
        polyline.zIndex = 10f
        polyline.style = polyline.style.apply {
            strokeWidth = 7f
            outlineColor = ROUTE_OUTLINE_COLOR
            outlineWidth = 2f
        }
        // Palette slots are RouteTrafficClass ordinals, so the stroke indexes below pick these
        // colours directly.
        polyline.setPaletteColor(RouteTrafficClass.UNKNOWN.ordinal, ROUTE_UNKNOWN_COLOR)
        polyline.setPaletteColor(RouteTrafficClass.FREE.ordinal, ROUTE_FREE_COLOR)
        polyline.setPaletteColor(RouteTrafficClass.LIGHT.ordinal, ROUTE_LIGHT_COLOR)
        polyline.setPaletteColor(RouteTrafficClass.HEAVY.ordinal, ROUTE_HEAVY_COLOR)
        // One colour entry per segment. A run from point 0 to point 3 adds three entries of its
        // class, so runs covering a 6-point line end to end give 5 entries.
        val colorIndexes = ArrayList<Int>(points.size - 1)
        runs.forEach { run ->
            repeat(run.lastPoint - run.firstPoint) {
                colorIndexes.add(run.trafficClass.ordinal)
            }
        }
        polyline.setStrokeColors(colorIndexes)
        Log.i(
            TAG,
            "Route rendered source=$source points=${points.size} jams=${jamSegments?.size ?: 0} colourRuns=${runs.size}"
        )
    }

    /**
     * Posted like the other changes. An unknown or already destroyed id does nothing, and the
     * block runs after the lock is released.
     */
    private fun withEntry(id: Int, block: (Entry) -> Unit) {
        mainHandler.post { synchronized(entries) { entries[id] }?.let(block) }
    }

    /**
     * Xor-and-multiply hash over the raw bits of each latitude and then longitude; Long
     * multiplication wraps on overflow. The routeId and point count are included, so the same
     * points under another id are not treated as duplicates.
     */
    private fun routeSignature(points: List<Point>, routeId: String?): String {
        var hash = -0x340d631b7bdddcdbL
        for (point in points) {
            hash = hash xor point.latitude.toBits()
            hash *= 0x100000001b3L
            hash = hash xor point.longitude.toBits()
            hash *= 0x100000001b3L
        }
        return "${routeId.orEmpty()}:${points.size}:${java.lang.Long.toHexString(hash)}"
    }

    /**
     * failedAttempt 1 gives 1_500, 2 gives 3_000, 3 gives 30_000, and 4 or more gives 120_000 ms.
     */
    private fun routeMatchRetryDelayMs(failedAttempt: Int): Long = when {
        failedAttempt <= 2 -> failedAttempt * ROUTE_MATCH_RETRY_BASE_MS
        failedAttempt == 3 -> ROUTE_MATCH_RETRY_BASE_MS * 20
        else -> ROUTE_MATCH_RETRY_BASE_MS * 80
    }

    /**
     * Per-surface state. The last camera fields describe the latest Navigator-driven move and feed
     * SurfaceCameraPolicy; they are read only while hasCameraPosition is true.
     */
    private data class Entry(
        val androidSurface: Surface,
        val offscreenMapWindow: OffscreenMapWindow,
        val yandexSurface: com.yandex.runtime.view.Surface,
        val userLocationLayer: UserLocationLayer,
        val trafficLayer: TrafficLayer,
        val routesCollection: MapObjectCollection,
        var hasCameraPosition: Boolean = false,
        var lastCameraLatitude: Double = 0.0,
        var lastCameraLongitude: Double = 0.0,
        var lastCameraHeading: Double? = null,
        var lastCameraUpdateMs: Long = 0L
    )

    private companion object {
        private const val TAG = "YandexSurfaceMap"
        /**
         * Start and recenter camera target, shown at DEFAULT_ZOOM.
         */
        private val DEFAULT_POINT = Point(55.751244, 37.618423)
        private const val DEFAULT_ZOOM = 12f
        private const val NAVIGATION_ZOOM = 16f
        private const val CAMERA_ANIMATION_SECONDS = 0.45f
        /**
         * Maximum age of a stored Navigator fix that create still replays onto a new surface.
         */
        private const val POSITION_RESTORE_FRESH_MS = 10_000L
        private const val ROUTE_MATCH_MAX_ATTEMPTS = 5
        private const val ROUTE_MATCH_RETRY_BASE_MS = 1_500L
        /**
         * Palette for the traffic classes in drawTrafficRoute. The alternative and outline colours
         * are used for all routes; the outline is slightly translucent at alpha 220.
         */
        private val ROUTE_FREE_COLOR: Int = Color.rgb(48, 190, 92)
        private val ROUTE_LIGHT_COLOR: Int = Color.rgb(255, 199, 38)
        private val ROUTE_HEAVY_COLOR: Int = Color.rgb(232, 73, 61)
        private val ROUTE_UNKNOWN_COLOR: Int = Color.rgb(98, 139, 184)
        private val ALTERNATIVE_ROUTE_COLOR = Color.rgb(80, 150, 255)
        private val ROUTE_OUTLINE_COLOR = Color.argb(220, 30, 30, 34)
    }
}
