/*
 * Loads news content for the UI through an Apollo GraphQL client backed by a SQL normalized cache,
 * and publishes it through LiveData. fetchArticles fills both the article list and the rotating
 * hero queue from one response, while fetchArticleDetail fills the selected article. Callbacks run
 * asynchronously and publish with postValue, so they may run off the main thread. A separate
 * counter decides when a preroll must be shown.
 */
package com.renvivex.etlive.view.ui.news

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.cache.normalized.NormalizedCacheFactory
import com.apollographql.apollo.cache.normalized.sql.SqlNormalizedCacheFactory
import com.apollographql.apollo.exception.ApolloException
import com.renvivex.etlive.ArticleDetailsQuery
import com.renvivex.etlive.ArticleDetailsQuery.ArticleItem
import com.renvivex.etlive.ArticlesQuery
import com.renvivex.etlive.ArticlesQuery.ArticlesList
import com.renvivex.etlive.ArticlesQuery.Queue
import com.renvivex.etlive.model.network.news.ArticlesRepository
import timber.log.Timber

/**
 * Example: after a reset the count is 1, and four more views raise it to 5, which is above 4, so a
 * preroll is required again.
 */
private const val MAX_ARTICLES_VIEWED_BEFORE_PREROLL = 4

class NewsViewModel(application: Application) : AndroidViewModel(application) {
	// For debug logging
	private val TAG = "NewsViewModel"
	// Apollo cache
	private val cacheFactory: NormalizedCacheFactory<*> = SqlNormalizedCacheFactory(application,
			"news_articles_db")
	// Apollo entry point into the network repository
	private val articlesRepository: ArticlesRepository = ArticlesRepository(cacheFactory)

	// -- Article lists --
	// List of articles
	private val articlesListData = MutableLiveData<List<ArticlesList?>?>()
	// List of articles that rotate at the top of the view
	private val rotatingHeroListData = MutableLiveData<Queue?>()
	// The currently selected article
	internal val currentArticleSelected = MutableLiveData<ArticleItem?>()


	// Pre-roll management
	private var articleViewedSinceLastPrerollCount = MAX_ARTICLES_VIEWED_BEFORE_PREROLL + 1

	fun isPrerollRequired(): Boolean =
			articleViewedSinceLastPrerollCount > MAX_ARTICLES_VIEWED_BEFORE_PREROLL

	fun resetArticleViewedSinceLastPrerollCount() {
		articleViewedSinceLastPrerollCount = 1
	}

	fun addArticleToViewedSinceLastPrerollCount() {
		articleViewedSinceLastPrerollCount ++
	}

	// -- News Article List accessors --
	val rotatingHeroList: LiveData<Queue?>
		get() = rotatingHeroListData

	/**
	 * Read-only view of the mutable data, so observers cannot post values themselves.
	 */
	val articlesList: LiveData<List<ArticlesList?>?>
		get() = articlesListData

	/**
	 * Backed by the same field that fetchArticleDetail and resetCurrentSelectedArticle post to.
	 */
	val articleDetail: LiveData<ArticleItem?>
		get() =  currentArticleSelected

	fun resetCurrentSelectedArticle() {
		// Posting null clears the shown detail, the same signal used when a fetch fails.
		currentArticleSelected.postValue(null)
	}

	fun fetchArticles() {
		articlesRepository.graphql.query(ArticlesQuery())
				.enqueue(object : ApolloCall.Callback<ArticlesQuery.Data>() {
					override fun onResponse(response: com.apollographql.apollo.api.Response<ArticlesQuery.Data>) {
						Timber.tag("ShortGetTest").d("response has errors: ${response.hasErrors()}")
						// Errors are only logged, and processing continues because a GraphQL
						// response can carry partial data alongside errors.
						if (response.hasErrors() == true) {
							for (error in response.errors!!) {
								Timber.tag("ShortGetTest").d("error message: ${error.message}")
								Timber.tag("ShortGetTest")
										.d("error customAttributes: ${error.customAttributes}")
								Timber.tag("ShortGetTest").d("error locations: ${error.locations}")
							}
						}
						Timber.tag("ShortGetTest")
								.d("onResponse for getArticles: ${response.data}")
						val responseData = response.data
						Timber.tag(TAG).d("fetchArticles response: $responseData")
						// When there is no data nothing is posted, so observers keep their
						// previous lists.
						if (responseData != null) {
							validateAndUpdateArticlesList(responseData.articlesList)
							validateAndUpdateRotatingHeroList(responseData.queue)
						}
					}

					override fun onFailure(e: ApolloException) {
						Timber.tag(TAG).e("fetchArticles Failure: $e")
					}
				})
	}

	private fun validateAndUpdateArticlesList(articleList: List<ArticlesList?>?) {
		// TODO: Perform any validation here
		articleList?.let {
			// A null list is skipped rather than posted, so the last good list stays visible.
			articlesListData.postValue(articleList)
		}
	}

	private fun validateAndUpdateRotatingHeroList(heroQueue: Queue?) {
		// TODO: Perform any validation here
		heroQueue?.let {
			rotatingHeroListData.postValue(heroQueue)
		}
	}

	fun fetchArticleDetail(id: String) {
		// toInt throws NumberFormatException for a non-numeric id before any request is enqueued.
		articlesRepository.graphql.query(ArticleDetailsQuery(id.toInt()))
				.enqueue(object : ApolloCall.Callback<ArticleDetailsQuery.Data>() {
					override fun onResponse(response: com.apollographql.apollo.api.Response<ArticleDetailsQuery.Data>) {
						val detailItem = response.data?.articleItem
						if (response.hasErrors()){
							Timber.tag("ArticleDetails").e("response Errors: ${response.errors}")
						}
						if (detailItem != null) {
							currentArticleSelected.postValue(detailItem)
						}
						else {
							Timber.tag("ArticleDetails").e("Article details response returned a null articleItem")
							// This exception is only passed to the logger and is never thrown.
							val exception = ApolloException("No Article Found with id: $id")
							Timber.tag("FetchArticleError").e(exception, "Fetching article with id $id failed")
							// Null is posted so observers can tell that no article was found.
							currentArticleSelected.postValue(null)
						}
					}

					override fun onFailure(e: ApolloException) {
						Timber.tag("FetchArticleError").e(e, "Fetching article with id $id failed")
						// A network failure posts null, just as a missing article does.
						currentArticleSelected.postValue(null)
					}
				})
	}
}
