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
        assertEquals(listOf(0), client.states)
        assertEquals(0, navigation.getNavState())

        val settings = InitResult().also(manager::getSettingService)
        val flow = InitResult().also(manager::getFlowInteractionService)
        assertTrue(settings.failed && flow.failed)
        assertNotNull(TestHost.maps(manager))

        TestHost.callAs("com.example.other", 202)
        val unknown = Client()
        TestHost.navigation(manager).registerNavStateListener(unknown)
        TestHost.idle(3_000)
        assertEquals(emptyList<Int>(), unknown.states)
    }
}
