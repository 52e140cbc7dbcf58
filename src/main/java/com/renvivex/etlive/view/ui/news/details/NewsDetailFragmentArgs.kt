/*
 * Carries the navigation argument for the news detail screen: a single required article id,
 * written to and read from a Bundle under the key "articleId", so toBundle and fromBundle
 * round-trip.
 */
package com.renvivex.etlive.view.ui.news.details

import android.os.Bundle
import androidx.navigation.NavArgs

data class NewsDetailFragmentArgs(
    val articleId: String,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("articleId", this.articleId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): NewsDetailFragmentArgs {
            bundle.classLoader = NewsDetailFragmentArgs::class.java.classLoader
            val __articleId : String?
            if (bundle.containsKey("articleId")) {
                __articleId = bundle.getString("articleId")
                if (__articleId == null) {
                    throw IllegalArgumentException("Argument \"articleId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"articleId\" is missing and does not have an android:defaultValue")
            }
            return NewsDetailFragmentArgs(__articleId)
        }
    }
}
