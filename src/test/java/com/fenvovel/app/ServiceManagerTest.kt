/*
 * Checks that the IServiceManager returned by TnNaviService answers differently depending on which
 * process calls it. Each test builds the service and sets the caller with TestHost.callAs before
 * the binder calls that should come from that caller. It then registers a Client as nav-state
 * listener and advances the main looper to see whether, and when, state 0 arrives. setUp registers
 * the cluster binder before every test so the service can connect to it.
 */
package com.fenvovel.app

import android.content.Intent
import com.fenvovel.app.TestHost.Client
import com.fenvovel.app.TestHost.InitResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceManagerTest {
    @Before fun setUp() { TestHost.connectIpk() }

    @Test fun hudClientGetsNavigationStateAndServices() {
        val service = TestHost.createService()
        TestHost.callAs("com.neusoft.extraservice", 101)
        val manager = TestHost.manager(service)
        val navigation = TestHost.navigation(manager)
        val client = Client()
        navigation.registerNavStateListener(client)
        // Registering delivers the current state to this caller at once, and it matches what
        // getNavState returns.
        assertEquals(listOf(0), client.states)
        assertEquals(0, navigation.getNavState())

        val settings = InitResult().also(manager::getSettingService)
        val flow = InitResult().also(manager::getFlowInteractionService)
        // This caller is refused both the settings and flow-interaction services: each callback
        // gets onServiceInitFailed. The map service is still returned.
        assertTrue(settings.failed && flow.failed)
        assertNotNull(TestHost.maps(manager))

        TestHost.callAs("com.example.other", 202)
        val unknown = Client()
        TestHost.navigation(manager).registerNavStateListener(unknown)
        // A caller from a process not matched above still has no callback after 3 s of looper
        // time.
        TestHost.idle(3_000)
        assertEquals(emptyList<Int>(), unknown.states)
    }

    @Test fun callerChannelFromUidPackagesAndHiddenClientGrace() {
        val service = TestHost.createService()
        val manager = TestHost.manager(service)
        TestHost.callAs("cluster_ui", 303)
        // callAs with pid 303 sets uid 10_303, and this maps that uid to the cluster package; the
        // listener then hears state 0 at once.
        shadowOf(TestHost.app.packageManager).setPackagesForUid(10_303, "com.neusoft.ipkservice")
        val instrument = Client()
        TestHost.navigation(manager).registerNavStateListener(instrument)
        assertEquals(listOf(0), instrument.states)

        TestHost.callAs("hidden", 404)
        manager.getFlowInteractionService(InitResult())
        val hidden = Client()
        TestHost.navigation(manager).registerNavStateListener(hidden)
        // No state has arrived for the hidden caller at 1,900 ms, but one has arrived by 2,100 ms.
        // So delivery is delayed to a point between the two.
        TestHost.idle(1_900)
        assertEquals(emptyList<Int>(), hidden.states)
        TestHost.idle(200)
        assertEquals(listOf(0), hidden.states)
    }
}
