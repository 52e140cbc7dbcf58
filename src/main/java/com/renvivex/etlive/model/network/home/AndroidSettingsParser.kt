/*
 * Streams a settings JSON object through Moshi's JsonReader and writes the recognised values
 * straight into the global StreamKeys, RefreshSettings and MuxConfig objects, returning nothing.
 * parse owns the reader and hands it to parseSettings, which walks the top-level keys. The nested
 * "qos" object goes to parseMux, whose "params" array goes to parseMuxParams to look for the
 * "propertyKey" entry. Unknown keys are skipped at every level, so extra server fields are
 * tolerated.
 */
package com.renvivex.etlive.model.network.home

import com.renvivex.etlive.model.RefreshSettings
import com.renvivex.etlive.model.StreamKeys
import com.renvivex.etlive.model.tracking.objects.MuxConfig
import com.squareup.moshi.JsonReader
import okio.BufferedSource
import timber.log.Timber

class AndroidSettingsParser {
    companion object {
        /**
         * selectName returns the index of the matched string in this list, so the order here must
         * match the when branches in parseSettings; inserting a name in the middle shifts every
         * later branch.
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
            "playerPreviewImage",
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

        fun parse(source: BufferedSource) {
            Timber.tag("settingsString").d("settings string: $source")
            // use closes the reader, and with it the source, even when parsing throws.
            JsonReader.of(source).use { reader ->
                parseSettings(reader)
            }
        }

        private fun parseSettings(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(SETTINGS_NAMES)) {
                    0 -> reader.skipValue() // mediaHeartbeat
                    1 -> parseMux(reader)
                    2 -> StreamKeys.daiKey = reader.nextString()
                    // A value nextLong cannot convert throws JsonDataException and stops the
                    // parse, but fields assigned before it keep their new values.
                    3 -> RefreshSettings.dvrRefreshInterval = reader.nextLong()
                    4 -> RefreshSettings.vodRefreshInterval = reader.nextLong()
                    5 -> RefreshSettings.contentTimeForAds = reader.nextLong()
                    6 -> StreamKeys.mpxDvrID = reader.nextString()
                    7 -> StreamKeys.mpxLiveID = reader.nextString()
                    8 -> reader.skipValue() // playerPreviewImage
                    else -> {
                        // An unmatched name returns -1 without being consumed, so the name and
                        // then its value must both be skipped.
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
        }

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

        private fun parseMuxParams(reader: JsonReader) {
            reader.beginArray()
            while (reader.hasNext()) {
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.selectName(MUX_PARAMS_NAMES)) {
                        0 -> {
                            // Each params entry is read as a name/value pair in that order: for
                            // {"name":"propertyKey","value":"abc"} the name matches, the next key
                            // is "value", and MuxConfig.propertyKey becomes "abc".
                            if (reader.nextString() == "propertyKey") {
                                if (reader.nextName() == "value") {
                                    MuxConfig.propertyKey = reader.nextString()
                                }
                            } else {
                                // For any other entry name, the following key and its value are
                                // consumed here.
                                reader.skipName()
                                reader.skipValue()
                            }
                        }
                        1 -> reader.skipValue() // value before its name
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
