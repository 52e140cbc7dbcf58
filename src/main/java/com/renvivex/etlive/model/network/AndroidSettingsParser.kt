/*
 * Streams a settings JSON object and writes each recognised value straight into shared singleton
 * objects instead of returning a result. parse wraps the source in a Moshi JsonReader and hands it
 * to parseSettings, which sends the nested mediaHeartbeat and qos objects to their own parsers and
 * assigns scalar keys directly. Each Options table is matched by index, so its order must stay in
 * step with the when branches that read it. Keys absent from the input leave earlier singleton
 * values untouched, and unknown keys are skipped.
 */
package com.renvivex.etlive.model.network

import com.renvivex.etlive.model.RefreshSettings
import com.renvivex.etlive.model.StreamKeys
import com.renvivex.etlive.model.tracking.AdobeHeartbeatConfig
import com.renvivex.etlive.model.tracking.MuxConfig
import com.squareup.moshi.JsonReader
import okio.BufferedSource
import timber.log.Timber

class AndroidSettingsParser {

    companion object {
        /**
         * Indices 0 to 8 map to the when branches in parseSettings; for example "daiKey" is index
         * 2 and lands in StreamKeys.daiKey.
         */
        private val SETTINGS_NAMES = JsonReader.Options.of(
            "mediaHeartbeat",
            "qos",
            "daiKey",
            "dvrRefreshInterval",
            "vodRefreshInterval",
            "contentTimeForAds",
            "mpxDvrID",
            "mpxLiveID",
            "playerPreviewImage"
        )

        private val HEARTBEAT_NAMES = JsonReader.Options.of(
            "server",
            "publisher",
            "channel",
            "ssl",
            "ovp",
            "sdkVersion"
        )

        private val MUX_NAMES = JsonReader.Options.of(
            "name",
            "category",
            "enabled",
            "params"
        )

        private val MUX_PARAMS_NAMES = JsonReader.Options.of(
            "name",
            "value"
        )

        /**
         * use closes the reader when parsing ends, including when a malformed value throws, so a
         * partly parsed document may already have updated some singletons.
         */
        fun parse(source: BufferedSource) {
            Timber.tag("settingsString").d("settings string: $source")
            return JsonReader.of(source).use { reader ->
                parseSettings(reader)
            }
        }

        /**
         * Expects the reader at the start of the top-level object; nextString, nextLong and
         * nextBoolean throw if a known key holds the wrong JSON type.
         */
        private fun parseSettings(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(SETTINGS_NAMES)) {
                    0 -> parseMediaHeartbeat(reader)
                    1 -> parseMux(reader)
                    2 -> StreamKeys.daiKey = reader.nextString()
                    // For input {"dvrRefreshInterval":30} this stores 30L; a fractional number
                    // such as 30.5 makes nextLong throw.
                    3 -> RefreshSettings.dvrRefreshInterval = reader.nextLong()
                    4 -> RefreshSettings.vodRefreshInterval = reader.nextLong()
                    5 -> RefreshSettings.contentTimeForAds = reader.nextLong()
                    6 -> StreamKeys.mpxDvrID = reader.nextString()
                    7 -> StreamKeys.mpxLiveID = reader.nextString()
                    // playerPreviewImage is recognised, but its value, whatever its shape, is
                    // discarded.
                    8 -> reader.skipValue()
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
        }

        /**
         * Reads the object under mediaHeartbeat; publisher is matched but skipped, and ssl must be
         * a JSON boolean.
         */
        private fun parseMediaHeartbeat(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(HEARTBEAT_NAMES)) {
                    0 -> AdobeHeartbeatConfig.server = reader.nextString()
                    1 -> reader.skipValue()
                    2 -> AdobeHeartbeatConfig.channel = reader.nextString()
                    3 -> AdobeHeartbeatConfig.SSL = reader.nextBoolean()
                    4 -> AdobeHeartbeatConfig.ovp = reader.nextString()
                    5 -> AdobeHeartbeatConfig.SDKVersion = reader.nextString()
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
        }

        /**
         * Only the params array is kept; every other recognised field is consumed and dropped.
         */
        private fun parseMux(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(MUX_NAMES)) {
                    0 -> reader.skipValue() // name
                    1 -> reader.skipValue() // category
                    2 -> reader.skipValue() // enabled
                    3 -> parseMuxParams(reader)
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
        }

        /**
         * Walks an array of name/value objects and stores only the value whose name is
         * propertyKey, relying on name coming before value in each object; for example
         * {"name":"propertyKey","value":"abc"} sets MuxConfig.propertyKey to "abc".
         */
        private fun parseMuxParams(reader: JsonReader) {
            reader.beginArray()
            while (reader.hasNext()) {
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.selectName(MUX_PARAMS_NAMES)) {
                        0 -> {
                            val paramName = reader.nextString()
                            when (paramName) {
                                "propertyKey" -> if (reader.nextName() == "value") MuxConfig.propertyKey = reader.nextString()
                                else -> {
                                    // For any other param name, the following value key and its
                                    // value are skipped.
                                    reader.skipName()
                                    reader.skipValue()
                                }
                            }
                        }
                        else -> {
                            reader.skipName()
                            reader.skipValue()
                        }
                    }
                }
                reader.endObject()
            }
            reader.endArray()
        }
    }
}
