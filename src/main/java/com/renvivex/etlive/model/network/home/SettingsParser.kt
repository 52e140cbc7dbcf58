/*
 * Reads only the three timing values from a settings object into RefreshSettings and skips every
 * other key.
 */
package com.renvivex.etlive.model.network.home

import com.renvivex.etlive.model.RefreshSettings
import com.squareup.moshi.JsonReader

class SettingsParser {


    companion object {

        /**
         * Indices returned by selectName follow this order, so it must match the when branches.
         */
        private val SETTINGS_NAMES = JsonReader.Options.of(
            "dvrRefreshInterval",
            "vodRefreshInterval",
            "contentTimeForAds"
        )

        /**
         * The caller owns the reader, which must sit at the start of an object; this consumes
         * through its closing brace.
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
