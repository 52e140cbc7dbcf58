/*
 * Converts between an articleItem fragment and an ArticleHeader value, including one nested
 * heroImage object. invoke reads six strings, then reads the media_hero_image object by delegating
 * to Media_hero_image's own invoke. marshaller mirrors this: it writes the strings, then hands the
 * nested object's marshaller to writeObject. The outer and nested types each keep a private
 * RESPONSE_FIELDS array, and each type's read and write code indexes only its own array.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class ArticleHeader(
  val __typename: String = "articleItem",
  val subhead: String?,
  val title: String?,
  val category: String?,
  val author: String?,
  val published_date: String?,
  val media_hero_image: Media_hero_image?
) : GraphqlFragment {
  /**
   * Fields are written in the same index order that invoke reads them.
   */
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeString(RESPONSE_FIELDS[0], __typename)
    writer.writeString(RESPONSE_FIELDS[1], subhead)
    writer.writeString(RESPONSE_FIELDS[2], title)
    writer.writeString(RESPONSE_FIELDS[3], category)
    writer.writeString(RESPONSE_FIELDS[4], author)
    writer.writeString(RESPONSE_FIELDS[5], published_date)
    // A null hero image passes a null marshaller, so the field is written as null. The object
    // field is declared optional in RESPONSE_FIELDS.
    writer.writeObject(RESPONSE_FIELDS[6], media_hero_image?.marshaller())
  }

  /**
   * Nested selection under media_hero_image. Its __typename is required, while url may be null.
   */
  data class Media_hero_image(
    val __typename: String = "heroImage",
    val url: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeString(RESPONSE_FIELDS[1], url)
    }

    companion object {
      /**
       * This array is separate from the outer one, so index 1 here is url, not subhead.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("url", "url", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): Media_hero_image {
        // Throws NullPointerException if the nested object arrives without __typename.
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        val url = reader.readString(RESPONSE_FIELDS[1])
        return Media_hero_image(
            __typename = __typename,
            url = url
        )
      }

      /**
       * Wraps the nested invoke as a ResponseFieldMapper for Media_hero_image.
       */
      fun Mapper(): ResponseFieldMapper<Media_hero_image> = ResponseFieldMapper { responseReader ->
        ArticleHeader.Media_hero_image(responseReader)
      }
    }
  }

  companion object {
    /**
     * Index 6 is the only object field. It is declared with forObject, so invoke reads it with
     * readObject instead of readString.
     */
    private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
      ResponseField.forString("__typename", "__typename", null, false, null),
      ResponseField.forString("subhead", "subhead", null, true, null),
      ResponseField.forString("title", "title", null, true, null),
      ResponseField.forString("category", "category", null, true, null),
      ResponseField.forString("author", "author", null, true, null),
      ResponseField.forString("published_date", "published_date", null, true, null),
      ResponseField.forObject("media_hero_image", "media_hero_image", null, true, null)
    )

    /**
     * Selects the same seven fields as RESPONSE_FIELDS. The nested block selects the two fields of
     * Media_hero_image.
     */
    val FRAGMENT_DEFINITION: String =
        "fragment ArticleHeader on articleItem {\n  __typename\n  subhead\n  title\n  category\n  author\n  published_date\n  media_hero_image {\n    __typename\n    url\n  }\n}"

    operator fun invoke(reader: ResponseReader): ArticleHeader {
      // The required __typename is unwrapped with !!, which throws NullPointerException if it is
      // missing.
      val __typename = reader.readString(RESPONSE_FIELDS[0])!!
      val subhead = reader.readString(RESPONSE_FIELDS[1])
      val title = reader.readString(RESPONSE_FIELDS[2])
      val category = reader.readString(RESPONSE_FIELDS[3])
      val author = reader.readString(RESPONSE_FIELDS[4])
      val published_date = reader.readString(RESPONSE_FIELDS[5])
      // The lambda's reader is scoped to the nested object and shadows the outer parameter. When
      // the field is null, readObject yields null and media_hero_image stays null.
      val media_hero_image = reader.readObject<Media_hero_image>(RESPONSE_FIELDS[6]) { reader ->
          Media_hero_image(reader)
      }
      return ArticleHeader(
          __typename = __typename,
          subhead = subhead,
          title = title,
          category = category,
          author = author,
          published_date = published_date,
          media_hero_image = media_hero_image
      )
    }

    /**
     * Wraps invoke so the fragment can be supplied where a ResponseFieldMapper is expected.
     */
    fun Mapper(): ResponseFieldMapper<ArticleHeader> = ResponseFieldMapper { responseReader ->
      ArticleHeader(responseReader)
    }
  }
}
