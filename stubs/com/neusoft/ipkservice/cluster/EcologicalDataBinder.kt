// Stand-in for the instrument cluster's IPK service (a device): the Binder that IpkTbtClient binds
// as com.neusoft.ipkservice/.cluster.EcologicalDataService. It enforces the interface token, decodes
// transactions 3 (state, mapMode) and 6 (TBT payload) as IpkTbtClient writes them, logs and keeps
// each one, and replies with no exception. Nothing is displayed.
package com.neusoft.ipkservice.cluster

import android.os.Binder
import android.os.Parcel
import android.os.SystemClock
import android.util.Log

open class EcologicalDataBinder : Binder() {
    /** A decoded transaction and the uptime at which it arrived. */
    data class Received(val atMs: Long, val text: String)

    val received = mutableListOf<Received>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val text = when (code) {
            TRANSACTION_UPDATE_NAVI_INFO -> {
                data.enforceInterface(DESCRIPTOR)
                data.readInt() // non-null marker
                "state=${data.readInt()} mapMode=${data.readInt()}"
            }
            TRANSACTION_UPDATE_TBT_NAVI_INFO -> {
                data.enforceInterface(DESCRIPTOR)
                data.readInt() // non-null marker
                val road = data.readString()
                val distance = data.readInt()
                val icon = data.readInt()
                val count = data.readInt()
                val crosses = if (count < 0) "null" else List(count) {
                    data.readInt() // non-null marker
                    "${data.readInt()}:${data.readLong()}:${data.readInt()}"
                }.toString()
                "tbt road='$road' distance=$distance icon=$icon crosses=$crosses"
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        received += Received(SystemClock.uptimeMillis(), text)
        Log.i(TAG, "transaction $code $text")
        reply?.writeNoException()
        return true
    }

    companion object {
        const val TAG = "IpkServiceStub"
        const val DESCRIPTOR = "com.neusoft.ConnectServiceApi.IPKService.IIPKService"
        private const val TRANSACTION_UPDATE_NAVI_INFO = 3
        private const val TRANSACTION_UPDATE_TBT_NAVI_INFO = 6
    }
}
