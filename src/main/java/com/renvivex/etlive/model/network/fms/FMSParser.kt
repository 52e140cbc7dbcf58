/*
 * Streams a JSON response into the FMSConfig singleton instead of returning an object. parse wraps
 * the source in a Moshi JsonReader, and parseFMS walks the top-level object, handing fms_params to
 * parseParamsFMS. Names are matched by index against the Options tables, so each table's order
 * must match its when branches.
 */
package com.renvivex.etlive.model.network.fms

import com.squareup.moshi.JsonReader
import java.io.IOException
import okio.BufferedSource
import timber.log.Timber

class FMSParser {
    companion object {
        private val FMS_NAMES = JsonReader.Options.of(
            "fms_id_ttl",
            "fms_params"
        )

        private val FMS_PARAMS_NAMES = JsonReader.Options.of(
            "_fw_vcid2",
            "fms_vcid2type",
            "fms_ramp_id",
            "fms_hh_ramp_id",
            "fms_emailhash",
            "fms_subscriberid",
            "fms_ifa",
            "fms_userid"
        )

        fun parse(source: BufferedSource) {
            Timber.tag("fms").d("fms string: $source")

            // use closes the reader, and with it the source, even when parsing throws.
            JsonReader.of(source).use {
                parseFMS(it)
            }
        }

        private fun parseFMS(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                // selectName returns -1 for a name missing from FMS_NAMES, which leads to else.
                // There skipName and skipValue drop the name and its whole value, however deeply
                // nested.
                when (reader.selectName(FMS_NAMES)) {
                    // A JSON null here makes nextString throw, ending the parse with earlier
                    // fields already written to FMSConfig.
                    0 -> FMSConfig.fms_id_ttl = reader.nextString()
                    1 -> parseParamsFMS(reader)
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
        }

        @Throws(IOException::class)
        private fun parseParamsFMS(reader: JsonReader) {
            reader.beginObject()
            while (reader.hasNext()) {
                // Example: the key fms_ifa is index 6 in FMS_PARAMS_NAMES, so its string lands in
                // fms_params.fms_ifa.
                when (reader.selectName(FMS_PARAMS_NAMES)) {
                    0 -> FMSConfig.fms_params._fw_vcid2 = reader.nextString()
                    1 -> FMSConfig.fms_params.fms_vcid2type = reader.nextString()
                    2 -> FMSConfig.fms_params.fms_ramp_id = reader.nextString()
                    3 -> FMSConfig.fms_params.fms_hh_ramp_id = reader.nextString()
                    4 -> FMSConfig.fms_params.fms_emailhash = reader.nextString()
                    5 -> FMSConfig.fms_params.fms_subscriberid = reader.nextString()
                    6 -> FMSConfig.fms_params.fms_ifa = reader.nextString()
                    7 -> FMSConfig.fms_params.fms_userid = reader.nextString()
                    8 -> reader.skipValue()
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
