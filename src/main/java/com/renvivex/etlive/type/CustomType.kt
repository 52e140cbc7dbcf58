/*
 * Maps the GraphQL scalar named ID to kotlin.String for Apollo's scalar type handling.
 */
package com.renvivex.etlive.type

import com.apollographql.apollo.api.ScalarType

enum class CustomType: ScalarType{
  ID {
    override fun typeName(): String {
      return "ID"
    }

    override fun className(): String {
      return "kotlin.String"
    }
  };
}
