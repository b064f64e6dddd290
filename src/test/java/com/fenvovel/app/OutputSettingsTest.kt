/*
 * Checks the two ways panel output settings arrive. A boot broadcast to BootReceiver must store
 * the panel flag in shared preferences and start TnNaviService with its extras carried on. Service
 * starts with panel flags must then send a fixed pair of cluster messages, the second 350 ms after
 * the first.
 */
package com.fenvovel.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.fenvovel.app.service.TnNaviService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutputSettingsTest {
    @Test fun bootBroadcastPersistsSettingsAndForwardsExtras() {
        TestHost.app.sendBroadcast(
            Intent(Intent.ACTION_BOOT_COMPLETED)
                .setComponent(ComponentName(TestHost.app, "com.fenvovel.app.receiver.BootReceiver"))
                .putExtra("panelTbtSuppressed", true)
                .putExtra("mode", "TBT")
                .putExtra("startLat", 55.75)
        )
        TestHost.idle(0)
        val prefs = TestHost.app.getSharedPreferences("vehicle_output_settings", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("panel_tbt_suppressed", false))
        // The start that the receiver asked for, taken from Robolectric's queue of started
        // services.
        val started = shadowOf(TestHost.app).nextStartedService
        assertEquals(TnNaviService::class.java.name, started.component?.className)
        assertEquals("TBT", started.getStringExtra("mode"))
        assertTrue(started.getBooleanExtra("panelTbtSuppressed", false))
        assertEquals("55.75", started.getStringExtra("startLat"))
    }

    @Test fun suppressedPanelConfirmsFullscreenThenExternalStateRestoresMini() {
        val ipk = TestHost.connectIpk()
        val service = TestHost.createService()
        TestHost.start(service, Intent().putExtra("panelTbtSuppressed", true))
        TestHost.idle(2_000)
        assertEquals(listOf("state=5 mapMode=0", "state=2 mapMode=2"), ipk.received.map { it.text })
        // 350 ms between the two messages, the delay PolicyTest expects PanelTbtActivationPolicy
        // to give after RESET.
        assertEquals(350L, ipk.received[1].atMs - ipk.received[0].atMs)

        // Cleared so that only the second start's messages are checked.
        ipk.received.clear()
        TestHost.start(
            service,
            Intent().putExtra("panelTbtSuppressed", false).putExtra("panelTbtStateManagedExternally", true)
        )
        TestHost.idle(2_000)
        // Turning suppression off while the state is managed externally is the RESTORE_MINI case
        // in PolicyTest, and here it sends state=3 mapMode=3 after the same first message.
        assertEquals(listOf("state=5 mapMode=0", "state=3 mapMode=3"), ipk.received.map { it.text })
    }
}
