/*
 * Holds a single shared MediaHeartbeatConfig whose defaults are assigned on first access to the
 * object. Each setter overwrites one field of that same instance. playerName has no setter.
 */
package com.renvivex.etlive.model.tracking

import com.adobe.primetime.va.simple.MediaHeartbeatConfig

object AdobeHeartbeatConfig {
    val config =  MediaHeartbeatConfig()
    init {
        config.trackingServer = "tracking.example"
        config.channel = "Entertainment Tonight Live"
        config.appVersion = "1.0.0"
        config.ovp = ""
        config.playerName = "UVP 3.1.384"
        config.ssl = false
    }

    fun setServer(server: String) {
        config.trackingServer = server
    }

    fun setChannel(channel: String) {
        config.channel = channel
    }

    fun setSDKVersion(version: String) {
        config.appVersion = version
    }

    fun setOvp(ovp: String) {
        config.ovp = ovp
    }

    fun setSSL(isSsl: Boolean) {
        config.ssl = isSsl
    }
}
