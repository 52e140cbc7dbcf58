/*
 * Converts a category and its list of article previews between a GraphQL response and Kotlin
 * values. Reading goes from invoke through readList over items, then Item.invoke, then
 * Fragments.invoke, then ArticlePreview.invoke. Each marshaller writes the same fields in the same
 * order. Every Item holds its own __typename together with an ArticlePreview fragment, which is
 * wrapped in Fragments.
 */
package com.renvivex.etlive.fragment

import com.apollographql.apollo.api.GraphqlFragment
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader

data class ArticleCategoryPreviews(
    val __typename: String = "articlesList", 
    val category: String?, 
    val items: List<Item?>?
) : GraphqlFragment {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], this@ArticleCategoryPreviews.__typename)
        writer.writeString(RESPONSE_FIELDS[1], this@ArticleCategoryPreviews.category)
        // If items is null, the lambda writes no entries. A null entry passes null to writeObject,
        // so list positions are kept.
        writer.writeList(RESPONSE_FIELDS[2], this@ArticleCategoryPreviews.items) { list, listItemWriter ->
                    list?.forEach {
                        listItemWriter.writeObject(it?.marshaller())}
                }
    }

    companion object {
        private val RESPONSE_FIELDS = arrayOf(ResponseField.forString("__typename",
                "__typename", null, false, null), ResponseField.forString("category", "category",
                null, true, null), ResponseField.forList("items", "items", null, true, null))

        /**
         * Spreads ArticlePreview inside items. Item.Fragments reads that spread as a fragment.
         */
        val FRAGMENT_DEFINITION: String = "fragment ArticleCategoryPreviews on articlesList {\n"+"  __typename\n"+"  category\n"+"  items {\n"+"    __typename\n"+"    ... ArticlePreview\n"+"  }\n"+"}"

        operator fun invoke(reader: ResponseReader): ArticleCategoryPreviews = with(reader) {
            // __typename is declared non-nullable, so a missing value throws here.
            val typename_ = readString(RESPONSE_FIELDS[0])!!
            val category = readString(RESPONSE_FIELDS[1])
            // Each entry is built through Item.invoke, and items stays nullable to match the
            // nullable list field.
            val items = readList(RESPONSE_FIELDS[2]) { listItemReader ->
                listItemReader.readObject<Item> { Item.invoke(it)
                }
            }
            ArticleCategoryPreviews(__typename = typename_, category = category, items = items)
        }

        fun Mapper(): ResponseFieldMapper<ArticleCategoryPreviews> = ResponseFieldMapper { invoke(it)
        }
    }

    data class Item(
        val __typename: String = "articleListItem", 
        val fragments: Fragments
    ) {
        fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
            writer.writeString(RESPONSE_FIELDS[0], this@Item.__typename)
            // The fragment's fields go into the same writer as __typename. This keeps them flat in
            // one object, the same shape invoke reads.
            this@Item.fragments.marshaller().marshal(writer)
        }

        companion object {
            private val RESPONSE_FIELDS = arrayOf(ResponseField.forString("__typename",
                    "__typename", null, false, null), ResponseField.forString("__typename",
                    "__typename", null, false, null))

            operator fun invoke(reader: ResponseReader): Item = with(reader) {
                val typename_ = readString(RESPONSE_FIELDS[0])!!
                // Fragments reads from this same reader. The ArticlePreview fields therefore come
                // from the item's own object and not from a nested one.
                val fragments_ = Fragments.invoke(this)
                Item(__typename = typename_, fragments = fragments_)
            }

            fun Mapper(): ResponseFieldMapper<Item> = ResponseFieldMapper { invoke(it)
            }
        }

        data class Fragments(val articlePreview: ArticlePreview) {
            fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
                writer.writeFragment(this@Fragments.articlePreview.marshaller())
            }

            companion object {
                private val RESPONSE_FIELDS = arrayOf(ResponseField.forFragment("__typename",
                        "__typename", null))

                operator fun invoke(reader: ResponseReader): Fragments = with(reader) {
                    // The !! makes ArticlePreview mandatory: if readFragment yields null, building
                    // an Item throws NullPointerException.
                    val articlePreview_ = readFragment<ArticlePreview>(RESPONSE_FIELDS[0]) {
                     ArticlePreview.invoke(it) }!!
                    Fragments(articlePreview = articlePreview_)
                }

                fun Mapper(): ResponseFieldMapper<Fragments> = ResponseFieldMapper { invoke(it)
                }
            }
        }
    }
}
