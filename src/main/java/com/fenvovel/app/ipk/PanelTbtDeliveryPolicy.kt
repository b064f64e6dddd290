package com.fenvovel.app.ipk

/**
 * A prepared payload is queued when the connection is down, the payload
 * changed, or a delivery is still pending.
 */
internal object PanelTbtDeliveryPolicy {
    /**
     * Delivery is skipped only when the connection is alive, the payload is unchanged and nothing
     * is pending.
     */
    fun shouldQueuePreparedPayload(
        connectionAlive: Boolean,
        payloadChanged: Boolean,
        deliveryPending: Boolean
    ): Boolean = !connectionAlive || payloadChanged || deliveryPending
}
