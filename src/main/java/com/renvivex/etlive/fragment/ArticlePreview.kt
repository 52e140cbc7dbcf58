/*
 * Models the ArticlePreview fragment on articleListItem as eight strings that move both ways
 * between an Apollo response and this data class. The companion invoke reads each value from a
 * ResponseReader by its position in RESPONSE_FIELDS, and marshaller writes the same positions
 * back. The array, the fragment text and both methods must therefore keep one field order.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class ArticlePreview (
  val __typename: String = "articleListItem",
  val title: String?,
  val published_date: String?,
  val author: String?,
  val thumbnail_url: String?,
  val hero_url: String?,
  val slug: String?,
  val id: String?
) : GraphqlFragment {
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
    // Index i here must match index i in invoke; swapping two entries would write, for example,
    // title under the author key.
    val `$fields` = RESPONSE_FIELDS
    it.writeString(`$fields`[0], __typename)
    it.writeString(`$fields`[1], title)
    it.writeString(`$fields`[2], published_date)
    it.writeString(`$fields`[3], author)
    it.writeString(`$fields`[4], thumbnail_url)
    it.writeString(`$fields`[5], hero_url)
    it.writeString(`$fields`[6], slug)
    it.writeString(`$fields`[7], id)
  }

  companion object {
    /**
     * Only __typename passes false as the optional flag; the other seven pass true, so a null
     * value from the server is accepted for each of them.
     */
    private val RESPONSE_FIELDS = arrayOf(ResponseField.forString("__typename", "__typename", null,
        false, null), ResponseField.forString("title", "title", null, true, null),
        ResponseField.forString("published_date", "published_date", null, true, null),
        ResponseField.forString("author", "author", null, true, null),
        ResponseField.forString("thumbnail_url", "thumbnail_url", null, true, null),
        ResponseField.forString("hero_url", "hero_url", null, true, null),
        ResponseField.forString("slug", "slug", null, true, null), ResponseField.forString("id",
        "id", null, true, null))

    val FRAGMENT_DEFINITION: String = """
        |fragment ArticlePreview on articleListItem {
        |  __typename
        |  title
        |  published_date
        |  author
        |  thumbnail_url
        |  hero_url
        |  slug
        |  id
        |}
        """.trimMargin()

    operator fun invoke(reader: ResponseReader): ArticlePreview = ArticlePreview(
      __typename = reader.readString(RESPONSE_FIELDS[0])!!,
      title = reader.readString(RESPONSE_FIELDS[1]),
      published_date = reader.readString(RESPONSE_FIELDS[2]),
      author = reader.readString(RESPONSE_FIELDS[3]),
      thumbnail_url = reader.readString(RESPONSE_FIELDS[4]),
      hero_url = reader.readString(RESPONSE_FIELDS[5]),
      slug = reader.readString(RESPONSE_FIELDS[6]),
      id = reader.readString(RESPONSE_FIELDS[7])
    )

    fun Mapper(): ResponseFieldMapper<ArticlePreview> = ResponseFieldMapper { invoke(it) }
  }
}
