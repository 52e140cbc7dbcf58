/*
 * Holds a hero story's category, headline, image and author as plain strings.
 */
package com.renvivex.etlive.model.news

data class NewsHeroModel(val category: String, val storyHead: String, val heroImage: String, val author: String)
