/*
 * Maps the image fragment's three string fields to and from an Apollo GraphQL response: the
 * companion's invoke reads them from a ResponseReader, Mapper wraps invoke for Apollo, and
 * marshaller writes them back. All three index one shared RESPONSE_FIELDS array, so its order
 * decides which value pairs with which field.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class Image (
  val __typename: String = "image",
  val src: String?,
  val alt: String?
) : GraphqlFragment {
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeString(RESPONSE_FIELDS[0], __typename)
    writer.writeString(RESPONSE_FIELDS[1], src)
    writer.writeString(RESPONSE_FIELDS[2], alt)
  }

  companion object {
    /**
     * The fourth argument is the optional flag, and __typename alone is required, matching its
     * non-null property.
     */
    private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
      ResponseField.forString("__typename", "__typename", null, false, null),
      ResponseField.forString("src", "src", null, true, null),
      ResponseField.forString("alt", "alt", null, true, null)
    )

    val FRAGMENT_DEFINITION: String = "fragment Image on image {\n" +
        "  __typename\n" +
        "  src\n" +
        "  alt\n" +
        "}"

    operator fun invoke(reader: ResponseReader): Image {
      // An absent __typename makes the !! throw NullPointerException, while an absent src or alt
      // stays null.
      return Image(
        __typename = reader.readString(RESPONSE_FIELDS[0])!!,
        src = reader.readString(RESPONSE_FIELDS[1]),
        alt = reader.readString(RESPONSE_FIELDS[2])
      )
    }

    fun Mapper(): ResponseFieldMapper<Image> = ResponseFieldMapper { invoke(it) }
  }
}
