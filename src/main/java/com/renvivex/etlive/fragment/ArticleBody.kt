/*
 * Converts the GraphQL fragment ArticleBody between Apollo response readers and writers and
 * immutable Kotlin data classes. Reading starts at ArticleBody.invoke, which takes the item's
 * __typename and a nullable list of Body objects. Each Body reads its own __typename and then
 * hands the same reader to Fragments, which tries six fragments, each guarded by a type condition.
 * Marshalling walks the same path in reverse. Each RESPONSE_FIELDS array is indexed by position,
 * so its order must match the indexes used in invoke and marshaller.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.ResponseWriter

data class ArticleBody(
  val __typename: String = "articleItem",
  val body: List<Body?>?
) : GraphqlFragment {
  override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
    writer.writeString(RESPONSE_FIELDS[0], __typename)
    // Both the list and its items may be null, and a null item is passed on as a null object
    // through it?.marshaller(), so list positions are kept.
    writer.writeList(RESPONSE_FIELDS[1], body) { value, listItemWriter ->
      value?.forEach { listItemWriter.writeObject(it?.marshaller()) }
    }
  }

  data class Body(
    val __typename: String = "bodyItems",
    val fragments: Fragments
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      // The fragments write into this same writer rather than a nested object, so their fields sit
      // beside __typename in one body item.
      fragments.marshaller().marshal(writer)
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("__typename", "__typename", null, false, null)
      )

      operator fun invoke(reader: ResponseReader): Body {
        // The field is declared non-optional, so a response without __typename makes the !! throw
        // a NullPointerException instead of building a Body.
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        // Fragments reads from the same reader at the same object level, because the fragment
        // spreads are inline in each body item.
        val fragments = Fragments.invoke(reader)
        return Body(__typename, fragments)
      }

      fun Mapper(): ResponseFieldMapper<Body> = ResponseFieldMapper { responseReader ->
        invoke(responseReader)
      }
    }

    data class Fragments(
      val text: Text?,
      val image: Image?,
      val gallery: Gallery?,
      val htmlContent: HtmlContent?,
      val video: Video?,
      val article: Article?
    ) {
      fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
        writer.writeFragment(text?.marshaller())
        writer.writeFragment(image?.marshaller())
        writer.writeFragment(gallery?.marshaller())
        writer.writeFragment(htmlContent?.marshaller())
        writer.writeFragment(video?.marshaller())
        writer.writeFragment(article?.marshaller())
      }

      companion object {
        /**
         * Each entry is a fragment field whose type condition names one __typename value. For
         * example, a body item typed "gallery" should fill only gallery and leave the other five
         * null. The index order here must match the reads below and the constructor order.
         */
        private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forFragment("__typename", "__typename",
              listOf(ResponseField.Condition.typeCondition(arrayOf("text")))),
          ResponseField.forFragment("__typename", "__typename",
              listOf(ResponseField.Condition.typeCondition(arrayOf("image")))),
          ResponseField.forFragment("__typename", "__typename",
              listOf(ResponseField.Condition.typeCondition(arrayOf("gallery")))),
          ResponseField.forFragment("__typename", "__typename",
              listOf(ResponseField.Condition.typeCondition(arrayOf("html")))),
          ResponseField.forFragment("__typename", "__typename",
              listOf(ResponseField.Condition.typeCondition(arrayOf("video")))),
          ResponseField.forFragment("__typename", "__typename",
              listOf(ResponseField.Condition.typeCondition(arrayOf("article"))))
        )

        operator fun invoke(reader: ResponseReader): Fragments {
          val text = reader.readFragment<Text>(RESPONSE_FIELDS[0]) { reader ->
            Text.invoke(reader)
          }
          val image = reader.readFragment<Image>(RESPONSE_FIELDS[1]) { reader ->
            Image.invoke(reader)
          }
          val gallery = reader.readFragment<Gallery>(RESPONSE_FIELDS[2]) { reader ->
            Gallery.invoke(reader)
          }
          val htmlContent = reader.readFragment<HtmlContent>(RESPONSE_FIELDS[3]) { reader ->
            HtmlContent.invoke(reader)
          }
          val video = reader.readFragment<Video>(RESPONSE_FIELDS[4]) { reader ->
            Video.invoke(reader)
          }
          val article = reader.readFragment<Article>(RESPONSE_FIELDS[5]) { reader ->
            Article.invoke(reader)
          }
          return Fragments(text, image, gallery, htmlContent, video, article)
        }

        fun Mapper(): ResponseFieldMapper<Fragments> = ResponseFieldMapper { responseReader ->
          invoke(responseReader)
        }
      }
    }
  }

  companion object {
    private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
      ResponseField.forString("__typename", "__typename", null, false, null),
      ResponseField.forList("body", "body", null, true, null)
    )

    /**
     * This is the fragment text sent with queries, and its six spreads inside body line up with
     * the six Fragments properties.
     */
    val FRAGMENT_DEFINITION: String = ("fragment ArticleBody on articleItem {\n" +
        "  __typename\n" +
        "  body {\n" +
        "    __typename\n" +
        "    ... Text\n" +
        "    ... Image\n" +
        "    ... Gallery\n" +
        "    ... HtmlContent\n" +
        "    ... Video\n" +
        "    ... Article\n" +
        "  }\n" +
        "}")

    operator fun invoke(reader: ResponseReader): ArticleBody {
      val __typename = reader.readString(RESPONSE_FIELDS[0])!!
      // Body is marked optional, so a missing list gives null. Each element is read as an object
      // through Body.invoke.
      val body = reader.readList<Body>(RESPONSE_FIELDS[1]) { reader ->
        reader.readObject<Body> { reader ->
          Body.invoke(reader)
        }
      }
      return ArticleBody(__typename, body)
    }

    /**
     * Mapper wraps invoke for Apollo calls that expect a ResponseFieldMapper instead of a direct
     * reader function.
     */
    fun Mapper(): ResponseFieldMapper<ArticleBody> = ResponseFieldMapper { responseReader ->
      invoke(responseReader)
    }
  }
}
