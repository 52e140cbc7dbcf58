/*
 * Bundles one header, a single hero image and article summaries, all private.
 */
package com.renvivex.etlive.model.news

data class NewsCategoryModel(
    private val header: String,
    private val newsHeroImage: NewsHeroModel,
    private val articles: List<NewsMenuArticleModel>,
)
