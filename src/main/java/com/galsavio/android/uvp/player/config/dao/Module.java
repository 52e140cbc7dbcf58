package com.galsavio.android.uvp.player.config.dao;

import java.util.HashMap;
import java.util.Map;

/******************************************************************************
 * Class: Module - A unique and named configuration plugin module, i.e. 'ads'.
 *****************************************************************************/
public final class Module {

    private final String name;     // Name of the module, e.g. 'ads'
    private final String category; // Category of the module
    private boolean enabledFlag;   // Flag for whether or not this module is enabled
    private final Map<String, Value> parameterMap;   // Map of the module parameters

    /*************************************************************************
     * Construct a new Module instance.
     *************************************************************************/
    public Module(final String name, final String category) {

        this.name = name;
        this.category = category;
        this.parameterMap = new HashMap<>();
    }

    /*************************************************************************
     * Set the parameter of this module from a string of the given type
     * (string, list or map). A 'null' string removes the parameter; an
     * unknown type leaves the parameters unchanged.
     * @param parameterName the name of the parameter.
     * @param type  the value type (string, list or map).
     * @param values  the string value, or 'null' for parameter removal.
     *************************************************************************/
    public void setParameter(final String parameterName, final int type, final String values) {
        if (values != null) {

            // Stays null for any type other than string, list or map, so such a call leaves an
            // existing parameter untouched.
            Value value = null;
            switch (type) {
                case Value.VALUE_STRING:
                    value = new Value(Value.VALUE_STRING, values);
                    break;
                case Value.VALUE_LIST:
                    // The requested type is not trusted here: "a|b" asked for as a map becomes a
                    // list, and "k=v" asked for as a list becomes a map.
                    value = parseValue(values);
                    break;
                case Value.VALUE_MAP:
                    value = parseValue(values);
                    break;
            }
            // Only a successfully built value replaces the old one; an unknown type never deletes
            // the existing entry.
            if (value != null) {
                this.parameterMap.put(parameterName, value);
            }
        } else {
            // A null value is the removal signal, so a parameter can never be stored holding a
            // null string through this overload.
            this.parameterMap.remove(parameterName);
        }
    }

    /*************************************************************************
     * Set the parameter of this module to the given string value.
     * @param parameterName the name of the parameter.
     * @param value  the string value.
     *************************************************************************/
    public void setParameter(final String parameterName, final String value) {
        // Unlike the typed overload, a null value is stored as a string value here instead of
        // removing the parameter.
        final Value dataValue = new Value(Value.VALUE_STRING, value);
        this.parameterMap.put(parameterName, dataValue);
    }

    /*************************************************************************
     * Set the parameter of this module to the given value object.
     * @param parameterName the name of the parameter.
     * @param value  the value object.
     *************************************************************************/
    public void setParameter(final String parameterName, final Value value) {
        this.parameterMap.put(parameterName, value);
    }

    /*************************************************************************
     * Get the parameters in this module as a map of name=dataValue pairs.
     * @return a map containing the parameters associated with this module.
     *************************************************************************/
    public Map<String, Value> getParameters() {
        // The live map is returned, so callers that modify it change this module's parameters
        // directly.
        return this.parameterMap;
    }

    /*************************************************************************
     * Get the parameter value object associated with the given parameter name,
     * otherwise 'null' if the given parameter name is not found in this module.
     * @param name  the name of the parameter value object to get.
     * @return the parameter value object associated with the given parameter name,
     * otherwise 'null' if the given parameter name is not found in this module.
     *************************************************************************/
    public Value getParameter(final String name) {
        return this.parameterMap.get(name);
    }

    /*************************************************************************
     * Get the name of this module.
     * @return the name of this module.
     *************************************************************************/
    public String getName() {
        return this.name;
    }

    /*************************************************************************
     * Get the category of this module.
     * @return the category of this module.
     *************************************************************************/
    public String getCategory() {
        return this.category;
    }

    /*************************************************************************
     * Determine whether or not this module is enabled.
     * @return true if enabled, otherwise false.
     *************************************************************************/
    public boolean isEnabledFlag() {
        return this.enabledFlag;
    }

    /*************************************************************************
     * Set the flag indicating if this module is enabled.
     * @param enabledFlag true if enabled, otherwise false.
     *************************************************************************/
    public void setEnabledFlag(final boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    /*************************************************************************
     * Parse the given value into a Value containing a value that is
     * string, list, or list of key=value entries.
     * @param value the value to parse.
     * @return a Value containing a value that is string, list, or list of key=value entries.
     *************************************************************************/
    public Value parseValue(final String value) {

        // Assumes a non-null value; a null argument fails here. Any "|" makes the value a list or
        // map, checked before the "=" forms.
        if (value.contains(Value.MULTI_VALUE_SEPARATOR)) {

            // A "|" exists in the value, so treat as a delimited list of values, or an indexed
            // list of name | value pairs indicated by "name=value" or "name := value"
            // Find the first valid list entry ... it will determine the type of list
            final String[] tokens = value.split(Value.MULTI_VALUE_SEPARATOR_REGEX);
            // Only the first non-blank token decides the type: "a|k=v" becomes a list, while
            // "k=v|a" becomes a map.
            for (final String token : tokens) {

                // Skip empty string tokens; these may occur if the string is like "0|||2|3...", or
                // if the beginning of the string contains an initial "|" separator
                if (token.trim().length() > 0) {
                    // ":=" is tested before "=" because it also contains "=", though both branches
                    // give a map.
                    if (token.contains(Value.MAPPED_VALUE_SEPARATOR_1)) {
                        return new Value(Value.VALUE_MAP, value);
                    } else if (token.contains(Value.MAPPED_VALUE_SEPARATOR_2)) {
                        return new Value(Value.VALUE_MAP, value);
                    } else {
                        return new Value(Value.VALUE_LIST, value);
                    }
                }
            }
        } else if (value.contains(Value.MAPPED_VALUE_SEPARATOR_1)) {
            return new Value(Value.VALUE_MAP, value);
        } else if (value.contains(Value.MAPPED_VALUE_SEPARATOR_2)) {
            return new Value(Value.VALUE_MAP, value);
        }

        // Reached with no separator at all, or when every "|" token is blank, such as "|||".
        return new Value(Value.VALUE_STRING, value);
    }
}
