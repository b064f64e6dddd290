/*
 * Relays a received broadcast to TnNaviService. Output settings are persisted first. String
 * extras, plus any flag, turn, distance, interval and coordinate extras that are present, are then
 * copied onto a service intent. The service start is attempted, and any failure is only logged.
 * Because the settings are saved before the start, the warning log treats them as still active
 * when the start is rejected.
 */
package com.fenvovel.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.fenvovel.app.service.TnNaviService

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("FakeFenvoVel", "BootReceiver: ${intent.action} — starting TnNaviService")
        // Runs before the start attempt, so the settings are stored even if startService throws
        // below.
        TnNaviService.persistOutputSettings(context, intent)

        // Forward the received extras to the navigation service
        val svc = Intent(context, TnNaviService::class.java).apply {
            // String extras are copied without a presence check, so absent ones arrive at the
            // service as null.
            putExtra("mode",     intent.getStringExtra("mode"))
            putExtra("street",   intent.getStringExtra("street"))
            putExtra("lanes",    intent.getStringExtra("lanes"))
            putExtra("crosses",  intent.getStringExtra("crosses"))
            putExtra("source",   intent.getStringExtra("source"))
            // Flags are forwarded only when present, so the service can tell an absent flag from
            // one set false. The default passed applies only if the stored value is not a Boolean.
            if (intent.hasExtra("hudEnabled")) {
                putExtra("hudEnabled", intent.getBooleanExtra("hudEnabled", true))
            }
            if (intent.hasExtra("panelTbtEnabled")) {
                putExtra("panelTbtEnabled", intent.getBooleanExtra("panelTbtEnabled", true))
            }
            if (intent.hasExtra("panelTbtSuppressed")) {
                putExtra("panelTbtSuppressed", intent.getBooleanExtra("panelTbtSuppressed", false))
            }
            if (intent.hasExtra("panelTbtStateManagedExternally")) {
                putExtra("panelTbtStateManagedExternally", intent.getBooleanExtra("panelTbtStateManagedExternally", false))
            }
            // Numeric extras follow the same rule: they are sent only if present, and the literal
            // defaults apply only when the stored type differs.
            if (intent.hasExtra("turn"))         putExtra("turn",         intent.getIntExtra("turn", 18))
            if (intent.hasExtra("panelTurn"))    putExtra("panelTurn",    intent.getIntExtra("panelTurn", 3))
            if (intent.hasExtra("distance"))     putExtra("distance",     intent.getIntExtra("distance", 350))
            if (intent.hasExtra("destDistance")) putExtra("destDistance", intent.getIntExtra("destDistance", 5200))
            if (intent.hasExtra("intervalMs"))   putExtra("intervalMs",   intent.getLongExtra("intervalMs", 3000L))
            // Coordinates are re-sent as strings whatever type they arrived as, so a Double 52.5
            // becomes "52.5"; missing keys are skipped.
            for (coordinateKey in listOf("startLat", "startLon", "destLat", "destLon")) {
                intent.extras?.get(coordinateKey)?.let { putExtra(coordinateKey, it.toString()) }
            }
        }
        try {
            context.startService(svc)
        } catch (e: IllegalStateException) {
            Log.w("FakeFenvoVel", "Background service start rejected; persisted output settings remain active", e)
        } catch (e: SecurityException) {
            Log.e("FakeFenvoVel", "Unable to start TnNaviService", e)
        }
    }
}
