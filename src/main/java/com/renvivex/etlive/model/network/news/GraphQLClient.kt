package com.renvivex.etlive.model.network.news

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.cache.normalized.NormalizedCacheFactory

/**
 * Builds the Apollo client for the news GraphQL endpoint. The system property
 * "etlive.graphql.url" replaces the endpoint (tests and the local start command).
 */
object GraphQLClient {

    /**
     * Each call builds a new client and reads the property again. getProperty with a default never
     * returns null, so the !! cannot throw.
     */
    fun build(cache: NormalizedCacheFactory<*>): ApolloClient {
        return ApolloClient.builder()
            .serverUrl(System.getProperty("etlive.graphql.url", GRAPHQL_URL)!!)
            .normalizedCache(cache)
            .build()
    }

    // URL
    private const val GRAPHQL_URL = "https://api.media-app.example/graphql"
}
