package com.galsavio.android.uvp.player.config.dao;

import com.galsavio.android.uvp.player.core.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/******************************************************************************
 * Class: Value - An instance of this class encapsulates the value of something of a
 * particular type. The value may be a string, a list of values (i.e. "|" separated
 * values like x|y|z), a map of key-value pairs, or another object.
 * - value: The object value, string, list of values, or list of key/value pairs.
 * - type: string, list, map, object, integer, float, boolean
 *****************************************************************************/
public final class Value {

    public static final int VALUE_STRING = 100;   // Indicator that the value is a string
    public static final int VALUE_LIST = 101;     // Indicator that the value is a list
    public static final int VALUE_MAP = 102;      // Indicator that the value is a map
    public static final int VALUE_OBJECT = 103;   // Indicator that the value is an object
    public static final int VALUE_INTEGER = 104;  // Indicator that the value is an integer
    public static final int VALUE_FLOAT = 105;    // Indicator that the value is a float
    public static final int VALUE_BOOLEAN = 106;  // Indicator that the value is a boolean

    /**
     * Must be checked before MAPPED_VALUE_SEPARATOR_2, since ":=" contains "="; parsing splits at
     * the first match only.
     */
    public static final String MAPPED_VALUE_SEPARATOR_1 = ":=";
    public static final String MAPPED_VALUE_SEPARATOR_2 = "=";
    public static final String MULTI_VALUE_SEPARATOR = "|";
    /**
     * split() takes a regular expression in which a bare "|" is alternation, so the pipe is
     * escaped.
     */
    public static final String MULTI_VALUE_SEPARATOR_REGEX = "\\|";

    private Object value;
    private final int type;

    /*************************************************************************
     * Create a new Value containing a string.
     * @param value  the string value.
     *************************************************************************/
    public Value(final String value) {
        this.type = VALUE_STRING;
        this.value = value;
    }

    /*************************************************************************
     * Create a new Value containing a integer.
     * @param value  the integer value.
     *************************************************************************/
    public Value(final Integer value) {
        this.type = VALUE_INTEGER;
        this.value = value;
    }

    /*************************************************************************
     * Create a new Value containing a float.
     * @param value  the float value.
     *************************************************************************/
    public Value(final Float value) {
        this.type = VALUE_FLOAT;
        this.value = value;
    }

    /*************************************************************************
     * Create a new Value containing a boolean.
     * @param value  the boolean value.
     *************************************************************************/
    public Value(final Boolean value) {
        this.type = VALUE_BOOLEAN;
        this.value = value;
    }

    /*************************************************************************
     * Create a new Value containing an object map.
     * @param value  the map of values.
     *************************************************************************/
    public Value(final Map value) {
        this.type = VALUE_MAP;
        this.value = value;
    }

    /*************************************************************************
     * Create a new Value containing a list of objects.
     * @param value  the list of values.
     *************************************************************************/
    public Value(final List value) {
        this.type = VALUE_LIST;
        this.value = value;
    }

    /*************************************************************************
     * Create a new Value containing an object of any type.
     * @param value  the object value.
     *************************************************************************/
    public Value(final Object value) {
        // Only chosen when no more specific overload matches the argument's static type; a String
        // passed as Object lands here.
        this.type = VALUE_OBJECT;
        this.value = value;
    }

    /*************************************************************************
     * Create a new Value instance from the given parameters and store the
     * properly parsed value in this Value.
     *************************************************************************/
    public Value(final int type, final Object value) {
        // The string-parsing path for list and map; value must be a String for those types or the
        // cast fails.
        this.type = type;
        switch (this.type) {

            case VALUE_STRING:
                this.value = value;
                break;

            case VALUE_LIST:
                // Trailing empty tokens are dropped by split(), but leading and inner ones are
                // kept: "|a||b|" gives ["", "a", "", "b"].
                final String[] tokens = ((String)value).split(MULTI_VALUE_SEPARATOR_REGEX);
                final List<String> list = new ArrayList<>();
                Collections.addAll(list, tokens);
                this.value = list;
                break;

            case VALUE_MAP:
                final String[] pairs = ((String)value).split(MULTI_VALUE_SEPARATOR_REGEX);
                final Map<String, String> map = new HashMap<>();
                for (String token : pairs) {

                    // The ":=" form is tested first, so "k:=v" yields key "k" and value "v" rather
                    // than key "k:" and value "=v".
                    if (token.contains(MAPPED_VALUE_SEPARATOR_1)) {

                        final int index = token.indexOf(MAPPED_VALUE_SEPARATOR_1);
                        // Skip the two characters of ":="; for "rate:=3" the index is 4, giving
                        // "rate" and "3".
                        map.put(token.substring(0, index), token.substring(index + 2));

                    } else if (token.contains(MAPPED_VALUE_SEPARATOR_2)) {

                        final int index = token.indexOf(MAPPED_VALUE_SEPARATOR_2);
                        // Only the first "=" splits, so "url=a=b" gives key "url" and value "a=b".
                        // Tokens with no separator are dropped.
                        map.put(token.substring(0, index), token.substring(index + 1));
                    }
                }
                this.value = map;
                break;

            // Integer, float, boolean and object types stored through this constructor leave the
            // value null.
            default:
                break;
        }
    }

    /*************************************************************************
     * Get the type or this object.
     * @return  the type or this object.
     *************************************************************************/
    public int getType() {
        return this.type;
    }

    /*************************************************************************
     * Get the value of this object.
     * @return  the value of this object.
     *************************************************************************/
    public Object getValue() {
        return this.value;
    }

    /*************************************************************************
     * Get the string representation of this Value
     * @return  the string representation of this Value.
     *************************************************************************/
    @Override
    public String toString() {
        // Renders the held object, so lists and maps print through their own toString.
        return Util.concatenate("", this.value);
    }
}
