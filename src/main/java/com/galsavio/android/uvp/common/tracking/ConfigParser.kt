package com.galsavio.android.uvp.common.tracking

object ConfigParser {
  private val ternaryRegex = Regex("(.+) \\? (.*) : (.*)")
  private val selectorRegex = Regex("(.+) (?:\\||\\|\\|) (.+)")
  private val boolOpRegex = Regex("(.+) (&&|\\|\\|) (.+)")
  /**
   * Captures the key with its prefix, e.g. "{data.title}" yields "data.title", matching the keys
   * built by combineMaps.
   */
  val varRegex = Regex("\\{((?:data|config|context)\\.\\w+)\\}")

  // TODO would like to move away from manually splitting maps and having to recombine
  @JvmStatic
  @Deprecated("would like to move away from manually splitting maps and having to recombine")
  fun combineMaps(config: Map<String, Any>, context: Map<String, Any>, data: Map<String, Any>): HashMap<String, Any> {
    val combinedValues = HashMap<String, Any>()
    combinedValues.putAll(config.mapKeys { "config.${it.key}" })
    combinedValues.putAll(context.mapKeys { "context.${it.key}" })
    // Each map gets its own prefix, so entries from different maps never overwrite each other.
    combinedValues.putAll(data.mapKeys { "data.${it.key}" })
    return combinedValues
  }

  // TODO Should we consider making this tri-state? true/false/null?
  @JvmStatic
  @Throws(ConfigParserException::class)
  fun parse(str: String, parameters: HashMap<String, Any>): Any? {
    // ternary statements
    var result = ternaryRegex.find(str)
    // Ternaries are tried first. Their branches only get variable expansion, so selectors inside
    // them are not evaluated.
    if (result != null) {
      val (condition, ifTrue, ifFalse) = result.destructured
      return if (evaluateCondition(condition, parameters)) {
        evaluateExpression(ifTrue, parameters)
      } else {
        evaluateExpression(ifFalse, parameters)
      }
    }

    // selectors
    result = selectorRegex.find(str)
    if (result != null) {
      val (prefix, alt) = result.destructured

      // Note: this will only use variable expansion once, for the preferred value.
      // We don't want it to explore related values.
      return varRegex.find(prefix)?.destructured.let {
        // If the prefix holds no variable, it is expanded as plain text and the alternative is
        // never used.
        val (variable) = it ?: return@let evaluateExpression(prefix, parameters)
        // Falls back to the alternative only when the key is absent.
        return@let parameters[variable] ?: evaluateExpression(alt, parameters)
      }
    }

    // normal variable expanded string
    return evaluateExpression(str, parameters)
  }

  @Throws(ConfigParserException::class)
  private fun evaluateCondition(condition: String, parameters: HashMap<String, Any>): Boolean {
    // conditions can be one of...
    // "{var}" or "{var} [&&||] {var} [&&||...]"

    var result = boolOpRegex.find(condition)
    // The greedy (.+) splits at the last operator. "a && b || c" becomes "(a && b) || c", so mixed
    // operators group left to right without precedence.
    if (result != null) {
      val (left, op, right) = result.destructured
      return if (op == "&&") {
        evaluateCondition(left, parameters) &&
          evaluateCondition(right, parameters)
      } else {
        evaluateCondition(left, parameters) ||
          evaluateCondition(right, parameters)
      }
    }

    result = varRegex.find(condition)
    if (result != null) {
      val (key) = result.destructured
      val value = parameters[key]
      // Only Boolean true or the string "true" in any case count. Missing keys and other types are
      // false.
      return if (value is Boolean) {
        value
      } else if (value is String) {
        "true".equals(value, ignoreCase = true)
      } else {
        false
      }
    }

    // Also thrown for text with no {var}, such as a literal true.
    throw ConfigParserException("invalid condition: '$condition'")
  }

  private fun evaluateExpression(expression: String, parameters: HashMap<String, Any>): String? {
    if (expression.isEmpty()) {
      return ""
    }

    var result: String = expression
    // Each placeholder is handled once. replace already covers all of its occurrences.
    for (match in varRegex.findAll(expression).distinctBy { it.value }) {
      val (key) = match.destructured
      result = if (parameters.containsKey(key)) {
        result.replace(match.value, parameters[key].toString())
      } else {
        // remove if no value
        // TODO do we care if it ends up being only the empty string
        result.replace(match.value, "")
      }
    }
    // Null means every placeholder was unset and removed. Empty input returns "" instead.
    return if (result.isEmpty()) null else result
  }
}
