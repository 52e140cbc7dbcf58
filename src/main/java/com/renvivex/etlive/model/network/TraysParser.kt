/*
 * Streams a playlist JSON document into a list of ETLiveTray objects without building an
 * intermediate tree. parse opens a Moshi JsonReader over the source and passes it down three
 * nested readers: parsePlaylist walks the top-level object, parseCategories turns each entry of
 * the playlists array into a tray, and parseSegmentArray turns each item into an ETLiveSegment.
 * Each level reads only the tokens of its own value, so the shared reader is left ready for the
 * caller's next name. Trays and segments that lack required data are logged and dropped instead of
 * failing the whole parse.
 */
package com.renvivex.etlive.model.network

import com.renvivex.etlive.model.ETLiveSegment
import com.renvivex.etlive.model.ETLiveTray
import com.squareup.moshi.JsonReader
import okio.BufferedSource
import timber.log.Timber

class TraysParser {

    companion object {

        /**
         * The when in parseSegmentArray matches these names by index, so reordering or inserting a
         * name here shifts every branch there.
         */
        private val SEGMENT_NAMES: JsonReader.Options =
            JsonReader.Options.of(
                "StoryHead", "StoryId", "AssetURL", "ThumbnailURL", "Duration", "StartTime",
                "EndTime", "AirDateAmount", "AirDateType", "UpNext", "StorySlug", "StoryPath",
                "Kicker"
            )

        /**
         * Matched by index in parsePlaylist: 0 is settings and 1 is playlists.
         */
        private val TOP_LEVEL_FIELDS: JsonReader.Options =
            JsonReader.Options.of("settings", "playlists")
        private val TRAY_ITEMS: JsonReader.Options = JsonReader.Options.of("category", "items")

        /**
         * Returns null when the document has no playlists key, and an empty list when the array is
         * present but yields no valid trays. Malformed JSON or a value of the wrong type makes
         * Moshi throw out of this call. The use block closes the reader whether parsing returns or
         * throws.
         */
        fun parse(source: BufferedSource, isDVR: Boolean): List<ETLiveTray>? {
            JsonReader.of(source).use { reader -> return parsePlaylist(reader, isDVR) }
        }

        private fun parsePlaylist(reader: JsonReader, isDVR: Boolean): List<ETLiveTray>? {
            var parsedCategories: List<ETLiveTray>? = null

            reader.beginObject()

            while (reader.hasNext()) {
                // selectName returns -1 for an unlisted name without consuming it, which is why
                // the else branch must skip both the name and its value.
                when (reader.selectName(TOP_LEVEL_FIELDS)) {
                    // The reader is passed over while it sits at the settings value, and the loop
                    // needs parseSettings to read that whole value before the next name is read.
                    0 -> SettingsParser.parseSettings(reader)
                    // If "playlists" appears twice, only the last array is kept.
                    1 -> parsedCategories = parseCategories(reader, isDVR)
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }

            reader.endObject()
            return parsedCategories
        }

        private fun parseCategories(reader: JsonReader, isDVR: Boolean): List<ETLiveTray> {
            val categories = mutableListOf<ETLiveTray>()
            reader.beginArray()

            while (reader.hasNext()) {
                // A tray is built only when an items key was present. A category object with no
                // items is logged and skipped, while an empty items array still yields a tray with
                // no segments.
                var category: ETLiveTray? = null
                var segments: List<ETLiveSegment>? = null
                var categoryName = ""

                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.selectName(TRAY_ITEMS)) {
                        0 -> categoryName = reader.nextString()
                        1 -> segments = parseSegmentArray(reader)
                        else -> {
                            reader.skipName()
                            reader.skipValue()
                        }
                    }
                }
                reader.endObject()

                if (segments == null) {
                    Timber.tag("TestingNetwork").e("Error parsing tray items for category: %s", categoryName)
                } else {
                    Timber.tag("TestingNetwork")
                        .d("Adding category to ETLiveTray -> Category: %s", categoryName)
                    category = ETLiveTray(categoryName, isDVR, segments)
                }

                if (category != null) {
                    categories.add(category)
                }
            }
            reader.endArray()
            return categories
        }

        private fun parseSegmentArray(reader: JsonReader): List<ETLiveSegment> {
            val segments = mutableListOf<ETLiveSegment>()
            reader.beginArray()
            while (reader.hasNext()) {
                var storyHead = ""
                var storyId: Long = -1
                var assetURL = ""
                var thumbnailURL = ""
                var duration = ""
                // -1 marks a missing storyId or time. storyId is checked below, but start and end
                // times of -1 pass into the segment unchanged.
                var startTime = -1
                var endTime = -1
                var airDateAmount = ""
                var airDateType = ""
                var upNext = ""
                var storySlug = ""
                var storyPath = ""
                var kicker: String? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.selectName(SEGMENT_NAMES)) {
                        0 -> storyHead = reader.nextString()
                        1 -> storyId = reader.nextLong()
                        2 -> assetURL = reader.nextString()
                        3 -> thumbnailURL = reader.nextString()
                        4 -> duration = reader.nextString()
                        5 -> startTime = reader.nextInt()
                        6 -> endTime = reader.nextInt()
                        7 -> airDateAmount = reader.nextString()
                        8 -> airDateType = reader.nextString()
                        9 -> upNext = reader.nextString()
                        10 -> storySlug = reader.nextString()
                        11 -> storyPath = reader.nextString()
                        12 -> {
                            // readJsonValue accepts any JSON type, so an object or array sponsor
                            // is stored in its Kotlin toString form, and a JSON null leaves kicker
                            // null.
                            val jsonValue = reader.readJsonValue()

                            jsonValue?.let {
                                kicker = jsonValue.toString()
                                Timber.tag("TestingNetwork").d("jsonValue for sponsor: %s", kicker)
                            }
                        }
                        else -> {
                            reader.skipName()
                            reader.skipValue()
                        }
                    }
                }
                reader.endObject()

                // Strip leading zero hours from the duration
                duration = duration.replace("^00:?".toRegex(), "")

                // A second pass removes one more leading zero unless two zeros remain. For
                // example, "00:05:30" becomes "05:30" and then "5:30", "01:02:03" becomes
                // "1:02:03", and "00:00:45" becomes "00:45" and stays that way.
                if (!duration.startsWith("00")) {
                    duration = duration.replace("^0:?".toRegex(), "")
                }

                // A segment needs both a storyId and a non-empty assetURL. If either is missing,
                // its fields are logged through a throwaway ETLiveSegment and the item is dropped
                // from the array.
                val segment = if (storyId != (-1).toLong() && assetURL != "") {
                    ETLiveSegment(
                        storyHead,
                        storyId,
                        assetURL,
                        thumbnailURL,
                        duration,
                        startTime,
                        endTime,
                        airDateAmount,
                        airDateType,
                        upNext,
                        storySlug,
                        storyPath,
                        kicker
                    )
                } else {
                    Timber.tag("ParsingError")
                        .e(
                            "Skipped JSON segment due to parsing error \n %s",
                            ETLiveSegment(
                                storyHead,
                                storyId,
                                assetURL,
                                thumbnailURL,
                                duration,
                                startTime,
                                endTime,
                                airDateAmount,
                                airDateType,
                                upNext,
                                storySlug,
                                storyPath,
                                kicker
                            ).toString()
                        )
                    null
                }

                segment?.let {
                    segments.add(it)
                }
            }

            reader.endArray()
            return segments
        }
    }
}
