/*
 * Sends turn-by-turn cues and panel navigation states to a cluster service over hand-built Binder
 * transactions. Each public command records a desired state and payload, which survive delivery
 * and are replayed after reconnects. It also records a pending copy that is cleared as each part
 * is sent. flushOrBind then either delivers at once or binds the service. deliverPending walks an
 * activation sequence whose steps and delays come from PanelTbtActivationPolicy, posting itself on
 * a main-looper handler between steps. When a send fails or the binding is lost, pending is
 * rebuilt from desired and a backstop reconnect is posted until close ends everything.
 */
package com.fenvovel.app.ipk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.util.Log

/**
 * Binder client for the IPK cluster service that drives the Panel TBT display.
 *
 * The service is bound on demand and rebound after a backstop delay while a command is still desired.
 */
class IpkTbtClient(
    private val context: Context,
) {
    /**
     * sendNow writes these fields to the parcel in declaration order; a null crosses list is sent
     * as -1 rather than as an empty list.
     */
    data class Payload(
        val nextRoadName: String,
        val nextRoadDistanceMeters: Int,
        val maneuverIconId: Int,
        val crosses: List<CrossStep>?,
    )

    /**
     * Each step goes on the wire as a presence flag of 1, then action, distance as a long, and
     * roundaboutExit, which defaults to 0.
     */
    data class CrossStep(
        val action: Int,
        val distanceMeters: Long,
        val roundaboutExit: Int = 0,
    )

    /**
     * Compared by value, so deliverPending can tell whether pendingState still holds the state it
     * just sent.
     */
    private data class NaviState(
        val state: Int,
        val mapMode: Int,
    )

    /**
     * Set only in onServiceConnected and nulled on disconnect, on a failed send or on close; while
     * null, every send returns false.
     */
    private var remote: IBinder? = null
    /**
     * binding means a bindService call is outstanding, and bound means unbindService is owed; bind
     * does nothing while either flag is true.
     */
    private var binding = false
    private var bound = false
    /**
     * Set once by close and never cleared; bind and both runnables check it.
     */
    private var closed = false

    /**
     * desired* is what reconnects replay, while pending* holds what has not been sent yet.
     */
    private var desiredState: NaviState? = null
    private var desiredPayload: Payload? = null
    private var pendingState: NaviState? = null
    private var pendingPayload: Payload? = null
    /**
     * When true, deliverPending restarts the activation sequence before sending anything else.
     */
    private var pendingResetBeforePrepare = false
    private var activationStep: PanelTbtActivationPolicy.Step? = null
    /**
     * Elapsed-realtime deadline before the next activation step may go out; 0 means no wait.
     */
    private var deliveryReadyAtElapsedMs = 0L
    private val connectionHandler = Handler(Looper.getMainLooper())
    private val pendingDeliveryCommand = Runnable {
        // Delivers the next activation step once its delay has elapsed.
        if (closed || deliverPending()) return@Runnable
        // A failed step leaves work pending, so the backstop reconnect is armed.
        scheduleReconnect()
    }
    /**
     * Fires RECONNECT_BACKSTOP_MS after the last scheduleReconnect. It does nothing if the binder
     * is alive or nothing is desired; otherwise it replays desired and forces a fresh bind.
     */
    private val reconnectPendingCommand = Runnable {
        if (closed) return@Runnable
        val binderAlive = remote?.isBinderAlive == true
        if (binderAlive || !hasDesiredCommand()) return@Runnable
        restorePendingFromDesired()
        // Clears binding and bound first, because bind returns early while either is set.
        releaseBinding()
        bind()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i(TAG, "Connected to $name")
            // The service arrived, so the backstop is dropped unless delivery fails below.
            connectionHandler.removeCallbacks(reconnectPendingCommand)
            remote = service
            binding = false
            bound = true
            // Partly sent work is kept; only an empty queue is refilled from desired.
            restorePendingFromDesiredIfEmpty()
            if (!deliverPending()) scheduleReconnect()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.w(TAG, "Disconnected from $name")
            remote = null
            binding = false
            // bound stays true because the platform keeps this binding and may reconnect it, so
            // the whole command is queued again for when it does.
            restorePendingFromDesired()
            scheduleReconnect()
        }

        override fun onBindingDied(name: ComponentName) {
            Log.w(TAG, "Binding died for $name")
            remote = null
            binding = false
            // Unlike a plain disconnect, this binding cannot recover, so it is released so that a
            // later bind can start a new one.
            releaseBinding()
            restorePendingFromDesired()
            scheduleReconnect()
        }

        override fun onNullBinding(name: ComponentName) {
            Log.e(TAG, "Null binding from $name")
            remote = null
            binding = false
            releaseBinding()
            restorePendingFromDesired()
            scheduleReconnect()
        }
    }

    /** Start the latched Panel TBT sequence for a new cue from scratch. */
    fun send(payload: Payload) {
        // Desired and pending both get the prepare state, and the reset flag forces the sequence
        // to restart even if one is already running.
        desiredState = NaviState(state = NOT_MINI_ONLY_TBT, mapMode = PREPARE_TBT_NAVI)
        desiredPayload = payload
        pendingResetBeforePrepare = true
        pendingState = NaviState(state = NOT_MINI_ONLY_TBT, mapMode = PREPARE_TBT_NAVI)
        pendingPayload = payload
        // Restarts from the policy's first step for clearLatchedPayload = true and cancels any
        // step still posted.
        beginActivation(clearLatchedPayload = true)
        flushOrBind()
    }

    /**
     * Refresh the currently displayed cue without withdrawing/restoring Panel TBT.
     * The reset path is only taken when no live binder is available.
     */
    fun sendPrepared(payload: Payload) {
        val binderAlive = remote?.isBinderAlive == true
        // True while any part of a sequence remains unsent; the policy weighs it with binder
        // liveness and whether the payload changed.
        val activationInProgress =
            pendingResetBeforePrepare || pendingState != null || pendingPayload != null ||
                activationStep != null
        val needsDelivery = PanelTbtDeliveryPolicy.shouldQueuePreparedPayload(
            binderAlive,
            desiredPayload != payload,
            activationInProgress,
        )
        if (!needsDelivery) {
            Log.d(TAG, "Skipped unchanged prepared TBT payload")
            return
        }
        desiredState = NaviState(state = NOT_MINI_ONLY_TBT, mapMode = PREPARE_TBT_NAVI)
        desiredPayload = payload
        // With a live binder only the payload is queued, so it is sent directly, or as the PAYLOAD
        // step of a running sequence, without withdrawing the panel.
        pendingPayload = payload
        if (!binderAlive) {
            // Without a live binder, reset before preparing TBT again.
            pendingResetBeforePrepare = true
            pendingState = NaviState(state = NOT_MINI_ONLY_TBT, mapMode = PREPARE_TBT_NAVI)
            beginActivation(clearLatchedPayload = true)
        }
        flushOrBind()
    }

    /** Clear Panel TBT, then restore mini navigation. */
    fun clearPanelTbtAndRestoreMini() {
        val miniState = NaviState(state = MINI_NAVI, mapMode = MINI_NAVI)
        transitionAfterClearingTbt(targetState = miniState)
    }

    /** Switch the panel to mini navigation, dropping any pending payload. */
    fun activateMiniNavigation() {
        // Cancels any sequence in flight; with the reset flag false, the mini state is sent
        // directly with no reset step.
        cancelActivationSequence()
        val miniState = NaviState(state = MINI_NAVI, mapMode = MINI_NAVI)
        desiredState = miniState
        desiredPayload = null
        pendingResetBeforePrepare = false
        pendingPayload = null
        pendingState = miniState
        flushOrBind()
    }

    /** Prepare TBT navigation without sending a payload. */
    fun prepareTbtNavigation() {
        cancelActivationSequence()
        val prepareState = NaviState(state = NOT_MINI_ONLY_TBT, mapMode = PREPARE_TBT_NAVI)
        desiredState = prepareState
        desiredPayload = null
        pendingResetBeforePrepare = false
        pendingPayload = null
        pendingState = prepareState
        flushOrBind()
    }

    /**
     * Stop Panel TBT navigation (state 5) without restoring another mode.
     */
    fun stopPanelTbt() {
        cancelActivationSequence()
        // The same pair the RESET step sends.
        val stopState = NaviState(state = TBT_NAVI_DEATH, mapMode = NO_MAP)
        desiredState = stopState
        desiredPayload = null
        pendingResetBeforePrepare = false
        pendingPayload = null
        pendingState = stopState
        flushOrBind()
    }

    /** Block future display writes without mutating the automobile's shared IPK state. */
    fun suppressPanelTbt() {
        cancelActivationSequence()
        // With desired cleared, hasDesiredCommand is false, so no reconnect is scheduled; the
        // current binding is kept.
        desiredState = null
        desiredPayload = null
        pendingResetBeforePrepare = false
        pendingPayload = null
        pendingState = null
        connectionHandler.removeCallbacks(reconnectPendingCommand)
        Log.i(TAG, "Panel TBT writes suppressed without changing navigation state")
    }

    /** Clear Panel TBT, then hand the panel to full-screen navigation. */
    fun suppressPanelTbtForFullScreen() {
        val fullScreenState = NaviState(state = FULL_SCREEN_NAVIGATING, mapMode = PREPARE_FULL_SCREEN)
        transitionAfterClearingTbt(targetState = fullScreenState)
    }

    /**
     * No payload is queued, so the PREPARE step sends targetState in place of the default prepare
     * state, and the PAYLOAD step finds nothing and ends the sequence.
     */
    private fun transitionAfterClearingTbt(targetState: NaviState) {
        cancelActivationSequence()
        desiredState = targetState
        desiredPayload = null
        pendingResetBeforePrepare = true
        pendingState = targetState
        pendingPayload = null
        beginActivation(clearLatchedPayload = true)
        flushOrBind()
    }

    /**
     * Without a live binder it binds and arms the backstop, and onServiceConnected delivers once
     * the service arrives.
     */
    private fun flushOrBind() {
        if (remote?.isBinderAlive == true) {
            if (!deliverPending()) scheduleReconnect()
        } else {
            bind()
            scheduleReconnect()
        }
    }

    /**
     * Returns true when everything pending was sent or the next step was posted, and false when a
     * send failed; callers then schedule a reconnect. Each call sends at most one activation step.
     */
    private fun deliverPending(): Boolean {
        val remainingDelay = deliveryReadyAtElapsedMs - SystemClock.elapsedRealtime()
        // Called early, it reposts for the remaining time; for example, a deadline of 1,500 with
        // now at 1,200 reposts after 300 ms.
        if (remainingDelay > 0L) {
            schedulePendingDelivery(remainingDelay)
            return true
        }

        when (activationStep) {
            PanelTbtActivationPolicy.Step.RESET -> {
                // The reset step always sends the stop pair, whatever the target state is.
                if (!sendNaviStateNow(NaviState(state = TBT_NAVI_DEATH, mapMode = NO_MAP))) return false
                pendingResetBeforePrepare = false
                advanceActivation(PanelTbtActivationPolicy.Step.RESET)
                return true
            }
            PanelTbtActivationPolicy.Step.PREPARE -> {
                // Falls back to the TBT prepare state if pendingState was already cleared.
                val prepareState = pendingState ?: NaviState(state = NOT_MINI_ONLY_TBT, mapMode = PREPARE_TBT_NAVI)
                if (!sendNaviStateNow(prepareState)) return false
                // Cleared only if it still holds the state just sent, so a newer state set
                // meanwhile is kept.
                if (pendingState == prepareState) pendingState = null
                advanceActivation(PanelTbtActivationPolicy.Step.PREPARE)
                return true
            }
            PanelTbtActivationPolicy.Step.PAYLOAD -> {
                val payload = pendingPayload
                // Nothing to show, so the sequence just ends.
                if (payload == null) {
                    activationStep = null
                    deliveryReadyAtElapsedMs = 0L
                } else if (!sendNow(payload)) {
                    // A failed send already dropped the binder; the payload stays pending and the
                    // sequence restarts through firstStep(false), so the next connection prepares
                    // again before retrying.
                    if (pendingPayload != null) {
                        pendingState = NaviState(state = NOT_MINI_ONLY_TBT, mapMode = PREPARE_TBT_NAVI)
                        beginActivation(clearLatchedPayload = false)
                    }
                    return false
                } else {
                    if (pendingPayload == payload) pendingPayload = null
                    activationStep = null
                    deliveryReadyAtElapsedMs = 0L
                }
                // A finished payload step completes the sequence, so the backstop is no longer
                // needed.
                connectionHandler.removeCallbacks(reconnectPendingCommand)
                return true
            }
            PanelTbtActivationPolicy.Step.COMPLETE -> {
                activationStep = null
                deliveryReadyAtElapsedMs = 0L
            }
            null -> Unit
        }

        // A reset request outside a running sequence starts one and handles its first step at
        // once.
        if (pendingResetBeforePrepare) {
            beginActivation(clearLatchedPayload = true)
            return deliverPending()
        }

        // Without a sequence, the state and then the payload are sent back to back with no delay.
        pendingState?.let { state ->
            if (!sendNaviStateNow(state)) return false
            if (pendingState == state) pendingState = null
        }
        pendingPayload?.let { payload ->
            if (!sendNow(payload)) {
                // Re-prepare TBT navigation before the payload is retried.
                if (pendingPayload != null) {
                    pendingState = NaviState(state = NOT_MINI_ONLY_TBT, mapMode = PREPARE_TBT_NAVI)
                }
                return false
            }
            if (pendingPayload == payload) pendingPayload = null
        }

        connectionHandler.removeCallbacks(reconnectPendingCommand)
        return true
    }

    /**
     * Binds by explicit component. bound mirrors a true bindService result, because that result
     * must later be paired with unbindService even if no connection arrives. Failures still arm
     * the backstop, so retries happen every RECONNECT_BACKSTOP_MS while a command is desired.
     */
    private fun bind() {
        if (closed || binding || bound) return
        val intent = Intent(SERVICE_ACTION).apply {
            setComponent(ComponentName(SERVICE_PACKAGE, SERVICE_CLASS))
        }
        try {
            binding = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            bound = binding
            if (!binding) Log.e(TAG, "bindService returned false")
            scheduleReconnect()
        } catch (error: SecurityException) {
            binding = false
            Log.e(TAG, "IPK Binder access denied", error)
            scheduleReconnect()
        } catch (error: RuntimeException) {
            binding = false
            Log.e(TAG, "Unable to bind IPK service", error)
            scheduleReconnect()
        }
    }

    private fun sendNow(payload: Payload): Boolean {
        val binder = remote ?: return false
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            // Framing is token, a leading 1, then name, distance and icon, then the crosses count.
            // For example, two crosses write 2, followed by 1, action, distance and exit for each
            // step.
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeInt(1)
            data.writeString(payload.nextRoadName)
            data.writeInt(payload.nextRoadDistanceMeters)
            data.writeInt(payload.maneuverIconId)

            val crosses = payload.crosses
            if (crosses == null) {
                data.writeInt(-1)
            } else {
                data.writeInt(crosses.size)
                crosses.forEach { step ->
                    data.writeInt(1)
                    data.writeInt(step.action)
                    data.writeLong(step.distanceMeters)
                    data.writeInt(step.roundaboutExit)
                }
            }

            val transacted = binder.transact(TRANSACTION_UPDATE_TBT_NAVI_INFO, data, reply, 0)
            if (!transacted) {
                Log.e(TAG, "IPK transaction was not handled")
                return false
            }
            // Rethrows a remote exception carried in the reply, so it reaches the catch below and
            // counts as failure.
            reply.readException()
            Log.i(
                TAG,
                "Sent TBT road='${payload.nextRoadName}' icon=${payload.maneuverIconId} " +
                    "distance=${payload.nextRoadDistanceMeters} crosses=${payload.crosses}",
            )
            true
        } catch (error: Exception) {
            // Any failure drops the binder and binding so the next attempt binds fresh; the
            // finally block recycles both parcels even on the early return.
            Log.e(TAG, "Failed to send IPK TBT payload", error)
            remote = null
            releaseBinding()
            false
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    private fun sendNaviStateNow(state: NaviState): Boolean {
        val binder = remote ?: return false
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            // Same framing as sendNow: token, a leading 1, then state and mapMode.
            data.writeInt(1)
            data.writeInt(state.state)
            data.writeInt(state.mapMode)
            if (!binder.transact(TRANSACTION_UPDATE_NAVI_INFO, data, reply, 0)) {
                Log.e(TAG, "IPK navigation-state transaction was not handled")
                // An unhandled transaction returns false but keeps the binder, unlike a thrown
                // exception.
                return false
            }
            reply.readException()
            Log.i(TAG, "Sent panel navigation state=${state.state} mapMode=${state.mapMode}")
            true
        } catch (error: Exception) {
            Log.e(TAG, "Failed to send IPK navigation state", error)
            remote = null
            releaseBinding()
            false
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    fun close() {
        // Terminal: clears all queued work, cancels both runnables and unbinds, and closed stops
        // bind and the runnables from starting again.
        closed = true
        cancelActivationSequence()
        connectionHandler.removeCallbacks(reconnectPendingCommand)
        desiredState = null
        desiredPayload = null
        pendingResetBeforePrepare = false
        pendingState = null
        pendingPayload = null
        remote = null
        binding = false
        releaseBinding()
    }

    private fun scheduleReconnect() {
        // Keeps at most one backstop posted and restarts its countdown on each call; nothing is
        // posted when nothing is desired.
        if (closed || !hasDesiredCommand()) return
        connectionHandler.removeCallbacks(reconnectPendingCommand)
        connectionHandler.postDelayed(reconnectPendingCommand, RECONNECT_BACKSTOP_MS)
    }

    private fun hasDesiredCommand(): Boolean =
        desiredState != null || desiredPayload != null

    private fun restorePendingFromDesiredIfEmpty() {
        if (pendingState == null && pendingPayload == null && !pendingResetBeforePrepare) {
            restorePendingFromDesired()
        }
    }

    private fun restorePendingFromDesired() {
        val state = desiredState
        val payload = desiredPayload
        pendingState = state
        pendingPayload = payload
        // Only an active TBT target with a payload replays the full reset sequence; any other
        // target is queued for direct sending and any running sequence is cancelled. For example,
        // after stopPanelTbt there is no payload, so activeTbt is false.
        val activeTbt = state?.state == NOT_MINI_ONLY_TBT && payload != null
        pendingResetBeforePrepare = activeTbt
        if (activeTbt) beginActivation(clearLatchedPayload = true) else cancelActivationSequence()
    }

    private fun beginActivation(clearLatchedPayload: Boolean) {
        // Drops any posted step and clears the deadline so the first step can go out immediately.
        connectionHandler.removeCallbacks(pendingDeliveryCommand)
        activationStep = PanelTbtActivationPolicy.firstStep(clearLatchedPayload)
        deliveryReadyAtElapsedMs = 0L
    }

    private fun advanceActivation(completedStep: PanelTbtActivationPolicy.Step) {
        activationStep = PanelTbtActivationPolicy.nextStep(completedStep)
        val delayMs = PanelTbtActivationPolicy.delayAfter(completedStep)
        // deliverPending checks this same deadline if it is called before the posted runnable
        // fires.
        deliveryReadyAtElapsedMs = SystemClock.elapsedRealtime() + delayMs
        schedulePendingDelivery(delayMs)
    }

    private fun schedulePendingDelivery(delayMs: Long) {
        // The backstop is cancelled while a step is waiting. The delay is clamped to at least 1
        // ms, so a zero delay still defers to a later looper pass.
        connectionHandler.removeCallbacks(reconnectPendingCommand)
        connectionHandler.removeCallbacks(pendingDeliveryCommand)
        connectionHandler.postDelayed(pendingDeliveryCommand, delayMs.coerceAtLeast(1L))
    }

    private fun cancelActivationSequence() {
        connectionHandler.removeCallbacks(pendingDeliveryCommand)
        activationStep = null
        deliveryReadyAtElapsedMs = 0L
    }

    private fun releaseBinding() {
        // Unbinds only when bindService had returned true; an IllegalArgumentException for an
        // already-gone binding is logged and ignored.
        if (bound) {
            try {
                context.unbindService(connection)
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "IPK service was already unbound", error)
            }
        }
        binding = false
        bound = false
    }

    companion object {
        /**
         * Delay before reconnectPendingCommand retries a desired command.
         */
        private const val RECONNECT_BACKSTOP_MS = 8_000L
        private const val TAG = "FakeFenvoVel-IPK"
        private const val SERVICE_ACTION = "android.service.IPK.EcologicalDataService"
        private const val SERVICE_PACKAGE = "com.neusoft.ipkservice"
        private const val SERVICE_CLASS = "$SERVICE_PACKAGE.cluster.EcologicalDataService"
        private const val DESCRIPTOR = "com.neusoft.ConnectServiceApi.IPKService.IIPKService"

        /**
         * Transaction codes and the int values below are written to the parcels as they stand.
         */
        private const val TRANSACTION_UPDATE_NAVI_INFO = 3
        private const val TRANSACTION_UPDATE_TBT_NAVI_INFO = 6

        private const val NO_MAP = 0
        private const val FULL_SCREEN_NAVIGATING = 2
        private const val MINI_NAVI = 3
        private const val NOT_MINI_ONLY_TBT = 4
        private const val TBT_NAVI_DEATH = 5

        private const val PREPARE_FULL_SCREEN = 2
        private const val PREPARE_TBT_NAVI = 4
    }
}
