/*
 * Broadcast receiver that recomputes network connectivity on each broadcast and publishes it
 * through companion state. onReceive stores the result in isConnected, readable from anywhere,
 * then notifies the one listener if one is set. A null active network counts as disconnected.
 */
package com.renvivex.etlive.model.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        context.let {
            isConnected =
                (it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
                    activeNetworkInfo.run {
                        (this != null && this.isConnected)
                    }
                }
            connectivityReceiverListener?.onNetworkConnectionChanged(isConnected)
        }
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        /**
         * Starts true, so code reading it before the first broadcast assumes a connection.
         */
        var isConnected = true
        /**
         * Single slot: assigning a new listener replaces the previous one.
         */
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}
