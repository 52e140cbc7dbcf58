/*
 * Maps the HtmlContent fragment on the html type, whose only payload is a nullable content string.
 * Values move between a ResponseReader and a ResponseFieldMarshaller in the order set by
 * RESPONSE_FIELDS.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class HtmlContent (
  val __typename: String = "html",
  val content: String?
) : GraphqlFragment {
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
    val `$fields` = RESPONSE_FIELDS
    it.writeString(`$fields`[0], __typename)
    it.writeString(`$fields`[1], content)
  }

  companion object {
    private val RESPONSE_FIELDS = arrayOf(ResponseField.forString("__typename", "__typename", null,
        false, null), ResponseField.forString("content", "content", null, true, null))

    val FRAGMENT_DEFINITION: String = """
        |fragment HtmlContent on html {
        |  __typename
        |  content
        |}
        """.trimMargin()

    /**
     * Reads index 0 as required and index 1 as nullable. A response with no __typename fails at !!
     * rather than falling back to the default of html.
     */
    operator fun invoke(reader: ResponseReader): HtmlContent = HtmlContent(
      __typename = reader.readString(RESPONSE_FIELDS[0])!!,
      content = reader.readString(RESPONSE_FIELDS[1])
    )

    fun Mapper(): ResponseFieldMapper<HtmlContent> = ResponseFieldMapper { invoke(it) }
  }
}
