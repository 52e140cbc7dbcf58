/*
 * Converts an articleItem fragment between a GraphQL response and a Kotlin value. invoke, which
 * Mapper wraps, reads five string fields from a ResponseReader into an ArticleDrawer, and
 * marshaller writes them back out. Both directions pick fields by index from the shared
 * RESPONSE_FIELDS array, so each index ties a property to its field.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class ArticleDrawer(
  val __typename: String = "articleItem",
  val subhead: String?,
  val category: String?,
  val title: String?,
  val thumbnail_url: String?
) : GraphqlFragment {
  /**
   * Each property is written under the same RESPONSE_FIELDS index that invoke reads it from. A
   * null subhead, category, title or thumbnail_url is written as null, which those four optional
   * fields allow.
   */
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeString(RESPONSE_FIELDS[0], __typename)
    writer.writeString(RESPONSE_FIELDS[1], subhead)
    writer.writeString(RESPONSE_FIELDS[2], category)
    writer.writeString(RESPONSE_FIELDS[3], title)
    writer.writeString(RESPONSE_FIELDS[4], thumbnail_url)
  }

  companion object {
    /**
     * Index 0 is the required __typename and 1 to 4 are the optional fields. Reordering the
     * entries means changing both marshaller and invoke.
     */
    private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
      ResponseField.forString("__typename", "__typename", null, false, null),
      ResponseField.forString("subhead", "subhead", null, true, null),
      ResponseField.forString("category", "category", null, true, null),
      ResponseField.forString("title", "title", null, true, null),
      ResponseField.forString("thumbnail_url", "thumbnail_url", null, true, null)
    )

    /**
     * Query text for the fragment, selecting the same five fields that RESPONSE_FIELDS declares.
     */
    val FRAGMENT_DEFINITION: String =
        "fragment ArticleDrawer on articleItem {\n  __typename\n  subhead\n  category\n  title\n  thumbnail_url\n}"

    operator fun invoke(reader: ResponseReader): ArticleDrawer {
      // __typename is declared non-optional, so !! throws NullPointerException if the response
      // lacks it. The constructor default is never used here.
      val __typename = reader.readString(RESPONSE_FIELDS[0])!!
      val subhead = reader.readString(RESPONSE_FIELDS[1])
      val category = reader.readString(RESPONSE_FIELDS[2])
      val title = reader.readString(RESPONSE_FIELDS[3])
      val thumbnail_url = reader.readString(RESPONSE_FIELDS[4])
      return ArticleDrawer(
          __typename = __typename,
          subhead = subhead,
          category = category,
          title = title,
          thumbnail_url = thumbnail_url
      )
    }

    /**
     * Wraps invoke so the fragment can be passed where a ResponseFieldMapper is expected.
     */
    fun Mapper(): ResponseFieldMapper<ArticleDrawer> = ResponseFieldMapper { responseReader ->
      ArticleDrawer(responseReader)
    }
  }
}
