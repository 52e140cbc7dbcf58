/*
 * Receives Cast messages on one fixed custom namespace and only logs each message's text; nothing
 * in the class assigns the device ID, so it stays empty.
 */
package de.ixravan.mobile;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

class KMAChromecastChannel implements Cast.MessageReceivedCallback {

    private String deviceID = "";

    public KMAChromecastChannel() {
    }

    public String getDeviceID() {

        return deviceID;
    }

    /**
     * Called when a receiver sends a message to the sender
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace,
                                  String message) {

        Log.d("Chromecast Channel", "onMessageReceived: " + message);
    }

    public String getNamespace() {

        // The receiver app must use this same namespace string, or its messages never reach
        // onMessageReceived.
        return "urn:x-cast:com.de.spring.jschromecast";
    }
}
