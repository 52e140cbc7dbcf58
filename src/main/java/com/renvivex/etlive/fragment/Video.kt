/*
 * Maps the Video fragment's stream_url, title and hero_url strings, plus __typename, to and from
 * an Apollo GraphQL response. Invoke reads each field from a ResponseReader, Mapper wraps invoke
 * for Apollo, and marshaller writes the fields back, with all three relying on the index order of
 * RESPONSE_FIELDS.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class Video (
  val __typename: String = "video",
  val stream_url: String?,
  val title: String?,
  val hero_url: String?
) : GraphqlFragment {
  /**
   * Index k here must name the same field as RESPONSE_FIELDS[k]; a mismatch writes a value under
   * another field's key.
   */
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeString(RESPONSE_FIELDS[0], __typename)
    writer.writeString(RESPONSE_FIELDS[1], stream_url)
    writer.writeString(RESPONSE_FIELDS[2], title)
    writer.writeString(RESPONSE_FIELDS[3], hero_url)
  }

  companion object {
    private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
      ResponseField.forString("__typename", "__typename", null, false, null),
      ResponseField.forString("stream_url", "stream_url", null, true, null),
      ResponseField.forString("title", "title", null, true, null),
      ResponseField.forString("hero_url", "hero_url", null, true, null)
    )

    val FRAGMENT_DEFINITION: String = "fragment Video on video {\n" +
        "  __typename\n" +
        "  stream_url\n" +
        "  title\n" +
        "  hero_url\n" +
        "}"

    operator fun invoke(reader: ResponseReader): Video {
      // Only __typename is forced non-null with !!, which throws NullPointerException if it is
      // missing; the other three fields may be null.
      return Video(
        __typename = reader.readString(RESPONSE_FIELDS[0])!!,
        stream_url = reader.readString(RESPONSE_FIELDS[1]),
        title = reader.readString(RESPONSE_FIELDS[2]),
        hero_url = reader.readString(RESPONSE_FIELDS[3])
      )
    }

    fun Mapper(): ResponseFieldMapper<Video> = ResponseFieldMapper { invoke(it) }
  }
}
