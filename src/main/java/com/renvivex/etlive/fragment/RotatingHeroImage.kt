/*
 * Maps the RotatingHeroImage fragment, five string fields on type queueItem, to and from an Apollo
 * GraphQL response. The companion's invoke reads the fields from a ResponseReader in
 * RESPONSE_FIELDS order, Mapper wraps invoke for Apollo, and marshaller writes them back using the
 * same indexes. Adding a field therefore means editing the array, FRAGMENT_DEFINITION, invoke and
 * marshaller together.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

/**
 * The default __typename applies only when an instance is built directly, because invoke passes
 * the value read from the response.
 */
data class RotatingHeroImage (
  val __typename: String = "queueItem",
  val title: String?,
  val thumbnail_url: String?,
  val category: String?,
  val id: String?
) : GraphqlFragment {
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeString(RESPONSE_FIELDS[0], __typename)
    writer.writeString(RESPONSE_FIELDS[1], title)
    writer.writeString(RESPONSE_FIELDS[2], thumbnail_url)
    writer.writeString(RESPONSE_FIELDS[3], category)
    writer.writeString(RESPONSE_FIELDS[4], id)
  }

  companion object {
    private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
      ResponseField.forString("__typename", "__typename", null, false, null),
      ResponseField.forString("title", "title", null, true, null),
      ResponseField.forString("thumbnail_url", "thumbnail_url", null, true, null),
      ResponseField.forString("category", "category", null, true, null),
      ResponseField.forString("id", "id", null, true, null)
    )

    val FRAGMENT_DEFINITION: String = "fragment RotatingHeroImage on queueItem {\n" +
        "  __typename\n" +
        "  title\n" +
        "  thumbnail_url\n" +
        "  category\n" +
        "  id\n" +
        "}"

    operator fun invoke(reader: ResponseReader): RotatingHeroImage {
      // If __typename is missing, the !! throws NullPointerException, while title, thumbnail_url,
      // category and id may come back null.
      return RotatingHeroImage(
        __typename = reader.readString(RESPONSE_FIELDS[0])!!,
        title = reader.readString(RESPONSE_FIELDS[1]),
        thumbnail_url = reader.readString(RESPONSE_FIELDS[2]),
        category = reader.readString(RESPONSE_FIELDS[3]),
        id = reader.readString(RESPONSE_FIELDS[4])
      )
    }

    fun Mapper(): ResponseFieldMapper<RotatingHeroImage> = ResponseFieldMapper { invoke(it) }
  }
}
