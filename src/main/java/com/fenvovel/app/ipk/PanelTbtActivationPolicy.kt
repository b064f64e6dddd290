package com.fenvovel.app.ipk

/**
 * Activation/update policy for the panel TBT IPK.
 */
internal object PanelTbtActivationPolicy {
    const val RESET_SETTLE_MS = 350L
    const val PREPARE_SETTLE_MS = 1_000L

    enum class Step { RESET, PREPARE, PAYLOAD, COMPLETE }

    /**
     * A latched payload is cleared first; otherwise activation starts by
     * preparing the panel before the first payload is delivered.
     */
    fun firstStep(clearLatchedPayload: Boolean): Step =
        if (clearLatchedPayload) Step.RESET else Step.PREPARE

    /** Once the payload has been delivered the sequence stays complete. */
    fun nextStep(step: Step): Step = when (step) {
        Step.RESET -> Step.PREPARE
        Step.PREPARE -> Step.PAYLOAD
        // COMPLETE is terminal, so calling this again after delivery is harmless.
        Step.PAYLOAD, Step.COMPLETE -> Step.COMPLETE
    }

    /**
     * Pause after each step before running the next one. A reset start waits 350 ms, then 1000 ms,
     * so the payload goes out 1350 ms after the reset.
     */
    fun delayAfter(step: Step): Long = when (step) {
        Step.RESET -> RESET_SETTLE_MS
        Step.PREPARE -> PREPARE_SETTLE_MS
        Step.PAYLOAD, Step.COMPLETE -> 0L
    }
}
