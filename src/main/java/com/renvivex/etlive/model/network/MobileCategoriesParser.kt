/*
 * Parses a JSON object whose mobile_categories array lists label and url pairs into MobileCategory
 * values. parseMobileCategories opens and closes the reader, parseTopLevel finds the array, and
 * parseMobileCatList builds the list entry by entry, dropping incomplete entries.
 */
package com.renvivex.etlive.model.network

import com.renvivex.etlive.model.MobileCategory
import com.squareup.moshi.JsonReader
import okio.BufferedSource
import timber.log.Timber

class MobileCategoriesParser {

    companion object {
        private val CATEGORY_FIELDS = JsonReader.Options.of(
            "label",
            "url"
        )

        private val MOBILE_CATEGORIES = JsonReader.Options.of(
            "mobile_categories"
        )

        /**
         * Returns null when the top-level object has no mobile_categories key, and an empty list
         * when the array is empty or every entry is rejected.
         */
        fun parseMobileCategories(source: BufferedSource): List<MobileCategory>? {
            return JsonReader.of(source).use { reader ->
                parseTopLevel(reader)
            }
        }

        private fun parseTopLevel(reader: JsonReader): List<MobileCategory>? {
            var mobileCatList: List<MobileCategory>? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(MOBILE_CATEGORIES)) {
                    // If the key appears twice, the later array replaces the earlier one.
                    0 -> mobileCatList = parseMobileCatList(reader)
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()

            return mobileCatList
        }

        private fun parseMobileCatList(reader: JsonReader): List<MobileCategory> {
            val mobileCatList = mutableListOf<MobileCategory>()
            reader.beginArray()
            while (reader.hasNext()) {
                // Reset for each entry so a field missing from one object never inherits the
                // previous object's value.
                var label = ""
                var url = ""
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.selectName(CATEGORY_FIELDS)) {
                        0 -> label = reader.nextString()
                        1 -> url = reader.nextString()
                        else -> {
                            reader.skipName()
                            reader.skipValue()
                        }
                    }
                }
                reader.endObject()

                // Entries with an empty or missing label or url are logged and dropped; otherwise
                // the label's first character is upper-cased, so "news" becomes "News" and "a"
                // becomes "A".
                val mobileCategory: MobileCategory? = if (label != "" && url != "") {
                    MobileCategory(
                        "${label.substring(0, 1).toUpperCase()}${label.substring(1)}",
                        url
                    )
                } else {
                    Timber.e("Mobile Category not added: \n label -> %s \n url -> %s", label, url)
                    null
                }
                if (mobileCategory != null) mobileCatList.add(mobileCategory)
            }
            reader.endArray()

            return mobileCatList
        }
    }
}
