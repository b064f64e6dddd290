/*
 * Keeps a short license lease by polling a provider every five seconds on one background thread.
 * Each poll requires exactly one signer with the expected SHA-256 digest. It then turns the reply
 * into a deadline through LicenseLeasePolicy, and allowed() checks that deadline against elapsed
 * realtime.
 */
package com.fenvovel.app.service

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RoadLicenseClient(private val context: Context) {
    @Volatile private var closed = false
    @Volatile private var deadline = 0L
    private val worker = Executors.newSingleThreadScheduledExecutor()

    fun allowed(): Boolean = LicenseLeasePolicy.allows(SystemClock.elapsedRealtime(), deadline)

    /**
     * Runs the first poll at once, then five seconds after each poll finishes.
     */
    fun start() {
        worker.scheduleWithFixedDelay({
            if (closed) return@scheduleWithFixedDelay
            try {
                // Dating the lease from before the checks means a 3000 ms reply at time 1000 ends
                // it at 4000.
                val checkedAt = SystemClock.elapsedRealtime()
                val signers = context.packageManager
                    .getPackageInfo("com.example.instrumentawdprobe", PackageManager.GET_SIGNATURES)
                    .signatures
                // A failed check zeroes the deadline, so allowed() turns false at once.
                if (signers == null || signers.size != 1) { deadline = 0; return@scheduleWithFixedDelay }
                val signature = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())
                    .joinToString("") { "%02x".format(it) }
                if (signature != "ccd738875f61fc7a2b2279eeea6d5a3e151ceb24b2149b732aa2f4adaecda92a") {
                    deadline = 0
                    return@scheduleWithFixedDelay
                }
                val response = context.contentResolver.call(
                    Uri.parse("content://com.example.instrumentawdprobe.license"), "status", null, null)
                // Skip the update once the client has been closed.
                if (response != null && !closed) deadline = LicenseLeasePolicy.deadline(
                    checkedAt, response.getLong("validForMs", 0L),
                    response.getBoolean("allowed", false))
            } catch (_: Exception) { }
        }, 0, 5L, TimeUnit.SECONDS)
    }

    /**
     * Zeroing the deadline ends any lease at once, and closed makes later polls skip their update.
     */
    fun close() { closed = true; deadline = 0; worker.shutdownNow() }
}
