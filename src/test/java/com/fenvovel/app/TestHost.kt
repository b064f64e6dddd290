/*
 * Runs TnNaviService under Robolectric, sets the binder caller identity and the running-process
 * list, fetches sub-services through IServiceManager callbacks, and advances the paused main
 * looper. A test calls connectIpk first, then createService, then callAs before each call whose
 * caller matters. navigation and maps read the IBinder that the callback stored before the request
 * returned. If the service answers later, or only with onServiceInitFailed, result.service is
 * still null and asInterface returns null.
 */
package com.fenvovel.app

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import com.fenvovel.app.external.IMapService
import com.fenvovel.app.external.INavInfoReceiver
import com.fenvovel.app.external.INavStateListener
import com.fenvovel.app.external.INavigationService
import com.fenvovel.app.external.IServiceInitCallback
import com.fenvovel.app.external.IServiceManager
import com.fenvovel.app.external.model.navi.NaviInfo
import com.fenvovel.app.service.TnNaviService
import com.neusoft.ipkservice.cluster.EcologicalDataBinder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Does Android's part for the tests: hosts TnNaviService, connects the IPK stand-in, runs the clock. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The IPK stand-in that IpkTbtClient's bind connects to. */
    fun connectIpk(binder: EcologicalDataBinder = EcologicalDataBinder()): EcologicalDataBinder {
        // Binding to this component name then connects to the given binder in-process. The same
        // binder is returned, so a test can read its received list.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.neusoft.ipkservice", "com.neusoft.ipkservice.cluster.EcologicalDataService"),
            binder
        )
        return binder
    }

    /**
     * Only onCreate runs here; onBind and onStartCommand are called by manager and start.
     */
    fun createService(): TnNaviService =
        Robolectric.buildService(TnNaviService::class.java).create().get()

    fun start(service: TnNaviService, intent: Intent) {
        service.onStartCommand(intent, 0, 1)
        // idle(0) runs main-looper tasks that are already due, so work posted without delay is
        // done before start returns.
        idle(0)
    }

    /**
     * Moves the paused looper's clock forward by ms and runs every task due by then; idle(1_900)
     * followed by idle(200) reaches 2,100 ms.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Makes the next binder calls come from [processName], as Android reports a caller. */
    fun callAs(processName: String, pid: Int) {
        // pid 303 gives uid 10_303, the uid that the test maps to packages.
        val uid = 10_000 + pid
        ShadowBinder.setCallingPid(pid)
        ShadowBinder.setCallingUid(uid)
        val info = ActivityManager.RunningAppProcessInfo(processName, pid, null).apply { this.uid = uid }
        // Replaces the whole process list with this one entry, so a lookup by the calling pid
        // finds processName, and entries from earlier calls are dropped.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    fun manager(service: TnNaviService): IServiceManager =
        IServiceManager.Stub.asInterface(service.onBind(Intent()))

    fun log(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    class InitResult : IServiceInitCallback.Stub() {
        var service: IBinder? = null
        var failed = false
        /**
         * service stays null unless success is reported, and failed stays false unless failure is
         * reported.
         */
        override fun onServiceInitSuccess(service: IBinder?) { this.service = service }
        override fun onServiceInitFailed() { failed = true }
    }

    /** A head-unit client: its nav-state callbacks and the NaviInfo stream it gets. */
    class Client : INavStateListener.Stub() {
        val states = mutableListOf<Int>()
        val infos = mutableListOf<NaviInfo>()
        val receiver = object : INavInfoReceiver.Stub() {
            override fun onNaviInfoReceived(info: NaviInfo) { infos += info }
        }
        override fun onNavStateChanged(state: Int) { states += state }
    }

    fun navigation(manager: IServiceManager): INavigationService {
        val result = InitResult()
        manager.getNavigtionService(result)
        // This works only if the service invokes the callback before getNavigtionService returns.
        return INavigationService.Stub.asInterface(result.service)
    }

    fun maps(manager: IServiceManager): IMapService {
        val result = InitResult()
        manager.getMapService(result)
        return IMapService.Stub.asInterface(result.service)
    }
}
