/*
 * Fetches news articles over GraphQL through an ApolloClient built from the given normalized
 * cache. Each call queues a query and reports back asynchronously, either through the caller's
 * success and failure lambdas or by resuming a suspended coroutine. The two detail fetchers send
 * the same query but handle a missing article differently.
 */
package com.renvivex.etlive.model.network.news

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.cache.normalized.NormalizedCacheFactory
import com.apollographql.apollo.exception.ApolloException
import com.apollographql.apollo.api.Response
import com.renvivex.etlive.ArticleDetailsQuery
import com.renvivex.etlive.ArticlesQuery
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

class ArticlesRepository(cache: NormalizedCacheFactory<*>) {
    /**
     * Built once from the constructor's cache factory and reused by all three fetchers.
     */
    val graphql: ApolloClient = GraphQLClient.build(cache)
    val TAG = "ArticlesRepository"

    fun getArticles(
        onResponse: (ArticlesQuery.Data?) -> Unit,
        onFailure: (ApolloException) -> Unit,
    ) {
        graphql.query(ArticlesQuery()).enqueue(object : ApolloCall.Callback<ArticlesQuery.Data>() {
            override fun onFailure(e: ApolloException) {
                onFailure.invoke(e)

            }

            override fun onResponse(response: Response<ArticlesQuery.Data>) {
                Timber.tag("ShortGetTest").d("response has errors: ${response.hasErrors()}")

                // Errors are only logged, and the data, which may be null, is still passed on
                // below, so the caller must handle a null result.
                if (response.hasErrors()) {
                    // The !! assumes that hasErrors() is true only when errors is non-null.
                    for (error in response.errors!!) {
                        Timber.tag("ShortGetTest").d("error message: ${error.message}")
                        Timber.tag("ShortGetTest").d("error customAttributes: ${error.customAttributes}")
                        Timber.tag("ShortGetTest").d("error locations: ${error.locations}")
                    }
                }
                Timber.tag("ShortGetTest").d("onResponse for getArticles: ${response.data}")
                onResponse.invoke(response.data)
            }
        })
    }

    fun getArticleDetail(
        id: String,
        onResponse: (ArticleDetailsQuery.ArticleItem) -> Unit,
        onFailure: (ApolloException) -> Unit,
    ) {
        // id.toInt() runs before the query is queued, so a non-numeric id throws
        // NumberFormatException straight to the caller rather than reaching onFailure. For
        // example, "42" sends 42, while "abc" throws.
        graphql.query(ArticleDetailsQuery(id.toInt()))
            .enqueue(object : ApolloCall.Callback<ArticleDetailsQuery.Data>() {
                override fun onFailure(e: ApolloException) {
                    onFailure.invoke(e)
                }

                override fun onResponse(response: Response<ArticleDetailsQuery.Data>) {
                    val articleItem = response.data?.articleItem
                    // Errors do not block delivery: a response that has errors and also an
                    // articleItem still goes to onResponse.
                    if (response.hasErrors())
                        Timber.tag("ArticleDetails").e("response Errors: ${response.errors}")
                    if (articleItem != null)
                        onResponse.invoke(articleItem)
                    else {
                        Timber.tag("ArticleDetails")
                            .e("Article details response returned a null articleItem")
                        // A response with no article is turned into a failure, so onResponse never
                        // receives null.
                        onFailure.invoke(ApolloException("No Article Found with id: $id"))
                    }
                }
            })
    }

    /**
     * Unlike the callback version, a missing article resumes with null instead of failing, and
     * response errors are neither logged nor raised.
     */
    suspend fun getArticleDetail(
        id: String,
    ) = suspendCoroutine<ArticleDetailsQuery.ArticleItem?> { continuation ->
        graphql.query(ArticleDetailsQuery(id.toInt()))
            .enqueue(object : ApolloCall.Callback<ArticleDetailsQuery.Data>() {
                override fun onFailure(e: ApolloException) {
                    // The ApolloException is rethrown to the caller at the suspension point.
                    continuation.resumeWithException(e)
                }

                override fun onResponse(response: Response<ArticleDetailsQuery.Data>) {
                    continuation.resume(response.data?.articleItem)
                }
            })
    }
}
