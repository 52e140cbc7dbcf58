/*
 * Turns a playlists JSON stream into trays of video segments, reading it token by token with a
 * Moshi JsonReader rather than through adapters. parse opens the reader and hands it to
 * parsePlaylist, which walks the top-level object, passes "settings" to SettingsParser and
 * "playlists" to parseCategories. parseCategories builds one tray per category object and calls
 * parseSegmentArray for its "items". parseSegmentArray builds segments field by field, reformats
 * durations and sets each segment's view mode from the isDVR flag that is passed down the whole
 * chain. Unknown keys are skipped at every level, so extra fields in the feed are ignored.
 */
package com.renvivex.etlive.model.network.home

import com.renvivex.etlive.model.ETLiveSegment
import com.renvivex.etlive.model.ETLiveTray
import com.renvivex.etlive.model.VideoViewMode
import com.squareup.moshi.JsonReader
import okio.BufferedSource
import timber.log.Timber

class TraysParser {
    companion object {
        /**
         * The position of each name is the index that selectName returns, and parseSegmentArray's
         * when branches 0 to 18 rely on that order, so new names must be appended and given a
         * matching branch.
         */
        private val SEGMENT_NAMES = JsonReader.Options.of(
            "StoryHead",
            "StoryId",
            "AssetURL",
            "ThumbnailURL",
            "Duration",
            "StartTime",
            "EndTime",
            "AirDateAmount",
            "AirDateType",
            "UpNext",
            "StorySlug",
            "StoryPath",
            "AdTags",
            "ForceAd",
            "ForceNoAd",
            "Kicker",
            "ReferenceId",
            "contentBrand",
            "Category"
        )
        private val TOP_LEVEL_FIELDS = JsonReader.Options.of("settings", "playlists")
        private val TRAY_ITEMS = JsonReader.Options.of("category", "items")

        /**
         * isDVR is passed unchanged to every tray and segment; use closes the reader whether
         * parsing ends normally or throws.
         */
        fun parse(source: BufferedSource, isDVR: Boolean): List<ETLiveTray>? {
            return JsonReader.of(source).use {
                return parsePlaylist(it, isDVR)
            }
        }

        /**
         * Returns null when the object has no "playlists" key; if the key appears more than once,
         * only the last array is kept.
         */
        private fun parsePlaylist(reader: JsonReader, isDVR: Boolean): List<ETLiveTray>? {
            var trayList: List<ETLiveTray>? = null
            reader.beginObject()
            while (reader.hasNext()) {
                // selectName returns -1 for a name not in the options and leaves that name unread,
                // so the else branch has to skip both the name and its value.
                when (reader.selectName(TOP_LEVEL_FIELDS)) {
                    0 -> SettingsParser.parseSettings(reader)
                    1 -> trayList = parseCategories(reader, isDVR)
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            return trayList
        }

        /**
         * Expects the "playlists" array of category objects; a category without an "items" array
         * is logged and left out, so the result can be shorter than the array or empty, but never
         * null.
         */
        private fun parseCategories(reader: JsonReader, isDVR: Boolean): List<ETLiveTray> {
            val categories = ArrayList<ETLiveTray>()
            reader.beginArray()
            while (reader.hasNext()) {
                var category: ETLiveTray? = null
                // Stays empty when the object has no "category" key, and the tray is then built
                // with an empty name.
                var categoryName = ""
                var trayItems: List<ETLiveSegment>? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.selectName(TRAY_ITEMS)) {
                        0 -> categoryName = reader.nextString()
                        1 -> trayItems = parseSegmentArray(reader, isDVR)
                        else -> {
                            reader.skipName()
                            reader.skipValue()
                        }
                    }
                }
                reader.endObject()
                // trayItems is null only when "items" was absent; an empty "items" array still
                // yields a tray with no segments.
                if (trayItems == null) {
                    Timber.tag("TestingNetwork")
                        .e("Error parsing tray items for category: %s", categoryName)
                } else {
                    Timber.tag("TestingNetwork")
                        .d("Adding category to ETLiveTray -> Category: %s", categoryName)
                    category = ETLiveTray(categoryName, isDVR, trayItems)
                }
                if (category != null) {
                    categories.add(category)
                }
            }
            reader.endArray()
            return categories
        }

        /**
         * Each array element becomes at most one segment; elements without a usable id or asset
         * URL are logged and dropped.
         */
        private fun parseSegmentArray(reader: JsonReader, isDVR: Boolean): List<ETLiveSegment> {
            // Used to pick the LIVE mode for the first element of a DVR tray.
            var isFirstItemInCategory = true
            val segmentItems = ArrayList<ETLiveSegment>()
            reader.beginArray()
            while (reader.hasNext()) {
                var segmentItem: ETLiveSegment? = null
                // Defaults used when a key is missing; an explicit JSON null turns the field into
                // null instead of the default.
                var airDateAmount: String? = ""
                var airDateType: String? = ""
                var duration: String? = ""
                var startTime: Int? = -1
                var endTime: Int? = -1
                var assetUrl: String? = ""
                var thumbnailUrl: String? = ""
                var storyPath: String? = ""
                var storySlug: String? = ""
                var category: String? = null
                var storyId: Long? = -1L
                var kicker: String? = null
                var storyHeadline: String? = ""
                var contentBrand: String? = null
                var referenceId: String? = ""
                var upNext: String? = ""
                var forceAd: Boolean? = false
                var forceNoAd: Boolean? = false
                var adTags = listOf<String>()

                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.selectName(SEGMENT_NAMES)) {
                        // The peek check lets a JSON null be consumed with nextNull, which yields
                        // null for the nullable field; calling nextString on a null token would
                        // throw.
                        0 -> storyHeadline = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        1 -> storyId = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextLong()
                        } else reader.nextNull()
                        2 -> assetUrl = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        3 -> thumbnailUrl = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        4 -> duration = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        5 -> startTime = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextInt()
                        } else reader.nextNull()
                        6 -> endTime = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextInt()
                        } else reader.nextNull()
                        7 -> airDateAmount = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        8 -> airDateType = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        9 -> upNext = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        10 -> storySlug = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        11 -> storyPath = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        // AdTags is read as a JSON array with no null check on the array itself;
                        // null entries inside it are dropped, so ["a", null, "b"] gives [a, b].
                        12 -> {
                            val list = arrayListOf<String>()
                            reader.beginArray()
                            while (reader.hasNext()) {
                                val tag: String? = if (reader.peek() != JsonReader.Token.NULL) {
                                    reader.nextString()
                                } else {
                                    reader.nextNull()
                                }
                                tag?.let { list.add(it) }
                            }
                            reader.endArray()
                            adTags = list
                        }
                        13 -> forceAd = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextBoolean()
                        } else reader.nextNull()
                        14 -> forceNoAd = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextBoolean()
                        } else reader.nextNull()
                        15 -> kicker = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        16 -> referenceId = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        17 -> contentBrand = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()
                        18 -> category = if (reader.peek() != JsonReader.Token.NULL) {
                            reader.nextString()
                        } else reader.nextNull()

                        else -> {
                            reader.skipName()
                            reader.skipValue()
                        }
                    }
                }
                reader.endObject()

                // Drop leading zero hours: "00:" when the raw value starts with "00", otherwise a single "0:"
                var formattedDuration = duration
                // "00:12:34" matches the first pattern and becomes "12:34"; "0:12:34" misses it,
                // so the second pattern makes it "12:34"; "01:23:45" becomes "1:23:45"; "12:34" is
                // left as is.
                if (duration != null) {
                    val regex = "^00:?".toRegex()
                    formattedDuration = regex.replace(duration, "")
                    if (!duration.startsWith("00")) {
                        val regexCaveat = "^0:?".toRegex()
                        formattedDuration = regexCaveat.replace(duration, "")
                    }
                }

                // In a DVR tray the first segment is the live one
                if (storyId != -1L && storyId != null && !assetUrl.isNullOrEmpty()) {
                    // Ids are passed on as strings.
                    segmentItem = ETLiveSegment(
                        storyHeadline,
                        storyId.toString(),
                        assetUrl,
                        thumbnailUrl,
                        formattedDuration,
                        startTime,
                        endTime,
                        airDateAmount,
                        airDateType,
                        upNext,
                        storySlug,
                        storyPath,
                        kicker,
                        adTags,
                        forceAd,
                        forceNoAd,
                        referenceId,
                        contentBrand,
                        category,
                        if (isFirstItemInCategory && isDVR) {
                            // Only the first array element of a DVR tray gets LIVE, later ones get
                            // DVR, and every segment of a non-DVR tray gets VOD.
                            VideoViewMode.LIVE
                        } else if (isDVR) {
                            VideoViewMode.DVR
                        } else VideoViewMode.VOD
                    )
                } else {
                    // Reached when the id is missing, null or -1, or the asset URL is null or
                    // empty; this segment is built only so the log shows its fields and is then
                    // discarded, and a null id appears as "null".
                    val item = ETLiveSegment(
                        storyHeadline,
                        storyId.toString(),
                        assetUrl,
                        thumbnailUrl,
                        formattedDuration,
                        startTime,
                        endTime,
                        airDateAmount,
                        airDateType,
                        upNext,
                        storySlug,
                        storyPath,
                        kicker,
                        adTags,
                        forceAd,
                        forceNoAd,
                        referenceId,
                        contentBrand,
                        category,
                        if (isFirstItemInCategory && isDVR) {
                            VideoViewMode.LIVE
                        } else if (isDVR) {
                            VideoViewMode.DVR
                        } else VideoViewMode.VOD
                    )
                    Timber.tag("ParsingError")
                        .e("Skipped JSON segment due to parsing error \n %s", item.toString())
                }
                if (segmentItem != null) {
                    segmentItems.add(segmentItem)
                }
                // Cleared after every element, dropped ones included, so if the first element is
                // dropped no segment in that DVR tray is marked LIVE.
                isFirstItemInCategory = false
            }
            reader.endArray()
            return segmentItems
        }
    }
}
