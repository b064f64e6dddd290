/*
 * Runs a script of Android-style commands against the app under Robolectric. Each line is trimmed,
 * split into words by tokenize and dispatched by execute to one of these: a broadcast, a service
 * start, a navigation client, a flow request, a map call or a pause. One TnNaviService is created
 * on first need and shared by every command, and it is destroyed once after the last line. The map
 * binding is fetched once in the same way and reused. After each command the looper is idled so
 * queued work runs before the next line, and a failing line is reported and skipped instead of
 * ending the run.
 */
package com.fenvovel.app.example

import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.IBinder
import android.view.Surface
import com.fenvovel.app.TestHost
import com.fenvovel.app.external.IMapReadyListener
import com.fenvovel.app.external.IMapService
import com.fenvovel.app.external.INavInfoReceiver
import com.fenvovel.app.external.INavStateListener
import com.fenvovel.app.external.INavigationService
import com.fenvovel.app.external.IServiceInitCallback
import com.fenvovel.app.external.model.navi.NaviInfo
import com.fenvovel.app.service.TnNaviService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start: Robolectric hosts the app with its real manifest, and this runner does Android's part
 * for the script named by -Dscript, one line at a time, printing the app's log and what its clients
 * get. See README.md for the lines it takes.
 */
@RunWith(RobolectricTestRunner::class)
class DriveScript {
    /**
     * Null until service() first needs it. A script with no command that needs the service never
     * creates one, and the final onDestroy is then skipped.
     */
    private var service: TnNaviService? = null
    /**
     * Pre-incremented for every onStartCommand, so start ids run 1, 2, 3 across both script starts
     * and starts the app itself asked for.
     */
    private var startId = 0
    /**
     * Set by the first map line that binds successfully; every later map line reuses it.
     */
    private var maps: IMapService? = null

    @Test fun run() {
        // Sends Robolectric's captured Log output to stdout, so the app's log lines interleave in
        // order with the script's own printed lines.
        ShadowLog.stream = System.out
        TestHost.connectIpk()
        // The script path comes from -Dscript. Without it, error() fails the run at once with the
        // usage hint.
        val script = File(System.getProperty("script") ?: error("name the script with -Dscript=FILE"))
        script.readLines().forEachIndexed { index, raw ->
            val line = raw.trim()
            // Blank lines and lines starting with # are comments and are not echoed.
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            println("> $line")
            try {
                execute(tokenize(line))
            } catch (e: Exception) {
                println("! line ${index + 1} skipped: ${e.message ?: e.javaClass.simpleName}")
            }
        }
        // Destroys the shared service only if some line created it.
        service?.onDestroy()
    }

    /**
     * Creates the single TnNaviService lazily and stores it, so every later command and every
     * delivered start reaches the same instance.
     */
    private fun service(): TnNaviService = service ?: TestHost.createService().also { service = it }

    /**
     * The first word picks the command and the remaining words are its arguments; args[0] on a
     * missing argument throws and the line is skipped.
     */
    private fun execute(words: List<String>) {
        val args = words.drop(1)
        when (words[0]) {
            "broadcast" -> {
                val intent = intent(args)
                TestHost.app.sendBroadcast(intent)
                TestHost.idle(0)
                // After the broadcast has been handled, any service start that the receiver asked
                // for is delivered to the shared service.
                deliverStartedServices()
            }
            "startservice" -> {
                // Starts the service directly with the parsed intent and flags 0, as the receiver
                // path does.
                service().onStartCommand(intent(args), 0, ++startId)
                TestHost.idle(0)
            }
            "client" -> client(args[0], args[1].toInt())
            "flow" -> {
                // Exactly two arguments are required; otherwise the usage text becomes the skip
                // message.
                require(args.size == 2) { "flow PROCESS PID" }
                // The caller identity is set before the request, so the flow service is asked for
                // under this process name and pid.
                TestHost.callAs(args[0], args[1].toInt())
                // The success callback adds nothing beyond the printed line; only the init outcome
                // is shown.
                TestHost.manager(service()).getFlowInteractionService(initCallback("flow ${args[0]}") {})
                TestHost.idle(0)
            }
            "map" -> map(args)
            "sleep" -> TestHost.idle(args.single().toLong())
            else -> throw IllegalArgumentException("unknown command '${words[0]}'")
        }
    }

    /** A start that the app asked for goes to the one TnNaviService, as Android would deliver it. */
    private fun deliverStartedServices() {
        // Drains queued starts one by one until nextStartedService returns null. A start queued
        // while one is being handled is picked up by the same loop.
        while (true) {
            val started = shadowOf(TestHost.app).nextStartedService ?: return
            service().onStartCommand(started, 0, ++startId)
            TestHost.idle(0)
        }
    }

    /**
     * Prints the initial nav state and registers listeners that print each state change and each
     * NaviInfo this client later receives.
     */
    private fun client(process: String, pid: Int) {
        TestHost.callAs(process, pid)
        val manager = TestHost.manager(service())
        var navigation: INavigationService? = null
        manager.getNavigtionService(initCallback("client $process") { navigation = INavigationService.Stub.asInterface(it) })
        // navigation is read right after the call returns, so only a callback that ran during the
        // call counts. If init failed, or succeeded with a null binder, nothing is registered.
        val nav = navigation ?: return
        println("client $process getNavState=${nav.navState}")
        nav.registerNavStateListener(object : INavStateListener.Stub() {
            override fun onNavStateChanged(state: Int) = println("client $process onNavStateChanged state=$state")
        })
        nav.registerNavInfoReceiver(object : INavInfoReceiver.Stub() {
            override fun onNaviInfoReceived(info: NaviInfo) {
                // nextManeuver and lanes may be null; each prints as null instead of failing.
                val maneuver = info.nextManeuver
                println(
                    "client $process NaviInfo street='${maneuver?.streetName}' type=${maneuver?.type} " +
                        "distance=${maneuver?.distance} lanes=${info.lanes?.contentToString()}"
                )
            }
        })
        TestHost.idle(0)
    }

    private fun map(args: List<String>) {
        // If the first map line's init gives no service, service!! throws and that line is
        // skipped. Because the also block never runs in that case, maps stays unset and the next
        // map line binds again.
        val maps = maps ?: run {
            var service: IMapService? = null
            TestHost.manager(service()).getMapService(initCallback("map") { service = IMapService.Stub.asInterface(it) })
            service!!
        }.also { maps = it }
        when (args[0]) {
            "create" -> {
                // For example, "map create 640 360" puts 640 under map_width and 360 under
                // map_height.
                val config = Bundle().apply { putInt("map_width", args[1].toInt()); putInt("map_height", args[2].toInt()) }
                // The surface wraps a new SurfaceTexture with texture name 1. The returned id is
                // the value zoomIn, zoomOut, recenter and destroy take as their argument.
                val id = maps.createMap(Surface(SurfaceTexture(1)), config, object : IMapReadyListener.Stub() {
                    override fun onMapReady() = println("map onMapReady")
                })
                println("map created id=$id")
            }
            "zoomIn" -> maps.zoomIn(args[1].toInt())
            "zoomOut" -> maps.zoomOut(args[1].toInt())
            "recenter" -> maps.recenter(args[1].toInt())
            "destroy" -> maps.destroyMap(args[1].toInt())
            else -> throw IllegalArgumentException("unknown map command '${args[0]}'")
        }
        // Idles once after any map subcommand so its queued work has run before the next line.
        TestHost.idle(0)
    }

    /**
     * Prints success or failure under the given label and passes the binder to onSuccess only on
     * success.
     */
    private fun initCallback(who: String, onSuccess: (IBinder?) -> Unit) = object : IServiceInitCallback.Stub() {
        override fun onServiceInitSuccess(service: IBinder?) {
            println("$who onServiceInitSuccess")
            onSuccess(service)
        }

        override fun onServiceInitFailed() = println("$who onServiceInitFailed")
    }

    /** `am`'s flags: -a ACTION, -n COMPONENT, --es/--ei/--el/--ez/--ed KEY VALUE. */
    private fun intent(args: List<String>): Intent {
        // Parses am-style flags. For ['-a','X','--ei','k','5'], i goes 0, 1, 2, 3, 4, 5: the
        // action is X, the int extra k is 5, and the loop ends at 5.
        val intent = Intent()
        var i = 0
        // next() advances before reading, so a flag or key at the end of the line fails, and the
        // message names the last word that was read.
        fun next(): String = args.getOrNull(++i) ?: throw IllegalArgumentException("'${args[i - 1]}' needs a value")
        while (i < args.size) {
            when (val flag = args[i]) {
                "-a" -> intent.action = next()
                "-n" -> intent.component = ComponentName.unflattenFromString(next())
                    ?: throw IllegalArgumentException("bad component")
                "--es", "--ei", "--el", "--ez", "--ed" -> {
                    val key = next()
                    val value = next()
                    // --ez uses toBooleanStrict, so only the exact words true and false are
                    // accepted; anything else throws and skips the line.
                    when (flag) {
                        "--es" -> intent.putExtra(key, value)
                        "--ei" -> intent.putExtra(key, value.toInt())
                        "--el" -> intent.putExtra(key, value.toLong())
                        "--ez" -> intent.putExtra(key, value.toBooleanStrict())
                        else -> intent.putExtra(key, value.toDouble())
                    }
                }
                else -> throw IllegalArgumentException("unknown flag '$flag'")
            }
            // Steps past the flag itself; next() has already stepped past its values.
            i++
        }
        return intent
    }

    /**
     * Splits on whitespace but keeps double- or single-quoted text as one word without its quotes.
     * For example, "--es road 'Main St'" gives [--es, road, Main St]. Group 0 is dropped and the
     * first non-null group is the word, so an empty quoted pair gives an empty word.
     */
    private fun tokenize(line: String): List<String> =
        Regex("\"([^\"]*)\"|'([^']*)'|(\\S+)").findAll(line)
            .map { match -> match.groups.drop(1).firstNotNullOf { it }.value }.toList()
}
