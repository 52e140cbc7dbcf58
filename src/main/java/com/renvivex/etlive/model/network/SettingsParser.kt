/*
 * Reads the three refresh-timing values from a JSON object into RefreshSettings, the same keys
 * AndroidSettingsParser handles among others. The caller supplies a reader already positioned at
 * the object's start and keeps ownership of it; the whole object, unknown keys included, is
 * consumed.
 */
package com.renvivex.etlive.model.network

import com.renvivex.etlive.model.RefreshSettings
import com.squareup.moshi.JsonReader

class SettingsParser {

    companion object {
        private val SETTINGS_NAMES = JsonReader.Options.of(
            "dvrRefreshInterval",
            "vodRefreshInterval",
            "contentTimeForAds"
        )

        /**
         * Unlike AndroidSettingsParser.parse, this never closes the reader, so it can parse an
         * object nested inside a larger document.
         */
        fun parseSettings(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(SETTINGS_NAMES)) {
                    0 -> RefreshSettings.dvrRefreshInterval = reader.nextLong()
                    1 -> RefreshSettings.vodRefreshInterval = reader.nextLong()
                    2 -> RefreshSettings.contentTimeForAds = reader.nextLong()
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
        }
    }
}
