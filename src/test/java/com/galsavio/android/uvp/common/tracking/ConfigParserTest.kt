/*
 * Checks the expression parser against three maps that combineMaps merges and the expressions read
 * as config, context and data variables. Each case is traced by a literal result, and one case
 * checks that the parser rejects a condition with nothing to test.
 */
package com.galsavio.android.uvp.common.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The tracking-configuration expressions: substitution, `?:` choice and `||` fallback. */
class ConfigParserTest {

    private val values = ConfigParser.combineMaps(
        mapOf("enabled" to "TRUE", "site" to "etl"),
        mapOf("debug" to false),
        mapOf("title" to "Show", "live" to true))

    @Test
    fun substitutesKnownAndDropsUnknownVariables() {
        // The missing variable adds nothing, so the two known values stay around the slash. A
        // result made only of a missing variable is null rather than an empty string.
        assertEquals("etl/Show", ConfigParser.parse("{config.site}/{data.title}{data.missing}", values))
        assertNull(ConfigParser.parse("{data.missing}", values))
    }

    @Test
    fun ternaryChoosesByCondition() {
        // The string "TRUE" and the boolean true both count as true, so the first branch is taken
        // with its variable substituted. A false value or a missing one gives the else branch.
        assertEquals("on Show", ConfigParser.parse("{config.enabled} && {data.live} ? on {data.title} : off", values))
        assertEquals("off", ConfigParser.parse("{context.debug} || {data.missing} ? on : off", values))
    }

    @Test(expected = ConfigParserException::class)
    fun conditionWithoutVariableIsRejected() {
        // A condition that is only a literal has no variable in it, and parse throws instead of
        // choosing a branch.
        ConfigParser.parse("true ? a : b", values)
    }

    @Test
    fun selectorFallsBackWhenTheKeyIsAbsent() {
        assertEquals("Show", ConfigParser.parse("{data.title} || fallback", values))
        assertEquals("etl", ConfigParser.parse("{data.missing} || {config.site}", values))
    }
}
