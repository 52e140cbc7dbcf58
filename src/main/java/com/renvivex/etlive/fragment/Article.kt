/*
 * Converts a GraphQL fragment that selects __typename, title and id on the article type into an
 * Article and back. invoke reads fields from a ResponseReader by their index in RESPONSE_FIELDS,
 * and marshaller writes them back by the same indices.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class Article(
    val __typename: String = "article", 
    val title: String?, 
    val id: String?
) : GraphqlFragment {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], this@Article.__typename)
        writer.writeString(RESPONSE_FIELDS[1], this@Article.title)
        writer.writeString(RESPONSE_FIELDS[2], this@Article.id)
    }

    companion object {
        /**
         * Only __typename is declared non-nullable (false flag), while title and id accept null.
         */
        private val RESPONSE_FIELDS = arrayOf(ResponseField.forString("__typename",
                "__typename", null, false, null), ResponseField.forString("title", "title",
                null, true, null), ResponseField.forString("id", "id", null, true, null))

        val FRAGMENT_DEFINITION: String = "fragment Article on article {\n"+"  __typename\n"+"  title\n"+"  id\n"+"}"

        operator fun invoke(reader: ResponseReader): Article = with(reader) {
            // The !! throws NullPointerException when the response carries no __typename.
            val typename_ = readString(RESPONSE_FIELDS[0])!!
            val title = readString(RESPONSE_FIELDS[1])
            val id = readString(RESPONSE_FIELDS[2])
            Article(__typename = typename_, title = title, id = id)
        }

        /**
         * Wraps invoke so callers can pass this parser where a ResponseFieldMapper is expected.
         */
        fun Mapper(): ResponseFieldMapper<Article> = ResponseFieldMapper { invoke(it)
        }
    }
}
