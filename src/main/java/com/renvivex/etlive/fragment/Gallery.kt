/*
 * Holds the Gallery fragment on the gallery type as three strings. The companion invoke reads them
 * from a ResponseReader, and marshaller writes them back, both using the same RESPONSE_FIELDS
 * indices.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class Gallery (
  val __typename: String = "gallery",
  val title: String?,
  val url: String?
) : GraphqlFragment {
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
    val `$fields` = RESPONSE_FIELDS
    it.writeString(`$fields`[0], __typename)
    it.writeString(`$fields`[1], title)
    it.writeString(`$fields`[2], url)
  }

  companion object {
    /**
     * __typename is marked non-optional while title and url are optional, which matches the
     * nullability of the constructor parameters.
     */
    private val RESPONSE_FIELDS = arrayOf(ResponseField.forString("__typename", "__typename", null,
        false, null), ResponseField.forString("title", "title", null, true, null),
        ResponseField.forString("url", "url", null, true, null))

    val FRAGMENT_DEFINITION: String = """
        |fragment Gallery on gallery {
        |  __typename
        |  title
        |  url
        |}
        """.trimMargin()

    operator fun invoke(reader: ResponseReader): Gallery = Gallery(
      __typename = reader.readString(RESPONSE_FIELDS[0])!!,
      title = reader.readString(RESPONSE_FIELDS[1]),
      url = reader.readString(RESPONSE_FIELDS[2])
    )

    fun Mapper(): ResponseFieldMapper<Gallery> = ResponseFieldMapper { invoke(it) }
  }
}
