package com.fenvovel.app.service

import android.app.ActivityManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.view.Surface

import com.fenvovel.app.external.IMapReadyListener
import com.fenvovel.app.external.IMapService
import com.fenvovel.app.external.INavInfoReceiver
import com.fenvovel.app.external.INavStateListener
import com.fenvovel.app.external.INavigationService
import com.fenvovel.app.external.IServiceInitCallback
import com.fenvovel.app.external.IServiceManager
import com.fenvovel.app.external.model.navi.ManeuverInfo
import com.fenvovel.app.external.model.navi.NaviInfo
import com.fenvovel.app.ipk.IpkTbtClient
import com.fenvovel.app.map.YandexSurfaceMapRenderer
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Navigation test service.
 *
 * ### How guidance reaches the HU
 * 1. **FenvoVel AIDL** (`INavInfoReceiver.onNaviInfoReceived`) — we **push** [NaviInfo] on a timer
 *    to receivers registered after [IServiceManager.getNavigtionService].
 * 2. **Instrument panel TBT** — sent through [IpkTbtClient] while panel output is active.
 * 3. **FenvoVel state listener** — registered listeners are told when the effective nav state changes.
 */
class TnNaviService : Service() {
    /**
     * True while a camera start intent holds the HUD; while set, navigator broadcasts only update
     * the yandex fields without re-applying guidance, and instrument payloads read those fields
     * directly in guidancePayloadFor.
     */
    private var cameraHudOverride = false
    /**
     * Whether IpkTbtClient has received a full payload via send; pushNaviInfo then uses
     * sendPrepared, and every stop, suppress or output-action path clears it so the next active
     * tick sends the full payload again.
     */
    private var panelTbtPrepared = false
    /**
     * Becomes true after the first applyOutputSettings call and is passed to
     * panelOutputControlAction as hasReconciledLiveState, so the policy can tell the first
     * application apart from later ones.
     */
    private var outputSettingsReconciled = false
    private lateinit var outputPreferences: SharedPreferences

    /**
     * Posted 500 ms after onCreate to apply the restored settings once; applyOutputSettings
     * removes it, so if a start intent or preference change applies settings first, this never
     * runs.
     */
    private val reconcileInitialPanelStateRunnable = Runnable {
        applyOutputSettings(
            hudEnabled,
            panelTbtEnabled,
            panelTbtSuppressed,
            panelTbtStateManagedExternally,
            "initial-reconcile"
        )
    }

    /**
     * Runs after the visibility debounce and rechecks the flags at run time, so a maneuver shown
     * again, a route that became active or a camera override started during the 2.5 s wait keeps
     * guidance running.
     */
    private val stopYandexGuidanceRunnable = Runnable {
        if (!yandexManeuverVisible && !navigatorRouteActive && !cameraHudOverride) {
            applyStopMode()
            Log.i(TAG, "Yandex guidance stopped after visibility debounce")
        }
    }
    private val fakeNaviService = object : INavigationService.Stub() {

        // The result can differ by caller, because effectiveNavState also requires the caller's
        // channel output to be enabled.
        override fun getNavState(): Int {
            val identity = resolveCallerIdentity()
            val state = effectiveNavState(identity.channel)
            Log.d(TAG, "getNavState → $state caller=${identity.processName} channel=${identity.channel}")
            return state
        }

        override fun getCurrentVehicleLocation() = null

        /**
         * Consumer stop requests are logged and ignored; the service keeps its own output state.
         */
        override fun stopNav(): Boolean {
            val identity = resolveCallerIdentity()
            Log.i(
                TAG,
                "Ignoring consumer stopNav process=${identity.processName} channel=${identity.channel}"
            )
            // Reports success although testMode and navState stay unchanged.
            return true
        }

        override fun registerNavStateListener(listener: INavStateListener?) {
            if (listener == null) return
            val identity = resolveCallerIdentity()
            // Keeps at most one listener per process name: a new registration from the same
            // process replaces the old one even when it is a different binder.
            replaceRegistrationForProcess(navStateListeners, identity.processName) { it.identity.processName }
            val registration = NavStateRegistration(listener, identity)
            navStateListeners.add(registration)
            Log.i(TAG, "registerNavStateListener process=${identity.processName} pid=${identity.pid} channel=${identity.channel}")
            // Deliver the current state right away to clients that receive FenvoVel state callbacks.
            if (VehicleGuidancePolicy.receivesFenvoVelStateCallbacks(identity.channel)) {
                // lastDeliveredState is recorded only after a successful call; a failed call
                // leaves it null, so notifyNavState retries later and drops the registration if it
                // fails again.
                try {
                    val currentState = effectiveNavState(identity.channel)
                    listener.onNavStateChanged(currentState)
                    registration.lastDeliveredState = currentState
                } catch (e: RemoteException) {
                    Log.w(TAG, "stateListener dead", e)
                }
            } else {
                Log.i(TAG, "FenvoVel state callback deferred/suppressed for process=${identity.processName} channel=${identity.channel}")
            }
        }

        override fun unRegisterNavStateListener(listener: INavStateListener?) {
            // Compares binders, which stay the same for one remote object across calls, rather
            // than interface wrappers; a null argument matches nothing and removes nothing.
            navStateListeners.removeAll { it.listener.asBinder() == listener?.asBinder() }
        }

        override fun registerNavInfoReceiver(receiver: INavInfoReceiver?) {
            if (receiver == null) return
            val identity = resolveCallerIdentity()
            // Read before the replacement so only the first registration into an empty list starts
            // the loop at once; later ones join the running loop.
            val wasEmpty = navInfoReceivers.isEmpty()
            replaceRegistrationForProcess(navInfoReceivers, identity.processName) { it.identity.processName }
            navInfoReceivers.add(NavInfoRegistration(receiver, identity))
            Log.i(TAG, "registerNavInfoReceiver process=${identity.processName} pid=${identity.pid} channel=${identity.channel} total=${navInfoReceivers.size}")
            if (wasEmpty) scheduleUpdates(true)
        }

        override fun unRegisterNavInfoReceiver(receiver: INavInfoReceiver?) {
            Log.d(TAG, "unRegisterNavInfoReceiver")
            navInfoReceivers.removeAll { it.receiver.asBinder() == receiver?.asBinder() }
            // scheduleUpdates(false) restarts the timer one interval out, and leaves it stopped if
            // nothing in shouldRunUpdateLoop still holds.
            scheduleUpdates(false)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // IMapService — returned via getMapService(); renders through YandexSurfaceMapRenderer.
    // ─────────────────────────────────────────────────────────────────────────

    private val fakeMapService = object : IMapService.Stub() {

        override fun createMap(surface: Surface?, config: Bundle?, listener: IMapReadyListener?): Int {
            // A missing or released surface returns -1 without touching the renderer; otherwise
            // the renderer's client id is returned and used by the other calls.
            if (surface == null || !surface.isValid) return -1
            return yandexMapRenderer.create(surface, config, listener)
        }

        override fun destroyMap(clientId: Int) {
            yandexMapRenderer.destroy(clientId)
            Log.i(TAG, "Map surface destroyed id=$clientId")
        }

        // Zoom steps of +1 and -1 go straight to the renderer; resize, pause and resume do
        // nothing.
        override fun zoomIn(clientId: Int) = yandexMapRenderer.zoom(clientId, 1f)
        override fun zoomOut(clientId: Int) = yandexMapRenderer.zoom(clientId, -1f)
        override fun recenter(clientId: Int) = yandexMapRenderer.recenter(clientId)
        override fun resizeMap(clientId: Int, width: Int, height: Int) {}

        override fun pauseMap(clientId: Int) {}

        override fun resumeMap(clientId: Int) {}
    }

    // ─────────────────────────────────────────────────────────────────────────
    // IServiceManager — service dispatcher returned by onBind()
    // ─────────────────────────────────────────────────────────────────────────

    private val serviceManagerBinder = object : IServiceManager.Stub() {

        override fun getNavigtionService(cb: IServiceInitCallback?) {
            // Each call bumps a per-pid counter: merge stores 1 on the first call and adds 1
            // after, so a process asking twice gets count 2.
            val pid = Binder.getCallingPid()
            val count = navigationRequestCounts.merge(pid, 1, Int::plus) ?: 1
            val identity = resolveCallerIdentity()
            // A channel confirmed by the dumpsys lookup takes precedence over the one derived from
            // the process name.
            val confirmed = confirmedProcessChannels[pid]
                ?: VehicleGuidancePolicy.channelForProcessName(identity.processName)
            val channel = VehicleGuidancePolicy.channelAfterNavigationRequest(
                current = identity.channel,
                namedChannel = confirmed,
                navigationRequestCount = count
            )
            // Registrations keep the channel they had at registration, so a changed channel is
            // remembered per pid and pushed into that pid's receivers and listeners.
            if (channel != identity.channel) {
                flowClassifiedChannels[pid] = channel
                reclassifyFallbackClient(pid, channel)
            }
            // A pid that already asked for the flow service but is still UNKNOWN gets the
            // grace-period fallback; any other outcome cancels a pending one.
            if (channel == NavigationOutputChannel.UNKNOWN && pid in flowRequestPids) {
                scheduleHiddenClientFallback(pid, confirmed, count)
            } else {
                cancelHiddenClientFallback(pid)
            }
            Log.d(TAG, "getNavigtionService → returning fakeNaviService pid=$pid process=${identity.processName} count=$count channel=$channel")
            // The same stub binder goes to every caller; per-caller behaviour comes only from the
            // channel resolved on each call.
            try { cb?.onServiceInitSuccess(fakeNaviService.asBinder()) }
            catch (e: RemoteException) { Log.e(TAG, "getNavigtionService callback error", e) }
        }

        override fun getMapService(cb: IServiceInitCallback?) {
            try {
                Log.d(TAG, "getMapService → returning fakeMapService")
                cb?.onServiceInitSuccess(fakeMapService.asBinder())
            } catch (e: RemoteException) { Log.e(TAG, "getMapService callback error", e) }
        }

        override fun getSettingService(cb: IServiceInitCallback?) {
            // Settings are never offered; the callback is always told the init failed.
            try { cb?.onServiceInitFailed() } catch (_: RemoteException) {}
        }

        override fun getFlowInteractionService(cb: IServiceInitCallback?) {
            // The flow request serves only as a classification hint: the pid is recorded, a
            // channel is derived from its navigation request count so far, and the request itself
            // is refused below.
            val pid = Binder.getCallingPid()
            flowRequestPids.add(pid)
            val identity = resolveCallerIdentity()
            // Zero when the flow request arrives before any getNavigtionService call from this
            // pid.
            val requestCount = navigationRequestCounts[pid] ?: 0
            val channel = VehicleGuidancePolicy.channelAfterFlowRequest(identity.channel, requestCount)
            flowClassifiedChannels[pid] = channel
            reclassifyFallbackClient(pid, channel)
            if (channel == NavigationOutputChannel.UNKNOWN) {
                // Armed only when the process name yields UNKNOWN and the pid has made exactly one
                // navigation request; see scheduleHiddenClientFallback.
                scheduleHiddenClientFallback(
                    pid,
                    VehicleGuidancePolicy.channelForProcessName(identity.processName),
                    requestCount
                )
            } else {
                cancelHiddenClientFallback(pid)
            }
            Log.d(
                TAG,
                "getFlowInteractionService → unsupported pid=$pid process=${identity.processName}" +
                    " channel=$channel navigationRequests=$requestCount"
            )
            try { cb?.onServiceInitFailed() } catch (_: RemoteException) {}
        }
    }

    /**
     * Snapshot of a Binder caller; the channel changes only through reclassifyFallbackClient,
     * which replaces the registration with a copy.
     */
    private data class CallerIdentity(
        val pid: Int,
        val uid: Int,
        val processName: String,
        val channel: NavigationOutputChannel
    )

    /**
     * lastDeliveredState is mutated in place; null means nothing was delivered yet, so the next
     * notifyNavState always sends.
     */
    private data class NavStateRegistration(
        val listener: INavStateListener,
        val identity: CallerIdentity,
        var lastDeliveredState: Int? = null
    )

    private data class NavInfoRegistration(
        val receiver: INavInfoReceiver,
        val identity: CallerIdentity
    )

    /**
     * Build and push a NaviInfo to all registered receivers.
     * Called periodically so the driver display keeps updating.
     */
    private fun pushNaviInfo() {
        if (navState != NAV_STATE_ACTIVE) return          // don't push when nav is inactive
        /**
         * tick is incremented before the per-tick helpers read it, so the first push after a reset
         * to 0 uses tick 1 and their (tick - 1) index starts at the first entry.
         */
        tick++

        val frontLanes    = currentLaneCodes()
        val crosses       = currentCrosses()
        /**
         * Both legacy modes blank the lane arrays in createNaviInfo whatever currentLaneCodes
         * returns.
         */
        val legacyPayload = testMode == TestMode.LEGACY || testMode == TestMode.LEGACY_PANEL
        val staleReceivers = mutableListOf<NavInfoRegistration>()
        var hudDeliveries = 0
        var instrumentDeliveries = 0

        // ── HUD / FenvoVel NaviInfo stream ───────────────────────────────────
        if (testMode != TestMode.PANEL) {
            // PANEL mode skips this loop. Iterating a CopyOnWriteArrayList walks a snapshot, so
            // Binder-thread changes during the loop do not disturb it; dead receivers are
            // collected and removed afterwards.
            for (registration in navInfoReceivers) {
                // Disabled channels are skipped but kept, so they receive again once their output
                // is enabled.
                if (!isOutputEnabled(registration.identity.channel)) continue
                val payload = guidancePayloadFor(registration.identity.channel)
                val naviInfo = createNaviInfo(payload, frontLanes, legacyPayload)
                try {
                    registration.receiver.onNaviInfoReceived(naviInfo)
                    // Counters feed only the log line; UNKNOWN deliveries are not counted.
                    when (registration.identity.channel) {
                        NavigationOutputChannel.HUD -> hudDeliveries++
                        NavigationOutputChannel.INSTRUMENT -> instrumentDeliveries++
                        NavigationOutputChannel.UNKNOWN -> Unit
                    }
                } catch (e: RemoteException) {
                    Log.w(
                        TAG,
                        "receiver dead process=${registration.identity.processName}, removing",
                        e
                    )
                    staleReceivers += registration
                }
            }
        }
        navInfoReceivers.removeAll(staleReceivers.toSet())

        // ── IPK TBT instrument panel: send the full payload once, then prepared updates per tick.
        if (isPanelOutputActive()) {
            // The panel always uses the INSTRUMENT payload, so it follows fixedPanelTurnType or,
            // under a camera override with a visible maneuver, the live navigator fields.
            val panelPayload = guidancePayloadFor(NavigationOutputChannel.INSTRUMENT)
            val panelTick = IpkTbtClient.Payload(
                panelPayload.streetName,
                panelPayload.distanceMeters,
                panelPayload.turnType,
                crosses
            )
            // The first active tick sends the full payload and sets panelTbtPrepared; later ticks
            // send prepared updates until something clears the flag.
            if (panelTbtPrepared) ipkTbtClient.sendPrepared(panelTick)
            else {
                ipkTbtClient.send(panelTick)
                panelTbtPrepared = true
            }
        } else if (panelTbtPrepared) {
            // When the panel goes inactive with data prepared, it is suppressed or stopped once
            // depending on panelTbtSuppressed, and clearing the flag keeps this branch from
            // repeating every tick.
            if (panelTbtSuppressed) ipkTbtClient.suppressPanelTbt()
            else ipkTbtClient.stopPanelTbt()
            panelTbtPrepared = false
        }

        Log.i(TAG, "push mode=$testMode tick=$tick road='$streetName' " +
            "turn=${currentTurnType()} panelTurn=$fixedPanelTurnType distance=$turnDistanceMeters" +
            " lanes=${frontLanes?.contentToString()} crosses=${crosses ?: "off"}" +
            " receivers=${navInfoReceivers.size} deliveredHud=$hudDeliveries" +
            " deliveredInstrument=$instrumentDeliveries")
    }

    /**
     * Builds a fresh NaviInfo per receiver; ETA and time to destination are fixed values, and each
     * distance is also written as plain text, e.g. 350 becomes "350".
     */
    private fun createNaviInfo(
        payload: GuidancePayload,
        laneCodes: IntArray?,
        legacyPayload: Boolean
    ): NaviInfo = NaviInfo().apply {
        nextManeuver = ManeuverInfo().apply {
            type = payload.turnType
            distance = payload.distanceMeters
            formattedDistance = payload.distanceMeters.toString()
            streetName = payload.streetName
        }
        etaToDest = "10:30"
        eteToDest = "600"
        eteToDestInSecond = 600L
        distanceToDest = payload.destinationDistanceMeters
        formattedDistanceToDest = payload.destinationDistanceMeters.toString()
        // Legacy payloads carry empty lane arrays in every lane field.
        lanes = if (legacyPayload) intArrayOf() else laneCodes
        // Non-legacy payloads leave front and back lanes null and put lane codes only in lanes,
        // which is itself null outside the lane modes and ALL.
        frontLanes = if (legacyPayload) intArrayOf() else null
        backLanes = if (legacyPayload) intArrayOf() else null
    }

    private data class GuidancePayload(
        val streetName: String,
        val turnType: Int,
        val distanceMeters: Int,
        val destinationDistanceMeters: Int
    )

    /**
     * Under a camera override the stored streetName and turn fields hold the camera intent's
     * values, so an instrument receiver with a visible maneuver gets the navigator fields
     * directly, with negative distances clamped to 0. Otherwise the stored fields are used, with
     * the panel turn type for INSTRUMENT and the mode-dependent HUD turn type for all other
     * channels.
     */
    private fun guidancePayloadFor(channel: NavigationOutputChannel): GuidancePayload {
        if (cameraHudOverride && channel == NavigationOutputChannel.INSTRUMENT && yandexManeuverVisible) {
            return GuidancePayload(
                VehicleGuidancePolicy.normalizeStreetForVehicleDisplay(yandexNextRoadName),
                VehicleGuidancePolicy.yandexInstrumentManeuver(yandexManeuverResourceId),
                yandexManeuverDistanceMeters.coerceAtLeast(0),
                yandexRouteDistanceMeters.coerceAtLeast(0)
            )
        }
        return GuidancePayload(
            streetName = VehicleGuidancePolicy.normalizeStreetForVehicleDisplay(streetName),
            turnType = if (channel == NavigationOutputChannel.INSTRUMENT) {
                fixedPanelTurnType
            } else {
                currentTurnType()
            },
            distanceMeters = turnDistanceMeters,
            destinationDistanceMeters = destinationDistanceMeters
        )
    }
    /**
     * STOP until a start intent or navigator guidance sets a mode; pushNaviInfo and the per-tick
     * helpers branch on it.
     */
    private var testMode          = TestMode.STOP
    /**
     * Global state; a channel sees ACTIVE only when this is ACTIVE and its own output is enabled.
     */
    private var navState          = NAV_STATE_INACTIVE
    private var tick              = 0   // cycle position within LANE/TBT scenario lists

    // Mutable test parameters — set via onStartCommand intent.
    private var streetName        = "Следующая улица"
    /**
     * Overwritten by applyYandexGuidance or the turn extras; currentTurnType ignores fixedTurnType
     * in TBT_CYCLE.
     */
    private var fixedTurnType            = 18
    private var fixedPanelTurnType       = 3
    private var turnDistanceMeters       = 350
    private var destinationDistanceMeters = 5200
    // Custom payloads override scenario cycle values.
    // null → use built-in cycle defaults for the active mode.
    private var customLanes: IntArray?              = null
    private var customCrosses: List<IpkTbtClient.CrossStep>? = null  // null → DEFAULT_CROSSES
    private var updateIntervalMs  = DEFAULT_INTERVAL_MS   // how often pushNaviInfo fires
    private var hudEnabled              = true
    /**
     * Every assignment in this class leaves this flag false, yet it is still passed into the
     * policy checks and panel actions.
     */
    private var panelTbtEnabled         = PANEL_TBT_FEATURE_ENABLED
    private var panelTbtSuppressed      = false
    private var panelTbtStateManagedExternally = false

    private lateinit var ipkTbtClient: IpkTbtClient
    private lateinit var roadLicense: RoadLicenseClient
    /**
     * Last license result seen by guidanceFreshnessCheck; a change triggers re-evaluation of
     * guidance and the loop.
     */
    private var previousLicenseAllowed = false
    private lateinit var yandexMapRenderer: YandexSurfaceMapRenderer
    /**
     * Main-looper handler on which all timers, the update loop and reclassification run.
     */
    private val handler           = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lists because Binder threads add and remove entries while the main thread
     * iterates them and replaces entries by index.
     */
    private val navInfoReceivers  = CopyOnWriteArrayList<NavInfoRegistration>()
    private val navStateListeners = CopyOnWriteArrayList<NavStateRegistration>()
    /**
     * Keyed by pid and filled from Binder threads, hence concurrent collections.
     */
    private val navigationRequestCounts = ConcurrentHashMap<Int, Int>()
    private val flowRequestPids = ConcurrentHashMap.newKeySet<Int>()
    private val flowClassifiedChannels = ConcurrentHashMap<Int, NavigationOutputChannel>()
    /**
     * At most one pending grace runnable per pid; the map entry doubles as the token the runnable
     * checks before acting.
     */
    private val hiddenClientFallbacks = ConcurrentHashMap<Int, Runnable>()
    /**
     * A single thread, so at most one dumpsys runs; processLookupRunning drops requests while one
     * is in flight, and processLookupClosed stops results from being applied after onDestroy.
     */
    private val processLookupExecutor = Executors.newSingleThreadExecutor()
    private val processLookupRunning = AtomicBoolean(false)
    private val processLookupClosed = AtomicBoolean(false)
    /**
     * Replaced as a whole by each successful lookup; read before name-based channels in
     * getNavigtionService and as a fallback in resolveCallerIdentity.
     */
    private val confirmedProcessChannels = ConcurrentHashMap<Int, NavigationOutputChannel>()
    /**
     * Elapsed realtime of the last maneuver or distance-to-finish broadcast; 0 after a clear or
     * expiry.
     */
    private var lastGuidanceUpdateElapsed = 0L
    /**
     * Tracks the navigator's maneuver card and gates applyYandexGuidance; a hide is ignored while
     * navigatorRouteActive.
     */
    private var yandexManeuverVisible = false
    /**
     * Set by route points or a positive distance to finish and cleared only by a clear broadcast
     * or guidance expiry; while true it keeps the debounce from stopping guidance.
     */
    private var navigatorRouteActive = false
    private var yandexManeuverResourceId = ""
    private var yandexNextRoadName = ""
    private var yandexManeuverDistanceMeters = 0
    private var yandexRouteDistanceMeters = 0

    /**
     * Reposts itself once a second from onCreate until onDestroy removes it. On a license change
     * it drops the camera override when revoked, re-applies navigator guidance when granted with
     * something to show, and re-evaluates state and the loop; separately, expired guidance resets
     * the navigator flags and stops output.
     */
    private val guidanceFreshnessCheck = object : Runnable {
        override fun run() {
            val allowed = roadLicense.allowed()
            if (allowed != previousLicenseAllowed) {
                previousLicenseAllowed = allowed
                if (!allowed) cameraHudOverride = false
                if (allowed && (yandexManeuverVisible || navigatorRouteActive)) applyYandexGuidance()
                notifyNavState()
                scheduleUpdates(true)
            }
            if (VehicleGuidancePolicy.hasExpiredGuidance(
                    SystemClock.elapsedRealtime(),
                    lastGuidanceUpdateElapsed,
                    cameraHudOverride
                )
            ) {
                // The route distance is zeroed but the road name and maneuver id stay until the
                // next maneuver broadcast overwrites them.
                lastGuidanceUpdateElapsed = 0L
                navigatorRouteActive = false
                yandexManeuverVisible = false
                yandexRouteDistanceMeters = 0
                applyStopMode()
                Log.i(TAG, "HUD guidance cleared: Navigator updates absent for 15 seconds")
            }
            // Posted again even after a reset, so the check does not stop on its own.
            handler.postDelayed(this, 1_000L)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Yandex Navigator inbound surface
    // ─────────────────────────────────────────────────────────────────────────
    //
    // Three broadcasts are handled:
    //   * Y.maneuver.guide — maneuver payload (resourceId, distance, nextRoadName, distanceleft)
    //   * Y.maneuver.vis   — maneuver card visible / hidden
    //   * Y.nav.map        — navigator position or route points for the map renderer
    //
    // Maneuver data drives HUD / instrument guidance; map data is forwarded to
    // YandexSurfaceMapRenderer.

    private val navigatorGuidanceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                YANDEX_MANEUVER_VISIBILITY_ACTION -> {
                    // A hide while a route is active is ignored, so output keeps running between
                    // maneuvers as long as the route lasts.
                    val vis = intent.getBooleanExtra("Visible", false)
                    if (!vis && navigatorRouteActive) return
                    yandexManeuverVisible = vis
                    Log.i(TAG, "Yandex maneuver visibility=$vis cameraOverride=$cameraHudOverride")
                    // Under a camera override only the flag changes; the override's end in
                    // onStartCommand reads it to choose between restoring guidance and stopping.
                    if (!cameraHudOverride) {
                        // A pending stop is cancelled first, so a show within 2.5 s of a hide
                        // keeps guidance running and repeated hides restart the wait instead of
                        // stacking.
                        handler.removeCallbacks(stopYandexGuidanceRunnable)
                        if (vis) applyYandexGuidance()
                        else handler.postDelayed(
                            stopYandexGuidanceRunnable,
                            YANDEX_VISIBILITY_STOP_DEBOUNCE_MS
                        )
                    }
                }
                YANDEX_MANEUVER_ACTION -> {
                    // Every maneuver broadcast refreshes the freshness timestamp and cancels a
                    // pending debounce stop, even one without usable extras.
                    lastGuidanceUpdateElapsed = SystemClock.elapsedRealtime()
                    handler.removeCallbacks(stopYandexGuidanceRunnable)
                    // Extras are read through stringExtra, which takes any value type via toString
                    // and gives an empty string when the value is missing.
                    if (intent.hasExtra("resourceId")) {
                        // Maneuver resource id; mapped to HUD and instrument turn types.
                        yandexManeuverResourceId = intent.stringExtra("resourceId")
                    }
                    if (intent.hasExtra("nextRoadName")) {
                        yandexNextRoadName = intent.stringExtra("nextRoadName")
                    }
                    // A distance or a unit extra counts as a fresh maneuver and marks it visible;
                    // a missing distance then parses as 0.
                    if (
                        intent.hasExtra("distance") ||
                        intent.hasExtra("unit")
                    ) {
                        yandexManeuverDistanceMeters = parseYandexDistanceMeters(
                            intent.stringExtra("distance"),
                            intent.stringExtra("unit")
                        )
                        yandexManeuverVisible = true
                    }
                    if (intent.hasExtra("distanceleft")) {
                        // Parsed with no unit, so kilometres are recognised only from the text
                        // itself, e.g. "3,4 km" gives 3400 before retainRouteDistance merges it
                        // with the previous value.
                        yandexRouteDistanceMeters = VehicleGuidancePolicy.retainRouteDistance(
                            yandexRouteDistanceMeters,
                            parseYandexDistanceMeters(intent.stringExtra("distanceleft"), "")
                        )
                    }
                    Log.i(
                        TAG,
                        "Yandex maneuver id='$yandexManeuverResourceId' road='$yandexNextRoadName' " +
                            "distance=$yandexManeuverDistanceMeters routeLeft=$yandexRouteDistanceMeters " +
                            "cameraOverride=$cameraHudOverride"
                    )
                    // Push fresh guidance immediately when maneuver data arrived.
                    val guidanceUpdated = intent.hasExtra("resourceId") ||
                            intent.hasExtra("nextRoadName") ||
                            intent.hasExtra("distance")
                    // Unit-only and distanceleft-only broadcasts update the yandex fields but do
                    // not push; they reach the stored fields on a later applyYandexGuidance.
                    if (!cameraHudOverride && guidanceUpdated) applyYandexGuidance()
                }
                YANDEX_NAV_MAP_ACTION -> {
                    when (intent.getStringExtra("type")) {
                        "position" -> {
                            // getDoubleExtra returns NaN when an extra is not a Double, and NaN
                            // fails isValidPoint, so coordinates sent as text are dropped.
                            if (!intent.hasExtra("lat") || !intent.hasExtra("lon")) return
                            val point = Point(
                                intent.getDoubleExtra("lat", Double.NaN),
                                intent.getDoubleExtra("lon", Double.NaN)
                            )
                            if (isValidPoint(point)) {
                                // Heading may arrive as any type; its text form is parsed and it
                                // becomes null if not numeric.
                                val heading = intent.extras?.get("heading")?.toString()?.toDoubleOrNull()
                                yandexMapRenderer.updateNavigatorPosition(point, heading)
                            }
                        }
                        "route" -> {
                            // Fewer than two valid points are ignored and the drawn route stays as
                            // it was.
                            if (intent.getBooleanExtra("clear", false)) {
                                yandexMapRenderer.clearNavigatorRoute()
                            } else {
                                parseNavigatorPoints(intent.getStringExtra("points"))
                                    .takeIf { it.size >= 2 }
                                    ?.let {
                                        yandexMapRenderer.updateNavigatorRoute(
                                            it,
                                            intent.getStringExtra("routeId")
                                        )
                                    }
                            }
                        }
                    }

                    // This clear handling runs for any map message type: it drops the route flag
                    // and visibility, cancels the debounce, and stops output unless a camera
                    // override holds the HUD.
                    if (intent.getBooleanExtra("clear", false)) {
                        lastGuidanceUpdateElapsed = 0L
                        navigatorRouteActive = false
                        yandexManeuverVisible = false
                        handler.removeCallbacks(stopYandexGuidanceRunnable)
                        if (!cameraHudOverride) applyStopMode()
                        yandexRouteDistanceMeters = VehicleGuidancePolicy.retainRouteDistance(
                            yandexRouteDistanceMeters,
                            null,
                            routeCleared = true
                        )
                    } else if (intent.hasExtra("distanceToFinish")) {
                        // A distance to finish refreshes freshness and, when positive, latches the
                        // route active; e.g. "1250,5" reads as 1250.5 and is stored as 1250
                        // through toInt.
                        lastGuidanceUpdateElapsed = SystemClock.elapsedRealtime()
                        navigatorRouteActive =
                            navigatorRouteActive || (readNumber(intent, "distanceToFinish") ?: 0.0) > 0.0
                        yandexRouteDistanceMeters = VehicleGuidancePolicy.retainRouteDistance(
                            yandexRouteDistanceMeters,
                            readNumber(intent, "distanceToFinish")?.toInt()
                        )
                        // The pushed destination distance changes only outside a camera override
                        // while a maneuver is visible, and the loop is restarted to push it at
                        // once.
                        if (!cameraHudOverride && yandexManeuverVisible) {
                            destinationDistanceMeters = yandexRouteDistanceMeters
                            scheduleUpdates(true)
                        }
                    }
                    // A route message with non-blank points marks the route active even when too
                    // few of them parse into valid points to draw.
                    if (!intent.getBooleanExtra("clear", false) && intent.getStringExtra("type") == "route") {
                        if (!intent.getStringExtra("points").isNullOrBlank()) navigatorRouteActive = true
                    }
                }
            }
        }
    }

    /**
     * Notify registered nav-state listeners whose channel receives FenvoVel state callbacks,
     * but only when their effective state differs from the last delivered one.
     * Listeners whose binder died are removed.
     */
    private fun notifyNavState() {
        val permanentFailures = mutableListOf<NavStateRegistration>()
        navStateListeners.forEach { registration ->
            if (!VehicleGuidancePolicy.receivesFenvoVelStateCallbacks(registration.identity.channel)) {
                return@forEach
            }
            val state = effectiveNavState(registration.identity.channel)
            // Equal states are skipped so listeners are not called on every notify; clearing
            // lastDeliveredState forces the next send.
            if (registration.lastDeliveredState == state) return@forEach
            try {
                registration.listener.onNavStateChanged(state)
                registration.lastDeliveredState = state
            }
            catch (e: RemoteException) {
                Log.w(
                    TAG,
                    "stateListener dead process=${registration.identity.processName}, removing",
                    e
                )
                permanentFailures += registration
            }
        }
        // Removal waits until after the loop, which walks a snapshot of the copy-on-write list.
        navStateListeners.removeAll(permanentFailures.toSet())
    }

    /**
     * E.g. with navState ACTIVE and HUD output disabled, a HUD listener gets INACTIVE while an
     * enabled channel gets ACTIVE.
     */
    private fun effectiveNavState(channel: NavigationOutputChannel): Int =
        if (navState == NAV_STATE_ACTIVE && isOutputEnabled(channel)) {
            NAV_STATE_ACTIVE
        } else {
            NAV_STATE_INACTIVE
        }

    /**
     * License first, then the policy's decision from the panel flags, camera override and maneuver
     * visibility; pushNaviInfo, shouldRunUpdateLoop and applyYandexGuidance all use it.
     */
    private fun isPanelOutputActive(): Boolean = roadLicense.allowed() &&
        VehicleGuidancePolicy.isInstrumentStateEnabled(
            panelTbtEnabled,
            panelTbtSuppressed,
            cameraHudOverride,
            yandexManeuverVisible
        )

    /**
     * Any extra type is rendered through toString; missing or null values become an empty string.
     */
    private fun Intent.stringExtra(key: String): String = extras?.get(key)?.toString() ?: ""

    /**
     * Turns commas into dots and strips all but digits, dots and minus, then scales by 1000 when
     * the unit or raw text contains either kilometre abbreviation. E.g. "1,2" with unit km gives
     * 1.2 × 1000 = 1200; "350 m" gives 350; unparseable text such as "1.2.3" gives 0, and negative
     * results are clamped to 0.
     */
    private fun parseYandexDistanceMeters(raw: String, units: String): Int {
        val value = raw.replace(',', '.').filter { it.isDigit() || it == '.' || it == '-' }.toDoubleOrNull()
            ?: return 0
        val normalizedUnits = units.lowercase()
        val normalizedRaw = raw.lowercase()
        val kilometres =
            normalizedUnits.contains("км") || normalizedUnits.contains("km") ||
                normalizedRaw.contains("км") || normalizedRaw.contains("km")
        return (value * if (kilometres) 1_000.0 else 1.0).toInt().coerceAtLeast(0)
    }

    /**
     * Nothing is stripped here, so "12 km" yields null while "12,5" yields 12.5.
     */
    private fun readNumber(intent: Intent, key: String): Double? {
        val raw = intent.extras?.get(key)?.toString() ?: return null
        return raw.replace(',', '.').toDoubleOrNull()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // OEM client identification
    // ─────────────────────────────────────────────────────────────────────────

    private fun reclassifyFallbackClient(pid: Int, channel: NavigationOutputChannel) {
        // Hops to the main looper when called from a Binder thread, so index-based replacement and
        // notification happen on one thread.
        if (Looper.myLooper() != handler.looper) {
            handler.post { reclassifyFallbackClient(pid, channel) }
            return
        }
        for (index in navInfoReceivers.indices) {
            val registration = navInfoReceivers[index]
            // Only registrations whose process name maps to no channel are reclassified; a
            // name-derived channel is never overridden.
            if (registration.identity.pid == pid &&
                VehicleGuidancePolicy.channelForProcessName(registration.identity.processName) ==
                NavigationOutputChannel.UNKNOWN
            ) {
                // The copy keeps lastDeliveredState, so notifyNavState below sends only if the
                // state for the new channel differs.
                navInfoReceivers[index] = registration.copy(
                    identity = registration.identity.copy(channel = channel)
                )
            }
        }
        for (index in navStateListeners.indices) {
            val registration = navStateListeners[index]
            if (registration.identity.pid == pid &&
                VehicleGuidancePolicy.channelForProcessName(registration.identity.processName) ==
                NavigationOutputChannel.UNKNOWN
            ) {
                navStateListeners[index] = registration.copy(
                    identity = registration.identity.copy(channel = channel)
                )
            }
        }
        // Notifying and rescheduling at once lets a newly enabled client get state and data
        // without waiting an interval.
        notifyNavState()
        scheduleUpdates(true)
    }

    /**
     * Arms a one-shot grace check for a pid that asked for the flow service, made exactly one
     * navigation request and has no name-derived channel; any other combination cancels a pending
     * check. E.g. a pid with one request and a flow call gets a 2 s timer, and a second navigation
     * request before it fires cancels it through getNavigtionService.
     */
    private fun scheduleHiddenClientFallback(
        pid: Int,
        processNameChannel: NavigationOutputChannel,
        requestCount: Int
    ) {
        if (pid !in flowRequestPids ||
            processNameChannel != NavigationOutputChannel.UNKNOWN ||
            requestCount != 1
        ) {
            cancelHiddenClientFallback(pid)
            return
        }
        // An armed pid keeps its original timer; repeated calls do not push it back.
        if (hiddenClientFallbacks.containsKey(pid)) return
        lateinit var fallback: Runnable
        fallback = Runnable {
            // A runnable that was cancelled or replaced finds a missing or different map entry and
            // does nothing.
            if (hiddenClientFallbacks[pid] !== fallback) return@Runnable
            hiddenClientFallbacks.remove(pid)
            // Starts a fresh dumpsys lookup whose result arrives later through its own
            // reclassification; the promotion below uses only the current counters and flow state.
            refreshOemProcessIdentities()
            val currentChannel = flowClassifiedChannels[pid] ?: NavigationOutputChannel.UNKNOWN
            val promoted = VehicleGuidancePolicy.channelAfterFallbackGrace(
                current = currentChannel,
                namedChannel = processNameChannel,
                navigationRequestCount = navigationRequestCounts[pid] ?: 0,
                flowRequested = pid in flowRequestPids
            )
            if (promoted != currentChannel) {
                flowClassifiedChannels[pid] = promoted
                reclassifyFallbackClient(pid, promoted)
                Log.i(TAG, "Hidden client pid=$pid promoted to $promoted after grace")
            }
        }
        // put returns any timer already stored for the pid, which is removed so only one stays
        // posted.
        hiddenClientFallbacks.put(pid, fallback)?.let(handler::removeCallbacks)
        handler.postDelayed(
            fallback,
            HIDDEN_CLIENT_CLASSIFICATION_GRACE_MS
        )
    }

    private fun cancelHiddenClientFallback(pid: Int) {
        hiddenClientFallbacks.remove(pid)?.let(handler::removeCallbacks)
    }

    /**
     * Drops every registration with the given process name so the caller can add one fresh entry.
     */
    private fun <T> replaceRegistrationForProcess(
        registrations: MutableList<T>,
        processName: String,
        processSelector: (T) -> String
    ) {
        registrations.removeAll { processSelector(it) == processName }
    }

    /**
     * Must run on the Binder thread of the incoming call so getCallingPid and getCallingUid name
     * the client.
     */
    private fun resolveCallerIdentity(): CallerIdentity {
        val pid = Binder.getCallingPid()
        val uid = Binder.getCallingUid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val processName = activityManager
            ?.runningAppProcesses
            ?.firstOrNull { it.pid == pid }
            ?.processName
            .orEmpty()
            .ifBlank {
                try {
                    // Fallback when ActivityManager does not list the pid; NUL terminators are
                    // trimmed and any read error yields an empty name.
                    File("/proc/$pid/cmdline").readText().trim('\u0000')
                } catch (e: Exception) {
                    ""
                }
            }
        var channel = VehicleGuidancePolicy.channelForProcessName(processName)
        if (channel == NavigationOutputChannel.UNKNOWN) {
            // A uid can own several packages; their channel is used only when all package-derived
            // channels agree on one non-UNKNOWN value.
            val packages = packageManager.getPackagesForUid(uid).orEmpty()
            val packageChannels = packages.map(VehicleGuidancePolicy::channelForProcessName)
                .filter { it != NavigationOutputChannel.UNKNOWN }
                .distinct()
            channel = packageChannels.singleOrNull() ?: channel
        }
        if (channel == NavigationOutputChannel.UNKNOWN) {
            // Dumpsys-confirmed channels take precedence over flow-based ones.
            channel = confirmedProcessChannels[pid] ?: flowClassifiedChannels[pid]
                ?: NavigationOutputChannel.UNKNOWN
        }
        // A still-UNKNOWN caller starts a background lookup; this call returns UNKNOWN and later
        // results reach registrations through reclassifyFallbackClient.
        if (channel == NavigationOutputChannel.UNKNOWN) refreshOemProcessIdentities()
        // Unresolved names become a uid/pid label, which still serves as the per-process key in
        // replaceRegistrationForProcess.
        return CallerIdentity(pid, uid, processName.ifBlank { "uid=$uid/pid=$pid" }, channel)
    }

    /**
     * Look up OEM process identities from a dumpsys snapshot on a background executor,
     * without blocking Binder or main-loop work. Results are applied on the main looper.
     */
    private fun refreshOemProcessIdentities() {
        // Returns early after onDestroy or while a lookup is running; the compareAndSet claims the
        // single slot.
        if (processLookupClosed.get() || !processLookupRunning.compareAndSet(false, true)) return
        processLookupExecutor.execute {
            var file: File? = null
            var process: Process? = null
            try {
                // Without DUMP the lookup is skipped; the finally block still resets the running
                // flag so later calls can retry.
                if (checkSelfPermission(android.Manifest.permission.DUMP) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    Log.w(TAG, "OEM identity lookup requires DUMP permission from suite installer")
                    return@execute
                }
                // Output is redirected to a temp file that is read after the process exits and
                // deleted in finally.
                val dumpFile = File.createTempFile("oem-process-", ".txt", cacheDir)
                file = dumpFile
                process = ProcessBuilder("/system/bin/dumpsys", "activity", "processes")
                    .redirectErrorStream(true)
                    .redirectOutput(dumpFile)
                    .start()
                // Gives up after four seconds; the helper is destroyed in finally.
                if (!process.waitFor(4, TimeUnit.SECONDS)) return@execute
                val identities = OemProcessIdentity.parse(dumpFile.readText())
                handler.post {
                    if (processLookupClosed.get()) return@post
                    // Each lookup replaces the previous snapshot, so pids absent from it lose
                    // their confirmed channel, while flowClassifiedChannels keeps its earlier
                    // entries.
                    confirmedProcessChannels.clear()
                    confirmedProcessChannels.putAll(identities)
                    identities.forEach { (pid, channel) ->
                        flowClassifiedChannels[pid] = channel
                        reclassifyFallbackClient(pid, channel)
                    }
                    Log.i(TAG, "OEM process identities confirmed: $identities")
                }
            } catch (error: Exception) {
                Log.w(TAG, "OEM process identity lookup failed", error)
            } finally {
                // Kill the helper if the bounded wait expired; otherwise it can outlive this service.
                process?.destroy()
                file?.delete()
                processLookupRunning.set(false)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Per-tick value helpers
    // ─────────────────────────────────────────────────────────────────────────
    //
    // Cycle modes index the scenario arrays by tick. Custom lanes / crosses
    // override the built-in defaults for their respective fields.

    private fun currentTurnType(): Int = when (testMode) {
        // tick is at least 1 after pushNaviInfo's increment, so the index starts at the first of
        // 18 codes and tick 19 wraps back to it; mod keeps the index non-negative even at tick 0.
        TestMode.TBT_CYCLE -> MANEUVER_TEST_TYPES[(tick - 1).mod(MANEUVER_TEST_TYPES.size)]
        else               -> fixedTurnType   // all other modes
    }

    /**
     * Custom lanes win in every lane mode; LANES and ALL show the first scenario, and LANES_CYCLE
     * steps through the four, e.g. tick 6 gives index 5 mod 4 = 1.
     */
    private fun currentLaneCodes(): IntArray? = when (testMode) {
        TestMode.LANES -> customLanes ?: LANE_TEST_SCENARIOS.first()
        TestMode.LANES_CYCLE -> customLanes
            ?: LANE_TEST_SCENARIOS[(tick - 1).mod(LANE_TEST_SCENARIOS.size)]
        TestMode.ALL -> customLanes ?: LANE_TEST_SCENARIOS.first()
        else -> null
    }

    /**
     * null disables crosses; an empty custom list is not null, so it sends no steps instead of the
     * defaults.
     */
    private fun currentCrosses(): List<IpkTbtClient.CrossStep>? = when (testMode) {
        TestMode.CROSSES, TestMode.PANEL, TestMode.ALL -> customCrosses ?: DEFAULT_CROSSES
        else -> null
    }

    // ─────────────────────────────────────────────────────────────────────────
    // onBind — AIDL dispatcher entry point
    // ─────────────────────────────────────────────────────────────────────────

    override fun onBind(intent: Intent?): IBinder? {
        // Every bind gets the same dispatcher, whatever the intent.
        Log.d(TAG, "onBind from: ${intent?.component?.packageName}")
        return serviceManagerBinder
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        // The license client is set up first because most output checks call
        // roadLicense.allowed().
        roadLicense = RoadLicenseClient(applicationContext)
        roadLicense.start()
        outputPreferences = getSharedPreferences(OUTPUT_PREFS, MODE_PRIVATE)
        hudEnabled = outputPreferences.getBoolean(PREF_HUD_ENABLED, true)
        // Panel enable is forced off whatever was stored; suppression and external state are
        // restored from preferences.
        panelTbtEnabled = false
        panelTbtSuppressed = outputPreferences.getBoolean(PREF_PANEL_TBT_SUPPRESSED, false)
        panelTbtStateManagedExternally = outputPreferences.getBoolean(PREF_PANEL_TBT_STATE_MANAGED_EXTERNALLY, false)
        ipkTbtClient = IpkTbtClient(applicationContext)
        // An early lookup lets dumpsys results be ready before the first clients call.
        refreshOemProcessIdentities()
        outputPreferences.registerOnSharedPreferenceChangeListener(outputPreferenceListener)
        // If onStartCommand applies output settings first, applyOutputSettings removes this
        // reconcile before it runs.
        handler.postDelayed(reconcileInitialPanelStateRunnable, 500L)
        handler.postDelayed(guidanceFreshnessCheck, 1_000L)
        // The renderer shares the main handler.
        yandexMapRenderer = YandexSurfaceMapRenderer(applicationContext, handler)
        MapKitFactory.getInstance().onStart()
        // Subscribe to Yandex Navigator's three broadcasts. The receiver is exported so the
        // navigator app can reach it.
        val navigatorIntents = IntentFilter().apply {
            addAction(YANDEX_NAV_MAP_ACTION)
            addAction(YANDEX_MANEUVER_ACTION)
            addAction(YANDEX_MANEUVER_VISIBILITY_ACTION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(navigatorGuidanceReceiver, navigatorIntents, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") // Export flags are unavailable before API 33.
            registerReceiver(navigatorGuidanceReceiver, navigatorIntents)
        }
        Log.d(
            TAG,
            "TnNaviService created — outputs restored hud=$hudEnabled instrument=$panelTbtEnabled " +
                "suppressed=$panelTbtSuppressed externalState=$panelTbtStateManagedExternally"
        )
    }

    /**
     * Three paths in order: output-setting extras (persist and apply, nothing else), license
     * denied (halt), then camera handling and test-mode setup; every path returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Output-setting extras are persisted and applied without touching the test mode.
        if (intent?.hasExtra(EXTRA_HUD_ENABLED) == true ||
            intent?.hasExtra(EXTRA_PANEL_TBT_ENABLED) == true ||
            intent?.hasExtra(EXTRA_PANEL_TBT_SUPPRESSED) == true ||
            intent?.hasExtra(EXTRA_PANEL_TBT_STATE_MANAGED_EXTERNALLY) == true
        ) {
            // Extras that are absent keep their current values, so one extra changes only its own
            // setting.
            val editor = outputPreferences.edit()
            var nextHud = hudEnabled
            var nextPanel = panelTbtEnabled
            var nextPanelSuppressed = panelTbtSuppressed
            var nextPanelExternal = panelTbtStateManagedExternally
            if (intent.hasExtra(EXTRA_HUD_ENABLED)) {
                nextHud = intent.getBooleanExtra(EXTRA_HUD_ENABLED, true)
                editor.putBoolean(PREF_HUD_ENABLED, nextHud)
            }
            if (intent.hasExtra(EXTRA_PANEL_TBT_ENABLED)) {
                // The panel enable extra's value is not read; it is stored and applied as false.
                editor.putBoolean(PREF_PANEL_TBT_ENABLED, false)
                nextPanel = false
            }
            if (intent.hasExtra(EXTRA_PANEL_TBT_SUPPRESSED)) {
                nextPanelSuppressed = intent.getBooleanExtra(EXTRA_PANEL_TBT_SUPPRESSED, false)
                editor.putBoolean(PREF_PANEL_TBT_SUPPRESSED, nextPanelSuppressed)
            }
            if (intent.hasExtra(EXTRA_PANEL_TBT_STATE_MANAGED_EXTERNALLY)) {
                nextPanelExternal = intent.getBooleanExtra(EXTRA_PANEL_TBT_STATE_MANAGED_EXTERNALLY, false)
                editor.putBoolean(PREF_PANEL_TBT_STATE_MANAGED_EXTERNALLY, nextPanelExternal)
            }
            // apply also notifies outputPreferenceListener for changed keys, which posts one more
            // application of the stored values.
            editor.apply()
            applyOutputSettings(
                nextHud,
                nextPanel,
                nextPanelSuppressed,
                nextPanelExternal,
                "service-intent"
            )
            return START_STICKY
        }

        // Without a license the override is dropped, listeners re-evaluate to INACTIVE, and
        // scheduleUpdates(false) leaves the loop cancelled because shouldRunUpdateLoop is false;
        // testMode is left untouched.
        if (!roadLicense.allowed()) {
            cameraHudOverride = false
            notifyNavState()
            scheduleUpdates(false)
            return START_STICKY
        }

        // Camera alerts temporarily override the HUD. Their stop restores live Yandex
        // guidance when a maneuver is visible instead of stopping output.
        if (intent?.getStringExtra(EXTRA_SOURCE) == SOURCE_CAMERA) {
            // STOP or CLEAR ends the override and returns without reading the intent's other
            // extras.
            when (intent.getStringExtra(EXTRA_MODE)?.uppercase()) {
                "STOP", "CLEAR" -> {
                    cameraHudOverride = false
                    Log.i(TAG, "Camera HUD override cleared; restoring Yandex maneuver=$yandexManeuverVisible")
                    if (yandexManeuverVisible) applyYandexGuidance() else applyStopMode()
                    return START_STICKY
                }
                else -> {
                    // Any other camera mode sets the override and falls through, so
                    // configureFromIntent applies the camera intent's mode, street and distances
                    // to the stored fields.
                    cameraHudOverride = true
                    Log.i(TAG, "Camera HUD override active")
                }
            }
        }

        configureFromIntent(intent)
        scheduleUpdates(true)

        return START_STICKY
    }

    override fun onDestroy() {
        roadLicense.close()
        handler.removeCallbacks(guidanceFreshnessCheck)
        // Lookups are marked closed before the executor shuts down, so a result already posted to
        // the handler is discarded.
        processLookupClosed.set(true)
        handler.removeCallbacks(naviDataRunnable)
        handler.removeCallbacks(stopYandexGuidanceRunnable)
        handler.removeCallbacks(reconcileInitialPanelStateRunnable)
        hiddenClientFallbacks.values.forEach(handler::removeCallbacks)
        hiddenClientFallbacks.clear()
        processLookupExecutor.shutdownNow()
        flowRequestPids.clear()
        if (::outputPreferences.isInitialized) {
            outputPreferences.unregisterOnSharedPreferenceChangeListener(outputPreferenceListener)
        }
        // Stop any prepared instrument payload before closing the transport.
        if (panelTbtPrepared) {
            ipkTbtClient.stopPanelTbt()
            panelTbtPrepared = false
        }
        ipkTbtClient.close()
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is swallowed here.
            unregisterReceiver(navigatorGuidanceReceiver)
        } catch (e: IllegalArgumentException) {
            // already unregistered
        }
        yandexMapRenderer.clear()
        MapKitFactory.getInstance().onStop()
        super.onDestroy()
        Log.d(TAG, "TnNaviService destroyed")
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Internal helpers
    // ─────────────────────────────────────────────────────────────────────────


    /**
     * Re-apply output settings after the persisted preferences change.
     * The instrument TBT enable flag is always applied as disabled.
     */
    private val applyPersistedOutputSettingsRunnable = Runnable {
        // Returns early until onCreate has initialised both lateinit fields.
        if (!::outputPreferences.isInitialized || !::ipkTbtClient.isInitialized) return@Runnable
        val nextHud = outputPreferences.getBoolean(PREF_HUD_ENABLED, true)
        val nextPanelSuppressed = outputPreferences.getBoolean(PREF_PANEL_TBT_SUPPRESSED, false)
        val nextPanelExternal = outputPreferences.getBoolean(PREF_PANEL_TBT_STATE_MANAGED_EXTERNALLY, false)
        applyOutputSettings(
            nextHud = nextHud,
            nextPanelEnabled = false,
            panelSuppressed = nextPanelSuppressed,
            panelStateManagedExternally = nextPanelExternal,
            source = "preferences"
        )
    }
    /**
     * Removing before posting coalesces a burst of key changes into a single application on the
     * main looper.
     */
    private val outputPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == PREF_HUD_ENABLED ||
            key == PREF_PANEL_TBT_ENABLED ||
            key == PREF_PANEL_TBT_SUPPRESSED || key == PREF_PANEL_TBT_STATE_MANAGED_EXTERNALLY) {
            handler.removeCallbacks(applyPersistedOutputSettingsRunnable)
            handler.post(applyPersistedOutputSettingsRunnable)
        }
    }

    /**
     * Takes output settings from start intents, preference changes and the initial reconcile: it
     * stores the flags, asks the policy for one panel action from the previous and new state,
     * drives IpkTbtClient accordingly, then re-applies navigator guidance or re-evaluates state
     * and the loop.
     */
    private fun applyOutputSettings(
        nextHud: Boolean,
        nextPanelEnabled: Boolean,
        panelSuppressed: Boolean,
        panelStateManagedExternally: Boolean,
        source: String
    ) {
        // Any explicit application supersedes the pending initial reconcile.
        handler.removeCallbacks(reconcileInitialPanelStateRunnable)
        // Previous values are captured before being overwritten so the policy sees the transition.
        val previousPanel = panelTbtEnabled
        val previousSuppressed = panelTbtSuppressed
        hudEnabled = nextHud
        // nextPanelEnabled is not read; the flag is always set to false.
        panelTbtEnabled = false
        panelTbtSuppressed = panelSuppressed
        panelTbtStateManagedExternally = panelStateManagedExternally
        // When suppression turns on, forget the last state delivered to instrument listeners
        // so they are notified again.
        if (panelSuppressed && !previousSuppressed) {
            // Only the off-to-on suppression edge clears instrument listeners' state;
            // notifyNavState then resends to them even if their state value is unchanged.
            navStateListeners
                .filter { it.identity.channel == NavigationOutputChannel.INSTRUMENT }
                .forEach { it.lastDeliveredState = null }
            notifyNavState()
        }
        val panelOutputAction = VehicleGuidancePolicy.panelOutputControlAction(
            previousEnabled = previousPanel,
            previousSuppressed = previousSuppressed,
            instrumentEnabled = panelTbtEnabled,
            panelSuppressed = panelTbtSuppressed,
            panelStateManagedExternally = panelTbtStateManagedExternally,
            hasReconciledLiveState = outputSettingsReconciled
        )
        // Every action except KEEP clears panelTbtPrepared so the next active tick sends a full
        // payload; REPREPARE issues the same suppress call as SUPPRESS.
        when (panelOutputAction) {
            PanelOutputControlAction.CONFIRM_FULLSCREEN -> {
                ipkTbtClient.suppressPanelTbtForFullScreen()
                panelTbtPrepared = false
            }
            PanelOutputControlAction.SUPPRESS -> {
                ipkTbtClient.suppressPanelTbt()
                panelTbtPrepared = false
            }
            PanelOutputControlAction.RESTORE_MINI -> {
                ipkTbtClient.clearPanelTbtAndRestoreMini()
                panelTbtPrepared = false
            }
            PanelOutputControlAction.STOP -> {
                ipkTbtClient.stopPanelTbt()
                panelTbtPrepared = false
            }
            PanelOutputControlAction.REPREPARE -> {
                ipkTbtClient.suppressPanelTbt()
                panelTbtPrepared = false
            }
            PanelOutputControlAction.KEEP -> Unit
        }
        // Set after the first call so later calls report a reconciled live state to the policy.
        outputSettingsReconciled = true
        Log.i(
            TAG,
            "Navigation outputs source=$source hud=$hudEnabled " +
                "instrument=$panelTbtEnabled suppressed=$panelTbtSuppressed " +
                "externalState=$panelTbtStateManagedExternally action=$panelOutputAction"
        )
        // applyYandexGuidance already notifies and schedules, so the else branch does so only when
        // navigator guidance is not being re-applied.
        if (!cameraHudOverride && yandexManeuverVisible) applyYandexGuidance() else {
            notifyNavState()
            scheduleUpdates(true)
        }
    }

    /**
     * Reposts itself only while shouldRunUpdateLoop holds; once that fails the loop ends until
     * scheduleUpdates posts it again.
     */
    private val naviDataRunnable = object : Runnable {
        override fun run() {
            if (navState != NAV_STATE_ACTIVE) return
            pushNaviInfo()
            if (shouldRunUpdateLoop()) {
                handler.postDelayed(this, updateIntervalMs)
            }
        }
    }

    /**
     * The loop needs a license and ACTIVE state plus an enabled receiver, an active panel, or a
     * mode that sends crosses or panel data without receivers.
     */
    private fun shouldRunUpdateLoop(): Boolean = roadLicense.allowed() && navState == NAV_STATE_ACTIVE &&
        (navInfoReceivers.any { isOutputEnabled(it.identity.channel) } || isPanelOutputActive() ||
            testMode == TestMode.CROSSES || testMode == TestMode.PANEL || testMode == TestMode.ALL)

    /**
     * Every channel check passes through the license first, so revoking it silences all channels
     * at once.
     */
    private fun isOutputEnabled(channel: NavigationOutputChannel): Boolean =
        roadLicense.allowed() &&
            VehicleGuidancePolicy.isOutputEnabled(
                channel,
                hudEnabled,
                panelTbtEnabled,
                cameraHudOverride,
                yandexManeuverVisible
            )

    /**
     * Removing first keeps a single loop instance; immediate posts at once, otherwise after
     * updateIntervalMs, 3000 ms by default.
     */
    private fun scheduleUpdates(immediate: Boolean) {
        handler.removeCallbacks(naviDataRunnable)
        if (shouldRunUpdateLoop()) {
            if (immediate) handler.post(naviDataRunnable)
            else handler.postDelayed(naviDataRunnable, updateIntervalMs)
        }
    }

    /**
     * Stops all output and tells listeners; the loop and the debounce are cancelled, the panel is
     * suppressed or stopped depending on the suppression setting, and fields such as streetName
     * are kept.
     */
    private fun applyStopMode() {
        testMode = TestMode.STOP
        navState = NAV_STATE_INACTIVE
        handler.removeCallbacks(naviDataRunnable)
        handler.removeCallbacks(stopYandexGuidanceRunnable)

        if (panelTbtSuppressed) ipkTbtClient.suppressPanelTbt() else ipkTbtClient.stopPanelTbt()
        panelTbtPrepared = false

        notifyNavState()
        Log.i(TAG, "Navigation test output stopped")
    }

    /**
     * Copies the navigator fields into the stored guidance fields and runs the loop at 1 s in a
     * legacy mode; a hidden maneuver means stop instead.
     */
    private fun applyYandexGuidance() {
        if (!yandexManeuverVisible) {
            applyStopMode()
            return
        }
        // Captured before testMode changes, to tell whether a navigator stream was already
        // running.
        val wasYandexMode = navState == NAV_STATE_ACTIVE &&
            (testMode == TestMode.LEGACY || testMode == TestMode.LEGACY_PANEL)
        val panelActive = isPanelOutputActive()
        testMode = if (panelActive) TestMode.LEGACY_PANEL else TestMode.LEGACY
        // ACTIVE if either the HUD or the panel can show guidance; e.g. HUD disabled and panel
        // inactive gives INACTIVE, and the loop will not run.
        navState = if (hudEnabled || panelActive) {
            NAV_STATE_ACTIVE
        } else {
            NAV_STATE_INACTIVE
        }
        streetName = yandexNextRoadName
        // The same resource id maps separately to a HUD code and an instrument code.
        fixedTurnType = VehicleGuidancePolicy.yandexHudManeuver(yandexManeuverResourceId)
        fixedPanelTurnType = VehicleGuidancePolicy.yandexInstrumentManeuver(yandexManeuverResourceId)
        turnDistanceMeters = yandexManeuverDistanceMeters.coerceAtLeast(0)
        destinationDistanceMeters = yandexRouteDistanceMeters.coerceAtLeast(0)
        updateIntervalMs = 1_000L
        tick = 0
        notifyNavState()
        // A running stream with a prepared panel is not pushed at once: the pending tick moves to
        // one interval (1000 ms) from now; a new stream or an unprepared panel pushes immediately.
        scheduleUpdates(immediate = !wasYandexMode || !panelTbtPrepared)
        Log.i(
            TAG,
            "Yandex guidance active hud=$hudEnabled panelTbt=$panelTbtEnabled " +
                "panelSuppressed=$panelTbtSuppressed yandex='$yandexManeuverResourceId' " +
                "fenvovel=$fixedTurnType panel=$fixedPanelTurnType road='$streetName' " +
                "distance=$turnDistanceMeters routeLeft=$destinationDistanceMeters"
        )
    }

    /**
     * Apply intent extras to mutable service state.
     * Only fields present in the intent are overwritten; omitted fields keep their
     * current values so partial updates don't zero the others.
     */
    private fun configureFromIntent(intent: Intent?) {
        // STOP and CLEAR call applyStopMode and return from configureFromIntent itself, skipping
        // all extras below; a null intent or missing mode keeps the current testMode, and an
        // unknown mode is logged and kept.
        testMode = intent?.getStringExtra(EXTRA_MODE)?.uppercase()?.let { mode ->
            when (mode) {
                "ROUTE" -> TestMode.ROUTE
                "STOP", "CLEAR" -> {
                    applyStopMode()
                    return
                }
                "TBT" -> TestMode.TBT
                "TBT_CYCLE" -> TestMode.TBT_CYCLE
                "LANES" -> TestMode.LANES
                "LANES_CYCLE" -> TestMode.LANES_CYCLE
                "CROSSES" -> TestMode.CROSSES
                "CLUSTER", "MINI" -> TestMode.CLUSTER   // mini navigation on the cluster
                "PANEL" -> TestMode.PANEL
                "LEGACY" -> TestMode.LEGACY
                "PANEL_LEGACY" -> { streetName = "Следующая улица"; TestMode.LEGACY_PANEL }
                "SYNC" -> { streetName = "Следующая улица"; TestMode.LEGACY_PANEL }
                "ASCII" -> { streetName = "ASCII TEST STREET"; TestMode.LEGACY }  // built-in road names are Cyrillic
                "RUSSIAN" -> { streetName = "РУССКИЙ ТЕСТ"; TestMode.LEGACY }
                "RUSSIAN_LONG" -> { streetName = "Следующая улица"; TestMode.LEGACY }
                "ALL" -> TestMode.ALL
                else -> { Log.w(TAG, "Unknown mode '$mode'; retaining $testMode"); testMode }
            }
        } ?: testMode
        // ROUTE keeps the state INACTIVE, so no push loop runs, but its route extras below are
        // still handled.
        navState = if (testMode != TestMode.STOP && testMode != TestMode.ROUTE) {
            NAV_STATE_ACTIVE
        } else {
            NAV_STATE_INACTIVE
        }

        // Optional fixed guidance values.
        intent?.getStringExtra(EXTRA_STREET)?.takeIf { it.isNotBlank() }?.let { streetName = it }
        // A blank street extra is ignored; int extras default to the current value, so a wrongly
        // typed extra leaves the field as it was.
        if (intent?.hasExtra(EXTRA_TURN) == true)
            fixedTurnType     = intent.getIntExtra(EXTRA_TURN, fixedTurnType)
        if (intent?.hasExtra(EXTRA_PANEL_TURN) == true)
            fixedPanelTurnType = intent.getIntExtra(EXTRA_PANEL_TURN, fixedPanelTurnType)
        if (intent?.hasExtra(EXTRA_DISTANCE) == true)
            // Distances are clamped at 0, e.g. -50 becomes 0.
            turnDistanceMeters = intent.getIntExtra(EXTRA_DISTANCE, turnDistanceMeters).coerceAtLeast(0)
        if (intent?.hasExtra(EXTRA_DESTINATION_DISTANCE) == true)
            destinationDistanceMeters = intent.getIntExtra(EXTRA_DESTINATION_DISTANCE, destinationDistanceMeters).coerceAtLeast(0)

        // Optional overrides — only applied when the intent key is present.
        if (intent?.hasExtra(EXTRA_INTERVAL_MS) == true)
            // Clamped to MIN_INTERVAL_MS, e.g. intervalMs=200 becomes 750; applyYandexGuidance
            // later resets the interval to 1000 ms.
            updateIntervalMs    = intent.getLongExtra(EXTRA_INTERVAL_MS, DEFAULT_INTERVAL_MS).coerceAtLeast(MIN_INTERVAL_MS)

        // Lanes: comma-separated ints, e.g. "0,0,2,2". Omit to use mode defaults.
        intent?.getStringExtra(EXTRA_LANES)?.let { customLanes = parseLanes(it) }

        // Crosses: "action:dist[:exit],…". "" or "null" → empty.
        intent?.getStringExtra(EXTRA_CROSSES)?.let { customCrosses = parseCrosses(it) }

        // All four coordinate extras must be present; each is parsed from its text form, so
        // numbers sent as strings or doubles both work.
        val hasRoute = intent != null && intent.hasExtra(EXTRA_ROUTE_START_LAT) &&
            intent.hasExtra(EXTRA_ROUTE_START_LON) &&
            intent.hasExtra(EXTRA_ROUTE_DEST_LAT) &&
            intent.hasExtra(EXTRA_ROUTE_DEST_LON)
        if (intent != null && hasRoute) {
            val startLat = readCoordinate(intent, EXTRA_ROUTE_START_LAT)
            val startLon = readCoordinate(intent, EXTRA_ROUTE_START_LON)
            val destLat = readCoordinate(intent, EXTRA_ROUTE_DEST_LAT)
            val destLon = readCoordinate(intent, EXTRA_ROUTE_DEST_LON)
            val start = startLat?.let { lat -> startLon?.let { lon -> Point(lat, lon) } }
            val destination = destLat?.let { lat -> destLon?.let { lon -> Point(lat, lon) } }
            if (start != null && destination != null &&
                isValidPoint(start) && isValidPoint(destination)
            ) {
                // The route request goes to the renderer whatever testMode is.
                yandexMapRenderer.requestRoute(start, destination)
            } else {
                Log.e(TAG, "Invalid route coordinates start=$start destination=$destination")
            }
        }

        // Resetting tick makes cycle modes start again at their first entry.
        tick = 0
        // The loop is not started here; onStartCommand calls scheduleUpdates right after this
        // method.
        notifyNavState()

        // Cluster mini-nav panel: activate once when this mode is requested.
        if (testMode == TestMode.CLUSTER) ipkTbtClient.activateMiniNavigation()

        Log.i(TAG, "Configured mode=$testMode road='$streetName' turn=$fixedTurnType " +
            "panelTurn=$fixedPanelTurnType distance=$turnDistanceMeters destDistance=$destinationDistanceMeters " +
            "lanes=${customLanes?.contentToString()} crosses=${customCrosses ?: "default"} " +
            "intervalMs=$updateIntervalMs")
    }

    /**
     * "null" or blank clears custom lanes so modes fall back to their scenarios; e.g. "0, 0,2,2"
     * becomes [0, 0, 2, 2], and any bad number keeps the previous customLanes.
     */
    private fun parseLanes(raw: String): IntArray? {
        if (raw.equals("null", ignoreCase = true) || raw.isBlank()) return null
        return try {
            raw.split(',').map { it.trim().toInt() }.toIntArray()
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Invalid lanes='$raw'; expected comma-separated integers", e)
            customLanes
        }
    }

    /**
     * Points are lat,lon pairs separated by semicolons, e.g. "10.5,20.25;11,21" gives two points;
     * pairs with a wrong field count, non-numbers or out-of-range values are dropped one by one.
     */
    private fun parseNavigatorPoints(raw: String?): List<Point> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split(';').mapNotNull { pair ->
            val parts = pair.split(',')
            val point = if (parts.size == 2) {
                val lat = parts[0].toDoubleOrNull()
                val lon = parts[1].toDoubleOrNull()
                if (lat != null && lon != null) Point(lat, lon) else null
            } else {
                null
            }
            point?.takeIf { isValidPoint(it) }
        }
    }

    /**
     * NaN fails both range checks, so coordinates read as NaN are rejected.
     */
    private fun isValidPoint(value: Point): Boolean =
        value.latitude in -90.0..90.0 && value.longitude in -180.0..180.0

    /**
     * No comma handling: "12,5" gives null and the route request is logged as invalid.
     */
    private fun readCoordinate(intent: Intent, key: String): Double? {
        val raw = intent.extras?.get(key)?.toString() ?: return null
        return raw.toDoubleOrNull()
    }

    /**
     * "null" or blank gives an empty list, which sends no crosses instead of the defaults. E.g.
     * "8:900,11:3200:3" gives two steps, the second with exit 3; a missing exit is 0, negative
     * distances become 0, and any malformed entry keeps the previous customCrosses.
     */
    private fun parseCrosses(raw: String): List<IpkTbtClient.CrossStep>? {
        if (raw.equals("null", ignoreCase = true) || raw.isBlank()) return emptyList()
        return try {
            raw.split(',').map { entry ->
                val parts = entry.split(':').map { it.trim() }
                require(parts.size in 2..3) { "Expected action:distance[:exit]" }
                IpkTbtClient.CrossStep(
                    action = parts[0].toInt(),
                    distanceMeters = parts[1].toLong().coerceAtLeast(0),
                    roundaboutExit = parts.getOrNull(2)?.toInt() ?: 0
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Invalid crosses='$raw'; expected action:distance[:exit],...", e)
            customCrosses
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // TestMode enum
    // ─────────────────────────────────────────────────────────────────────────

    private enum class TestMode {
        LEGACY,       // fixed FenvoVel metadata
        LEGACY_PANEL, // FenvoVel metadata and panel output together
        /**
         * Fixed HUD turn type with no lanes or crosses.
         */
        TBT,
        /**
         * Steps through MANEUVER_TEST_TYPES, one per tick.
         */
        TBT_CYCLE,
        LANES,       // lane indicator array
        /**
         * Steps through LANE_TEST_SCENARIOS unless custom lanes are set.
         */
        LANES_CYCLE,
        CROSSES,     // TBT crosses list
        CLUSTER,     // mini navigation on the cluster
        PANEL,       // panel output only, no FenvoVel receivers
        ROUTE,       // nav state stays inactive
        ALL,         // lanes and crosses together
        STOP         // output stopped
    }

    companion object {
        const val TAG = "FakeFenvoVel"

        /**
         * Lower bound for the intervalMs extra.
         */
        private const val MIN_INTERVAL_MS = 750L
        private const val DEFAULT_INTERVAL_MS = 3_000L
        private const val NAV_STATE_INACTIVE = 0
        private const val NAV_STATE_ACTIVE = 1

        private const val OUTPUT_PREFS = "vehicle_output_settings"
        private const val PREF_HUD_ENABLED = "hud_enabled"
        private const val PREF_PANEL_TBT_ENABLED = "panel_tbt_enabled"
        private const val PREF_PANEL_TBT_SUPPRESSED = "panel_tbt_suppressed"
        private const val PREF_PANEL_TBT_STATE_MANAGED_EXTERNALLY = "panel_tbt_state_managed_externally"
        /**
         * Wait before the hidden-client fallback rechecks an unclassified flow pid.
         */
        private const val HIDDEN_CLIENT_CLASSIFICATION_GRACE_MS = 2_000L
        /**
         * Delay between a hidden maneuver card and stopping guidance.
         */
        private const val YANDEX_VISIBILITY_STOP_DEBOUNCE_MS = 2_500L
        private const val PANEL_TBT_FEATURE_ENABLED = false

        private const val YANDEX_MANEUVER_ACTION = "Y.maneuver.guide"
        private const val YANDEX_MANEUVER_VISIBILITY_ACTION = "Y.maneuver.vis"
        private const val YANDEX_NAV_MAP_ACTION = "Y.nav.map"

        // Extra keys accepted in the start intent.
        const val EXTRA_MODE           = "mode"          // String test mode, e.g. "TBT", "LEGACY", "STOP"
        const val EXTRA_SOURCE         = "source"        // String "camera" for temporary safety-camera HUD replacement
        private const val SOURCE_CAMERA = "camera"
        const val EXTRA_HUD_ENABLED = "hudEnabled"
        const val EXTRA_PANEL_TBT_ENABLED = "panelTbtEnabled"
        const val EXTRA_PANEL_TBT_SUPPRESSED = "panelTbtSuppressed"
        const val EXTRA_PANEL_TBT_STATE_MANAGED_EXTERNALLY = "panelTbtStateManagedExternally"
        const val EXTRA_ROUTE_START_LAT = "startLat"
        const val EXTRA_ROUTE_START_LON = "startLon"
        const val EXTRA_ROUTE_DEST_LAT  = "destLat"
        const val EXTRA_ROUTE_DEST_LON  = "destLon"
        const val EXTRA_STREET         = "street"        // String  road name
        const val EXTRA_TURN           = "turn"          // Int     HUD turn type
        const val EXTRA_PANEL_TURN     = "panelTurn"     // Int     instrument panel turn type
        const val EXTRA_DISTANCE       = "distance"      // Int     metres
        const val EXTRA_DESTINATION_DISTANCE = "destDistance" // Int    metres to destination
        const val EXTRA_INTERVAL_MS    = "intervalMs"    // Long    re-push interval in ms  (≥ 750)
        const val EXTRA_LANES          = "lanes"         // String  "0,0,2,2"  (ints)
        const val EXTRA_CROSSES        = "crosses"       // String  "action:distance[:exit],..."

        /**
         * Indexed by tick in LANES_CYCLE; LANES and ALL use only the first entry.
         */
        private val LANE_TEST_SCENARIOS: Array<IntArray> = arrayOf(
            intArrayOf(0, 0, 2, 2),
            intArrayOf(1, 0, 0),
            intArrayOf(0, 0, 0, 2, 2),
            intArrayOf(1, 1, 0, 0, 0, 2),
        )

        // Each HUD turn code that VehicleGuidancePolicy.yandexHudManeuver can return, once.
        private val MANEUVER_TEST_TYPES: IntArray =
            intArrayOf(0, 2, 4, 7, 9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 27, 28)

        // Default crosses used when no custom crosses were supplied.
        private val DEFAULT_CROSSES: List<IpkTbtClient.CrossStep> = listOf(
            IpkTbtClient.CrossStep(action = 8,  distanceMeters = 900L),
            IpkTbtClient.CrossStep(action = 1,  distanceMeters = 1800L),
            IpkTbtClient.CrossStep(action = 11, distanceMeters = 3200L, roundaboutExit = 3),
        )

        /**
         * Persist output-setting extras of [intent] before the service is started.
         * Does nothing when the intent carries none of them.
         */
        fun persistOutputSettings(context: Context, intent: Intent) {
            // commit writes synchronously, so the values are stored before this returns and its
            // result can be logged; the panel enable key is always written as false.
            if (!intent.hasExtra(EXTRA_HUD_ENABLED) && !intent.hasExtra(EXTRA_PANEL_TBT_ENABLED) &&
                !intent.hasExtra(EXTRA_PANEL_TBT_SUPPRESSED) &&
                !intent.hasExtra(EXTRA_PANEL_TBT_STATE_MANAGED_EXTERNALLY)
            ) {
                return
            }
            val editor = context.getSharedPreferences(OUTPUT_PREFS, Context.MODE_PRIVATE).edit()
            if (intent.hasExtra(EXTRA_HUD_ENABLED)) {
                editor.putBoolean(PREF_HUD_ENABLED, intent.getBooleanExtra(EXTRA_HUD_ENABLED, true))
            }
            if (intent.hasExtra(EXTRA_PANEL_TBT_ENABLED)) {
                editor.putBoolean(PREF_PANEL_TBT_ENABLED, false)
            }
            if (intent.hasExtra(EXTRA_PANEL_TBT_SUPPRESSED)) {
                editor.putBoolean(PREF_PANEL_TBT_SUPPRESSED, intent.getBooleanExtra(EXTRA_PANEL_TBT_SUPPRESSED, false))
            }
            if (intent.hasExtra(EXTRA_PANEL_TBT_STATE_MANAGED_EXTERNALLY)) {
                editor.putBoolean(
                    PREF_PANEL_TBT_STATE_MANAGED_EXTERNALLY,
                    intent.getBooleanExtra(EXTRA_PANEL_TBT_STATE_MANAGED_EXTERNALLY, false)
                )
            }
            Log.i(TAG, "Output settings persisted before service start committed=${editor.commit()}")
        }
    }
}
