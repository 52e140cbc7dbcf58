/*
 * Maps the Text fragment's __typename and nullable content string to and from an Apollo GraphQL
 * response: invoke reads them from a ResponseReader, Mapper wraps invoke, and marshaller writes
 * them back, all by index into RESPONSE_FIELDS.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class Text (
  val __typename: String = "text",
  val content: String?
) : GraphqlFragment {
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeString(RESPONSE_FIELDS[0], __typename)
    writer.writeString(RESPONSE_FIELDS[1], content)
  }

  companion object {
    private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
      ResponseField.forString("__typename", "__typename", null, false, null),
      ResponseField.forString("content", "content", null, true, null)
    )

    /**
     * The query text lists the same fields as RESPONSE_FIELDS, __typename and then content.
     */
    val FRAGMENT_DEFINITION: String = "fragment Text on text {\n" +
        "  __typename\n" +
        "  content\n" +
        "}"

    operator fun invoke(reader: ResponseReader): Text {
      // A null __typename from the reader makes the !! throw NullPointerException.
      return Text(
        __typename = reader.readString(RESPONSE_FIELDS[0])!!,
        content = reader.readString(RESPONSE_FIELDS[1])
      )
    }

    fun Mapper(): ResponseFieldMapper<Text> = ResponseFieldMapper { invoke(it) }
  }
}
