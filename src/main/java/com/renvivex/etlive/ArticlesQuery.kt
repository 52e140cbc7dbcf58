/*
 * Defines the GraphQL query "Articles", which takes no variables and fetches the "home_slots"
 * queue together with the articles list. On the response side, parse hands the bytes to
 * SimpleOperationResponseParser, which calls responseFieldMapper. That walks Data.invoke, then
 * Queue and Item, or ArticlesList, and ends in each Fragments.invoke, building nested data
 * classes. Each marshaller walks the same tree back out to a ResponseWriter. Every class keeps its
 * own RESPONSE_FIELDS array, and its reader and writer use it by index, so the order of entries
 * must match what invoke and marshaller expect.
 */
package com.renvivex.etlive

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.renvivex.etlive.fragment.ArticleCategoryPreviews
import com.renvivex.etlive.fragment.RotatingHeroImage
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Both the raw and the wrapped data type are Data, which is why wrapData can return its argument
 * unchanged.
 */
class ArticlesQuery : Query<ArticlesQuery.Data, ArticlesQuery.Data, Operation.Variables> {
  override fun queryDocument(): String = QUERY_DOCUMENT

  override fun variables(): Operation.Variables = Operation.EMPTY_VARIABLES

  override fun name(): OperationName = OPERATION_NAME

  override fun responseFieldMapper(): ResponseFieldMapper<Data> =
      ResponseFieldMapper.invoke { Data.invoke(it) }

  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * The ByteString is copied into an okio Buffer, so every parse overload ends in the same
   * BufferedSource path.
   */
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString,
      ScalarTypeAdapters.DEFAULT)

  /**
   * Always embeds the full query document and never uses automatic persisted queries; only the
   * three-argument overload below lets a caller change either choice.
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

  override fun operationId(): String = OPERATION_ID

  override fun wrapData(data: Data?): Data? = data

  /**
   * Both top-level fields may be null, and so may any element of articlesList.
   */
  data class Data(
    val queue: Queue?,
    val articlesList: List<ArticlesList?>?
  ) : Operation.Data {
    /**
     * Field order here follows RESPONSE_FIELDS, and a null element in articlesList is still
     * written as a list entry, with a null object.
     */
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], queue?.marshaller())
      writer.writeList(RESPONSE_FIELDS[1], articlesList) { value, listItemWriter ->
        value?.forEach {
          listItemWriter.writeObject(it?.marshaller())
        }
      }
    }

    companion object {
      /**
       * The queue field carries the argument queue_name = "home_slots", the same literal the query
       * document uses. Both fields are flagged optional, which is why Data allows null for them.
       */
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forObject("queue", "queue", mapOf<String, Any>(
          "queue_name" to "home_slots"
        ), true, null),
        ResponseField.forList("articlesList", "articlesList", null, true, null)
      )

      /**
       * A missing queue or articlesList comes back as null rather than as an error, while each
       * list element is mapped through ArticlesList.invoke.
       */
      operator fun invoke(reader: ResponseReader): Data = reader.run {
        val queue = readObject(RESPONSE_FIELDS[0]) { Queue.invoke(it) }
        val articlesList = readList(RESPONSE_FIELDS[1]) { listItemReader ->
          listItemReader.readObject { ArticlesList.invoke(it) }
        }
        Data(queue, articlesList)
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke { Data.invoke(it) }
    }
  }

  data class Queue(
    val __typename: String = "queue",
    val items: List<Item?>?
  ) {
    /**
     * Writes __typename first and then the items list, in the same index order that invoke reads
     * them.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeList(RESPONSE_FIELDS[1], items) { value, listItemWriter ->
        value?.forEach {
          listItemWriter.writeObject(it?.marshaller())
        }
      }
    }

    companion object {
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forList("items", "items", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): Queue = reader.run {
        // __typename is declared non-optional, and the !! throws a NullPointerException if the
        // response lacks it.
        val __typename = readString(RESPONSE_FIELDS[0])!!
        val items = readList(RESPONSE_FIELDS[1]) { listItemReader ->
          listItemReader.readObject { Item.invoke(it) }
        }
        Queue(__typename, items)
      }

      fun Mapper(): ResponseFieldMapper<Queue> = ResponseFieldMapper.invoke { Queue.invoke(it) }
    }
  }

  data class Item(
    val __typename: String = "queueItem",
    val fragments: Fragments
  ) {
    /**
     * The fragment's fields are written into the same writer as __typename, flat inside the item
     * object rather than nested under a key.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      fragments.marshaller().marshal(writer)
    }

    /**
     * Holds the RotatingHeroImage fragment selected on each queue item by "... RotatingHeroImage"
     * in the query.
     */
    data class Fragments(
      val rotatingHeroImage: RotatingHeroImage
    ) {
      fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
        writer.writeFragment(rotatingHeroImage.marshaller())
      }

      companion object {
        private val RESPONSE_FIELDS = arrayOf(
          ResponseField.forFragment("__typename", "__typename", null)
        )

        /**
         * If readFragment yields null, the !! throws, so every item in a successful parse carries
         * a RotatingHeroImage.
         */
        operator fun invoke(reader: ResponseReader): Fragments = reader.run {
          val rotatingHeroImage = readFragment(RESPONSE_FIELDS[0]) {
            RotatingHeroImage.invoke(it)
          }!!
          Fragments(rotatingHeroImage)
        }

        fun Mapper(): ResponseFieldMapper<Fragments> = ResponseFieldMapper.invoke {
            Fragments.invoke(it) }
      }
    }

    companion object {
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("__typename", "__typename", null, false, null)
      )

      /**
       * Only RESPONSE_FIELDS[0] is read here. The fragment is then built from the same reader,
       * because fragment fields sit beside __typename in the item's JSON object.
       */
      operator fun invoke(reader: ResponseReader): Item = reader.run {
        val __typename = readString(RESPONSE_FIELDS[0])!!
        val fragments = Fragments.invoke(reader)
        Item(__typename, fragments)
      }

      fun Mapper(): ResponseFieldMapper<Item> = ResponseFieldMapper.invoke { Item.invoke(it) }
    }
  }

  data class ArticlesList(
    val __typename: String = "articlesList",
    val fragments: Fragments
  ) {
    /**
     * Mirrors Item.marshaller: __typename first, then the fragment fields written flat into the
     * same object.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      fragments.marshaller().marshal(writer)
    }

    data class Fragments(
      val articleCategoryPreviews: ArticleCategoryPreviews
    ) {
      fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
        writer.writeFragment(articleCategoryPreviews.marshaller())
      }

      companion object {
        private val RESPONSE_FIELDS = arrayOf(
          ResponseField.forFragment("__typename", "__typename", null)
        )

        /**
         * As with Item.Fragments, a null result from readFragment makes the !! throw, so a parsed
         * ArticlesList always has its ArticleCategoryPreviews.
         */
        operator fun invoke(reader: ResponseReader): Fragments = reader.run {
          val articleCategoryPreviews = readFragment(RESPONSE_FIELDS[0]) {
              ArticleCategoryPreviews.invoke(it) }!!
          Fragments(articleCategoryPreviews)
        }

        fun Mapper(): ResponseFieldMapper<Fragments> = ResponseFieldMapper.invoke {
            Fragments.invoke(it) }
      }
    }

    companion object {
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forString("__typename", "__typename", null, false, null)
      )

      /**
       * The same reader is passed to Fragments.invoke, so category and the items selected by the
       * fragment are read from this object and not from a child object.
       */
      operator fun invoke(reader: ResponseReader): ArticlesList = reader.run {
        val __typename = readString(RESPONSE_FIELDS[0])!!
        val fragments = Fragments.invoke(reader)
        ArticlesList(__typename, fragments)
      }

      fun Mapper(): ResponseFieldMapper<ArticlesList> = ResponseFieldMapper.invoke { ArticlesList.invoke(it) }
    }
  }

  companion object {
    const val OPERATION_ID: String = "ff1ce6721b15c105365f3309bc9485b8abdf2f4a0692ff08dcfdc765e5a32e51"

    /**
     * The document is built once, when the companion is initialized. trimMargin strips each
     * leading "|", and the minifier compacts the text. It must define every fragment it spreads,
     * including ArticlePreview, which is used only inside ArticleCategoryPreviews. The field names
     * in the RESPONSE_FIELDS arrays must match the names selected here.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      """
      |query Articles {
      |  queue(queue_name: "home_slots") {
      |    __typename
      |    items {
      |      __typename
      |      ... RotatingHeroImage
      |    }
      |  }
      |  articlesList {
      |    __typename
      |    ... ArticleCategoryPreviews
      |  }
      |}
      |fragment ArticleCategoryPreviews on articlesList {
      |  __typename
      |  category
      |  items {
      |    __typename
      |    ... ArticlePreview
      |  }
      |}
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
      |fragment RotatingHeroImage on queueItem {
      |  __typename
      |  title
      |  thumbnail_url
      |  category
      |  id
      |}
      """.trimMargin()
    )

    /**
     * Returns "Articles", the same name declared by "query Articles" in the document.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "Articles"
    }
  }
}
