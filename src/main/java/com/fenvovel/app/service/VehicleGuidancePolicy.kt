/*
 * Holds stateless rules for routing navigation guidance to a vehicle's HUD or instrument-panel
 * output. A channel is first taken from the client's process name. When that gives UNKNOWN, it is
 * inferred from the navigation request count and whether a flow was requested. Other helpers
 * decide panel start/stop actions, expire guidance after 15 seconds, keep the last positive route
 * distance, reorder Russian ordinal street names, and map resource-id keywords to numeric maneuver
 * codes per display. All results come only from the arguments.
 */
package com.fenvovel.app.service

internal object VehicleGuidancePolicy {
    fun channelForProcessName(processName: String?): NavigationOutputChannel {
        val name = processName.orEmpty().lowercase()
        return when {
            // The name is lowercased first, and a ":" suffix also matches, so
            // "com.neusoft.extraservice:remote" maps to HUD. A null name becomes empty and yields
            // UNKNOWN.
            name == "com.neusoft.extraservice" || name.startsWith("com.neusoft.extraservice:") ->
                NavigationOutputChannel.HUD
            name == "com.neusoft.ipkservice" || name.startsWith("com.neusoft.ipkservice:") ->
                NavigationOutputChannel.INSTRUMENT
            else -> NavigationOutputChannel.UNKNOWN
        }
    }

    fun isOutputEnabled(
        channel: NavigationOutputChannel,
        hudEnabled: Boolean,
        instrumentEnabled: Boolean,
        cameraHudOverride: Boolean,
        yandexGuidanceVisible: Boolean,
    ): Boolean = when (channel) {
        // cameraHudOverride turns HUD output on even when hudEnabled is false.
        NavigationOutputChannel.HUD -> hudEnabled || cameraHudOverride
        NavigationOutputChannel.INSTRUMENT -> false
        NavigationOutputChannel.UNKNOWN -> false
    }

    fun receivesFenvoVelStateCallbacks(channel: NavigationOutputChannel): Boolean =
        channel != NavigationOutputChannel.UNKNOWN

    /**
     * A lastUpdate of 0 means no guidance was seen, so it never expires, and a camera override
     * blocks expiry. Example: lastUpdate 100_000 and now 115_000 give a difference of 15_000,
     * which counts as expired.
     */
    fun hasExpiredGuidance(now: Long, lastUpdate: Long, cameraOverride: Boolean): Boolean =
        !cameraOverride && lastUpdate > 0L && now - lastUpdate >= 15_000L

    fun panelOutputControlAction(
        previousEnabled: Boolean,
        previousSuppressed: Boolean,
        instrumentEnabled: Boolean,
        panelSuppressed: Boolean,
        panelStateManagedExternally: Boolean,
        hasReconciledLiveState: Boolean = true,
    ): PanelOutputControlAction = when {
        // Suppression outranks every other flag. Fullscreen is confirmed when suppression is newly
        // entered or live state is not yet reconciled; otherwise the panel was already suppressed
        // and nothing changes.
        panelSuppressed -> if (!hasReconciledLiveState || !previousSuppressed) {
            PanelOutputControlAction.CONFIRM_FULLSCREEN
        } else PanelOutputControlAction.KEEP
        // With the instrument off, an externally managed panel is restored to mini rather than
        // stopped. This happens only if it was previously on or suppressed, or if state is
        // unreconciled.
        !instrumentEnabled && panelStateManagedExternally &&
            (!hasReconciledLiveState || previousEnabled || previousSuppressed) ->
            PanelOutputControlAction.RESTORE_MINI
        !instrumentEnabled && panelStateManagedExternally -> PanelOutputControlAction.KEEP
        !instrumentEnabled && (!hasReconciledLiveState || previousEnabled || previousSuppressed) ->
            PanelOutputControlAction.STOP
        !instrumentEnabled -> PanelOutputControlAction.KEEP
        // With the instrument on, only an already running, unsuppressed panel is kept. Example:
        // previousEnabled=true, previousSuppressed=true and panelSuppressed=false give REPREPARE.
        previousEnabled && !previousSuppressed -> PanelOutputControlAction.KEEP
        else -> PanelOutputControlAction.REPREPARE
    }

    fun channelAfterFlowRequest(
        current: NavigationOutputChannel,
        navigationRequestCount: Int,
    ): NavigationOutputChannel {
        // A flow request never replaces a channel that is already decided.
        if (current != NavigationOutputChannel.UNKNOWN) return current
        return if (navigationRequestCount >= 2) NavigationOutputChannel.INSTRUMENT else NavigationOutputChannel.UNKNOWN
    }

    fun channelAfterNavigationRequest(
        current: NavigationOutputChannel,
        namedChannel: NavigationOutputChannel,
        navigationRequestCount: Int,
    ): NavigationOutputChannel = when {
        // Unlike a flow request, a named channel here overrides the current one.
        namedChannel != NavigationOutputChannel.UNKNOWN -> namedChannel
        navigationRequestCount >= 2 -> NavigationOutputChannel.INSTRUMENT
        else -> current
    }

    /**
     * A cleared route wins over everything else. A null or non-positive incoming value keeps the
     * current distance, clamped at 0, so current 500 with incoming 0 stays 500.
     */
    fun retainRouteDistance(currentMeters: Int, incomingMeters: Int?, routeCleared: Boolean = false): Int = when {
        routeCleared -> 0
        incomingMeters != null && incomingMeters > 0 -> incomingMeters
        else -> currentMeters.coerceAtLeast(0)
    }

    fun channelAfterFallbackGrace(
        current: NavigationOutputChannel,
        namedChannel: NavigationOutputChannel,
        navigationRequestCount: Int,
        flowRequested: Boolean,
    ): NavigationOutputChannel = when {
        // Precedence is named, then current, then request count. One navigation request plus a
        // flow request is read as HUD.
        namedChannel != NavigationOutputChannel.UNKNOWN -> namedChannel
        current != NavigationOutputChannel.UNKNOWN -> current
        navigationRequestCount >= 2 -> NavigationOutputChannel.INSTRUMENT
        navigationRequestCount == 1 && flowRequested -> NavigationOutputChannel.HUD
        else -> NavigationOutputChannel.UNKNOWN
    }

    fun isInstrumentStateEnabled(
        instrumentEnabled: Boolean,
        panelSuppressed: Boolean,
        cameraHudOverride: Boolean,
        yandexGuidanceVisible: Boolean,
    ): Boolean =
        instrumentEnabled && !panelSuppressed && (!cameraHudOverride || yandexGuidanceVisible)

    fun normalizeStreetForVehicleDisplay(value: String): String {
        // Only text shaped like number, dash, я/й, then words is rewritten. For example, "1-я
        // Тверская ул." becomes "ул. 1-я Тверская", and any dash variant becomes "-" in the
        // ordinal.
        val match = leadingRussianOrdinal.matchEntire(value) ?: return value
        val ordinal = "${match.groupValues[1]}-${match.groupValues[2]}"
        val target = match.groupValues[3].trim()
        if (target.isEmpty()) return value
        // A leading road type is tried before a trailing one. "проезд" matches the patterns but
        // has no canonical case, so it is kept as written.
        leadingRoadType.matchEntire(target)?.let { typed ->
            return "${canonicalRoadType(typed.groupValues[1])} $ordinal ${typed.groupValues[2]}"
        }
        trailingRoadType.matchEntire(target)?.let { typed ->
            return "${canonicalRoadType(typed.groupValues[2])} $ordinal ${typed.groupValues[1]}"
        }
        // With no road type in the text, "ул." is assumed.
        return "ул. $ordinal $target"
    }

    fun yandexHudManeuver(resourceId: String?): Int {
        val normalized = normalizeResourceId(resourceId)
        val left = "left" in normalized
        val right = "right" in normalized
        // Checks run in priority order, so "roundabout_exit_left" is a roundabout. When both sides
        // appear, left is tested before right.
        return when {
            "destination" in normalized || "finish" in normalized ->
                if (left) 2 else if (right) 4 else 0
            "roundabout" in normalized || "traffic_circle" in normalized || "circular" in normalized ->
                if (left) 27 else 28
            "uturn" in normalized || "u_turn" in normalized ->
                if (right) 22 else 21
            "exit" in normalized ->
                if (left) 11 else if (right) 13 else 14
            "merge" in normalized ->
                if (left) 7 else if (right) 9 else 14
            "hard" in normalized || "sharp" in normalized || "back" in normalized ->
                if (left) 15 else if (right) 16 else 14
            "slight" in normalized || "ahead" in normalized || "fork" in normalized || "bear" in normalized ->
                if (left) 19 else if (right) 20 else 14
            left -> 17
            right -> 18
            else -> 14
        }
    }

    fun yandexInstrumentManeuver(resourceId: String?): Int {
        val normalized = normalizeResourceId(resourceId)
        val left = "left" in normalized
        val right = "right" in normalized
        // This uses the same keyword order as the HUD mapping but different codes. "tunnel" gets
        // its own code, a roundabout exit or leave is distinct, and "ahead" is not matched, so it
        // falls through to the default 9.
        return when {
            "destination" in normalized || "finish" in normalized -> 15
            "tunnel" in normalized -> 16
            "roundabout" in normalized || "traffic_circle" in normalized || "circular" in normalized ->
                if ("leave" in normalized || "exit" in normalized) 12 else if (left) 17 else 11
            "uturn" in normalized || "u_turn" in normalized -> if (right) 19 else 8
            "exit" in normalized -> when { left -> 11; right -> 13; else -> 9 }
            "merge" in normalized -> when { left -> 65; right -> 66; else -> 9 }
            "hard" in normalized || "sharp" in normalized || "back" in normalized ->
                if (left) 6 else if (right) 7 else 9
            "slight" in normalized || "fork" in normalized || "bear" in normalized ->
                if (left) 4 else if (right) 5 else 9
            left -> 2
            right -> 3
            else -> 9
        }
    }

    /**
     * This lets "U-Turn" and "u_turn" both contain "u_turn".
     */
    private fun normalizeResourceId(value: String?): String =
        value.orEmpty().lowercase().replace('-', '_')

    private fun canonicalRoadType(value: String): String {
        // Case and a trailing dot are ignored, so "Ул." and "улица" give "ул.". An unmatched value
        // is returned untrimmed.
        return when (value.trim().trimEnd('.').lowercase()) {
            "ул", "улица" -> "ул."
            "пер", "переулок" -> "пер."
            "просп", "пр-т", "проспект" -> "пр-т"
            "ш", "шоссе" -> "ш."
            "бул", "б-р", "бульвар" -> "б-р"
            "наб", "набережная" -> "наб."
            "пл", "площадь" -> "пл."
            "туп", "тупик" -> "туп."
            else -> value
        }
    }

    /**
     * The groups are digits, the я/й suffix, and the remainder, lazily matched so trailing spaces
     * are dropped. A hyphen, en dash or em dash is accepted, with optional spaces around it.
     */
    private val leadingRussianOrdinal = Regex(
        """^\s*(\d+)\s*[-–—]\s*([яй])\s+(.+?)\s*$""",
        RegexOption.IGNORE_CASE,
    )
    private val leadingRoadType = Regex(
        """^(ул\.?|улица|пер\.?|переулок|просп\.?|пр-т|проспект|ш\.?|шоссе|бул\.?|б-р|бульвар|наб\.?|набережная|проезд|пл\.?|площадь|туп\.?|тупик)\s+(.+)$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The lazy first group makes the final word the road type.
     */
    private val trailingRoadType = Regex(
        """^(.+?)\s+(ул\.?|улица|пер\.?|переулок|просп\.?|пр-т|проспект|ш\.?|шоссе|бул\.?|б-р|бульвар|наб\.?|набережная|проезд|пл\.?|площадь|туп\.?|тупик)$""",
        RegexOption.IGNORE_CASE,
    )
}
