/*
 * Parses a response object's "mobile_categories" array into MobileCategory items. It returns null
 * when that key is absent and otherwise a list, possibly empty. Entries lacking a non-empty label
 * or url are logged and dropped, and kept labels get an upper-case first character.
 */
package com.renvivex.etlive.model.network.home

import com.renvivex.etlive.model.MobileCategory
import com.squareup.moshi.JsonReader
import okio.BufferedSource
import timber.log.Timber
import java.util.Locale

class MobileCategoriesParser {
    companion object {
        private val CATEGORY_FIELDS = JsonReader.Options.of("label", "url")
        private val MOBILE_CATEGORIES = JsonReader.Options.of("mobile_categories")

        /**
         * The inferred return type is List<MobileCategory>?, and the reader is closed afterwards
         * even on failure.
         */
        fun parseMobileCategories(source: BufferedSource) =
            JsonReader.of(source).use { reader ->
                parseTopLevel(reader)
            }

        private fun parseTopLevel(reader: JsonReader): List<MobileCategory>? {
            var value: List<MobileCategory>? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(MOBILE_CATEGORIES)) {
                    // If the key appears twice, the later list replaces the earlier one.
                    0 -> value = parseMobileCatList(reader)
                    else -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            return value
        }

        private fun parseMobileCatList(reader: JsonReader): List<MobileCategory> {
            val categories: MutableList<MobileCategory> = mutableListOf()
            reader.beginArray()
            while (reader.hasNext()) {
                val category: MobileCategory?
                reader.beginObject()

                // Empty defaults mark a missing field, so such an entry fails the check below.
                var label = ""
                var url = ""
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

                category = if (label != "" && url != "") {
                    // Upper-cases only the first character using the default locale, e.g. "news"
                    // becomes "News"; the label is non-empty here, so substring(0, 1) cannot fail.
                    MobileCategory(label = label.substring(0, 1).uppercase(Locale.getDefault()) + label.substring(1), url = url)
                } else {
                    Timber.e("Mobile Category not added: \n label -> %s \n url -> %s", label, url)
                    null
                }
                category?.let {
                    categories.add(it)
                }
            }

            reader.endArray()
            return categories
        }

    }
}
