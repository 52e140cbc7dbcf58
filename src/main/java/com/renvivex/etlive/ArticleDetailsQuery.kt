/*
 * Fetches one article by its numeric nid over GraphQL and turns the JSON reply into typed Kotlin
 * objects. ArticleDetailsQuery holds the nid and exposes it as the single Int variable. It also
 * supplies the query text, name and id that OperationRequestBodyComposer puts into the request
 * body. On the way back, every parse overload hands the bytes to SimpleOperationResponseParser,
 * which uses responseFieldMapper to descend through Data.invoke into ArticleItem.invoke,
 * Media_hero_video.invoke and Fragments.invoke, each reading fields from its RESPONSE_FIELDS by
 * index. The marshallers walk the same tree in the same field order to write a model back out, so
 * the query text, the RESPONSE_FIELDS arrays and the read and write code must stay in step.
 */
package com.renvivex.etlive

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.renvivex.etlive.fragment.ArticleBody
import com.renvivex.etlive.fragment.ArticleDrawer
import com.renvivex.etlive.fragment.ArticleHeader
import java.io.IOException
import kotlin.jvm.Transient
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Only nid is a constructor property, so equals, hashCode, toString and copy depend on nid alone,
 * and two queries for the same nid compare equal.
 */
data class ArticleDetailsQuery(
  val nid: Int
) : Query<ArticleDetailsQuery.Data, ArticleDetailsQuery.Data, Operation.Variables> {
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // The key must match the $nid variable declared in QUERY_DOCUMENT; for nid = 42 the map is
    // {"nid": 42}.
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      result["nid"] = nid
      return result
    }

    override fun marshaller(): InputFieldMarshaller {
      return object : InputFieldMarshaller {
        @Throws(IOException::class)
        override fun marshal(writer: InputFieldWriter) {
          // Writes the same key and value as valueMap so both views of the variables agree; nid is
          // a non-null Int, matching Int! in the query.
          writer.writeInt("nid", nid)
        }
      }
    }
  }

  override fun queryDocument(): String = QUERY_DOCUMENT

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * The parser uses this mapper to turn the reply's data object into Data, which then builds the
   * rest of the tree.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = object : ResponseFieldMapper<Data> {
    override fun map(responseReader: ResponseReader): Data = Data.invoke(responseReader)
  }

  /**
   * Every other parse overload ends up here, either by supplying ScalarTypeAdapters.DEFAULT or by
   * wrapping bytes in a buffer.
   */
  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into an okio Buffer so the stream-based overload can read them.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * The first two overloads fix the defaults: no automatic persisted-query mode and the full query
   * text included. The third overload lets callers choose both.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
    operation = this,
    autoPersistQueries = false,
    withQueryDocument = true,
    scalarTypeAdapters = scalarTypeAdapters
  )

  override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(
    operation = this,
    autoPersistQueries = false,
    withQueryDocument = true,
    scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
  )

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(
    operation = this,
    autoPersistQueries = autoPersistQueries,
    withQueryDocument = withQueryDocument,
    scalarTypeAdapters = scalarTypeAdapters
  )

  /**
   * Constant string returned for every instance, whatever its nid.
   */
  override fun operationId(): String = OPERATION_ID

  /**
   * Parsed data is passed through unchanged; no wrapper type sits between Data and the Response.
   */
  override fun wrapData(data: Data?): Data? = data

  /**
   * Root of the result tree. articleItem is null when the reply carries null for it, because the
   * field is declared nullable below.
   */
  data class Data(
    val articleItem: ArticleItem?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
      override fun marshal(writer: ResponseWriter) {
        // When articleItem is null the safe call yields no marshaller, so a null object is written
        // under the field.
        writer.writeObject(RESPONSE_FIELDS[0], articleItem?.marshaller())
      }
    }

    companion object {
      /**
       * The argument map marks nid as a reference to the operation variable named nid rather than
       * a literal. The true flag makes the field nullable, matching ArticleItem?.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("articleItem", "articleItem", mapOf(
          "nid" to mapOf(
            "kind" to "Variable",
            "variableName" to "nid"
          )
        ), true, null)
      )

      fun invoke(reader: ResponseReader): Data {
        val articleItem = reader.readObject<ArticleItem>(RESPONSE_FIELDS[0]) { reader ->
          ArticleItem.invoke(reader)
        }
        return Data(
          articleItem = articleItem
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = object : ResponseFieldMapper<Data> {
        override fun map(responseReader: ResponseReader): Data = Data.invoke(responseReader)
      }
    }
  }

  /**
   * The __typename default applies only to direct construction; invoke always passes the value
   * read from the reply.
   */
  data class ArticleItem(
    val __typename: String = "articleItem",
    val id: String?,
    val media_hero_video: Media_hero_video?,
    val fragments: Fragments
  ) {
    fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
      override fun marshal(writer: ResponseWriter) {
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        writer.writeString(RESPONSE_FIELDS[1], id)
        writer.writeObject(RESPONSE_FIELDS[2], media_hero_video?.marshaller())
        // Fragment fields go into the same writer after the plain fields, so the written object
        // merges both, mirroring the order in which invoke reads them.
        fragments.marshaller().marshal(writer)
      }
    }

    companion object {
      /**
       * Entries are addressed by position in invoke and marshaller, so reordering this array
       * changes which field each call reads or writes.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("id", "id", null, true, null),
        ResponseField.forObject("media_hero_video", "media_hero_video", null, true, null),
        ResponseField.forString("__typename", "__typename", null, false, null)
      )

      fun invoke(reader: ResponseReader): ArticleItem {
        // __typename is required, so a null here throws NullPointerException through !! and aborts
        // parsing of the whole reply.
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        val id = reader.readString(RESPONSE_FIELDS[1])
        val media_hero_video = reader.readObject<Media_hero_video>(RESPONSE_FIELDS[2]) { reader ->
          Media_hero_video.invoke(reader)
        }
        // Fragments read from the same reader, after the plain fields; ArticleBody, ArticleHeader
        // and ArticleDrawer each pull their own fields from this articleItem object.
        val fragments = Fragments.invoke(reader)
        return ArticleItem(
          __typename = __typename,
          id = id,
          media_hero_video = media_hero_video,
          fragments = fragments
        )
      }

      fun Mapper(): ResponseFieldMapper<ArticleItem> = object : ResponseFieldMapper<ArticleItem> {
        override fun map(responseReader: ResponseReader): ArticleItem = ArticleItem.invoke(responseReader)
      }
    }

    /**
     * All three fragments are non-null and are spread on articleItem unconditionally in the query,
     * so every parsed article carries body, header and drawer data together.
     */
    data class Fragments(
      val articleBody: ArticleBody,
      val articleHeader: ArticleHeader,
      val articleDrawer: ArticleDrawer
    ) {
      fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
        override fun marshal(writer: ResponseWriter) {
          writer.writeFragment(articleBody.marshaller())
          writer.writeFragment(articleHeader.marshaller())
          writer.writeFragment(articleDrawer.marshaller())
        }
      }

      companion object {
        /**
         * All three entries share the name __typename; each readFragment call below picks its
         * entry by index, in the order body, header, drawer.
         */
        private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forFragment("__typename", "__typename", null),
          ResponseField.forFragment("__typename", "__typename", null),
          ResponseField.forFragment("__typename", "__typename", null)
        )

        fun invoke(reader: ResponseReader): Fragments {
          // !! turns a null fragment result into a NullPointerException, so the reply fails to
          // parse rather than yielding a Fragments with missing parts.
          val articleBody = reader.readFragment<ArticleBody>(RESPONSE_FIELDS[0]) { reader ->
            ArticleBody.invoke(reader)
          }!!
          val articleHeader = reader.readFragment<ArticleHeader>(RESPONSE_FIELDS[1]) { reader ->
            ArticleHeader.invoke(reader)
          }!!
          val articleDrawer = reader.readFragment<ArticleDrawer>(RESPONSE_FIELDS[2]) { reader ->
            ArticleDrawer.invoke(reader)
          }!!
          return Fragments(
            articleBody = articleBody,
            articleHeader = articleHeader,
            articleDrawer = articleDrawer
          )
        }

        fun Mapper(): ResponseFieldMapper<Fragments> = object : ResponseFieldMapper<Fragments> {
          override fun map(responseReader: ResponseReader): Fragments = Fragments.invoke(responseReader)
        }
      }
    }
  }

  /**
   * Every field except __typename is nullable, so a video with only some of url, title, media_id
   * or duration set still parses. duration stays the string the server sent.
   */
  data class Media_hero_video(
    val __typename: String = "heroVideo",
    val url: String?,
    val title: String?,
    val media_id: String?,
    val duration: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
      override fun marshal(writer: ResponseWriter) {
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        writer.writeString(RESPONSE_FIELDS[1], url)
        writer.writeString(RESPONSE_FIELDS[2], title)
        writer.writeString(RESPONSE_FIELDS[3], media_id)
        writer.writeString(RESPONSE_FIELDS[4], duration)
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("url", "url", null, true, null),
        ResponseField.forString("title", "title", null, true, null),
        ResponseField.forString("media_id", "media_id", null, true, null),
        ResponseField.forString("duration", "duration", null, true, null)
      )

      /**
       * Reads the five fields in array order; only __typename is forced non-null with !!.
       */
      fun invoke(reader: ResponseReader): Media_hero_video {
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        val url = reader.readString(RESPONSE_FIELDS[1])
        val title = reader.readString(RESPONSE_FIELDS[2])
        val media_id = reader.readString(RESPONSE_FIELDS[3])
        val duration = reader.readString(RESPONSE_FIELDS[4])
        return Media_hero_video(
          __typename = __typename,
          url = url,
          title = title,
          media_id = media_id,
          duration = duration
        )
      }

      fun Mapper(): ResponseFieldMapper<Media_hero_video> = object : ResponseFieldMapper<Media_hero_video> {
        override fun map(responseReader: ResponseReader): Media_hero_video = Media_hero_video.invoke(responseReader)
      }
    }
  }

  companion object {
    /**
     * Fixed string that does not depend on nid. OperationRequestBodyComposer receives it through
     * operationId() whenever a request body is composed.
     */
    const val OPERATION_ID: String =
        "d6a3a2a8b2ac56b7916adf71e849d775f0ca7a496fac1e82cdcef052e89e9eb6"

    /**
     * trimMargin strips each line up to its | and ${'$'} yields a literal $ inside the raw string,
     * so the text starts query ArticleDetails($nid: Int!). minify then compacts the whitespace
     * before the text is sent. Field names here must match the RESPONSE_FIELDS arrays and the
     * fragment classes.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          """
        |query ArticleDetails(${'$'}nid: Int!) {
        |  articleItem(nid: ${'$'}nid) {
        |    __typename
        |    id
        |    media_hero_video {
        |      __typename
        |      url
        |      title
        |      media_id
        |      duration
        |    }
        |    ... ArticleBody
        |    ... ArticleHeader
        |    ... ArticleDrawer
        |  }
        |}
        |fragment ArticleBody on articleItem {
        |  __typename
        |  body {
        |    __typename
        |    ... Text
        |    ... Image
        |    ... Gallery
        |    ... HtmlContent
        |    ... Video
        |    ... Article
        |  }
        |}
        |fragment ArticleHeader on articleItem {
        |  __typename
        |  subhead
        |  title
        |  category
        |  author
        |  published_date
        |  media_hero_image {
        |    __typename
        |    url
        |  }
        |}
        |fragment ArticleDrawer on articleItem {
        |  __typename
        |  subhead
        |  category
        |  title
        |  thumbnail_url
        |}
        |fragment Text on text {
        |  __typename
        |  content
        |}
        |fragment Image on image {
        |  __typename
        |  src
        |  alt
        |}
        |fragment Gallery on gallery {
        |  __typename
        |  title
        |  url
        |}
        |fragment HtmlContent on html {
        |  __typename
        |  content
        |}
        |fragment Video on video {
        |  __typename
        |  stream_url
        |  title
        |  hero_url
        |}
        |fragment Article on article {
        |  __typename
        |  title
        |  id
        |}
        """.trimMargin())

    /**
     * Returns the same name as the query declaration in QUERY_DOCUMENT, so the operation name and
     * the document agree.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String {
        return "ArticleDetails"
      }
    }
  }
}
