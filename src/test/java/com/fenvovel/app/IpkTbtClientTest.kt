/*
 * Checks IpkTbtClient against a connected cluster binder that records each message text with its
 * time. In the first case, send must produce three messages spaced 350 ms and then 1000 ms apart,
 * and a later sendPrepared must add nothing. In the second case, the first transaction fails;
 * nothing may arrive for 7000 ms, and a single message must arrive within the next 2000 ms.
 */
package com.fenvovel.app

import android.os.Parcel
import com.fenvovel.app.ipk.IpkTbtClient
import com.neusoft.ipkservice.cluster.EcologicalDataBinder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IpkTbtClientTest {
    /**
     * In the expected text, each CrossStep prints as code:time:exit, and exit is 0 when
     * roundaboutExit is not given, so CrossStep(8, 900L) gives 8:900:0.
     */
    private val payload = IpkTbtClient.Payload(
        "Тверская", 350, 18,
        listOf(IpkTbtClient.CrossStep(8, 900L), IpkTbtClient.CrossStep(11, 3200L, roundaboutExit = 3))
    )
    private val tbtLine = "tbt road='Тверская' distance=350 icon=18 crosses=[8:900:0, 11:3200:3]"

    @Test fun sendResetsPreparesThenDeliversPayloadOnce() {
        val ipk = TestHost.connectIpk()
        val client = IpkTbtClient(TestHost.app)
        client.send(payload)
        TestHost.idle(2_000)
        assertEquals(listOf("state=5 mapMode=0", "state=4 mapMode=4", tbtLine), ipk.received.map { it.text })
        // Times are relative to the first message: 350 ms after the first step, plus 1000 ms after
        // the second, gives 1350 ms for the payload.
        val times = ipk.received.map { it.atMs - ipk.received[0].atMs }
        assertEquals(listOf(0L, 350L, 1_350L), times)

        client.sendPrepared(payload)
        TestHost.idle(2_000)
        // The count stays at 3, so sendPrepared after a completed send does not deliver the
        // payload again.
        assertEquals(3, ipk.received.size)
    }

    @Test fun failedTransactionIsRetriedAfterReconnectBackstop() {
        // failures-- compares before it decrements: the first call sees 1 and fails, and every
        // later call sees 0 or less and reaches the real binder.
        var failures = 1
        val ipk = TestHost.connectIpk(object : EcologicalDataBinder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (failures-- <= 0) return super.onTransact(code, data, reply, flags)
                // Writes an exception into the reply so that the client's call fails instead of
                // returning normally.
                reply?.writeException(IllegalStateException("cluster busy"))
                return true
            }
        })
        IpkTbtClient(TestHost.app).stopPanelTbt()
        TestHost.idle(7_000)
        // Nothing arrives within the first 7000 ms, so the retry is not immediate.
        assertEquals(emptyList<String>(), ipk.received.map { it.text })
        TestHost.idle(2_000)
        // Within 2000 ms more, exactly one message has arrived, so the failed message is retried
        // once and not sent twice.
        assertEquals(listOf("state=5 mapMode=0"), ipk.received.map { it.text })
    }
}
