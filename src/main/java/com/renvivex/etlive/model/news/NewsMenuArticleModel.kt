/*
 * Holds one article summary, made up of its headline, publish date and image.
 */
package com.renvivex.etlive.model.news

data class NewsMenuArticleModel(val storyHead: String, val publishDate: String, val image: String)
