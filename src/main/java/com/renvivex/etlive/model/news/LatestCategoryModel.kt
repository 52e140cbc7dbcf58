/*
 * Bundles several hero images, a header and article summaries, all held privately.
 */
package com.renvivex.etlive.model.news

data class LatestCategoryModel(
    private val newsHeroImages: List<NewsHeroModel>,
    private val header: String,
    private val articles: List<NewsMenuArticleModel>,
)
