/*
 * Recomputes network reachability from ConnectivityManager on each broadcast, stores it in a
 * process-wide flag and forwards it to at most one static listener.
 */
package com.renvivex.etlive.model.network.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetwork = cm!!.activeNetworkInfo
        isConnected = activeNetwork != null && activeNetwork.isConnected
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener!!.onNetworkConnectionChanged(isConnected)
        }
    }

    companion object {
        /**
         * Only one listener is held; assigning a new one replaces the old, and the static
         * reference keeps it alive until it is cleared.
         */
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
        /**
         * Reads true until the first broadcast arrives.
         */
        var isConnected = true
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }
}
