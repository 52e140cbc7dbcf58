/*
 * Stand-in for the Mux Data SDK (com.mux.stats.sdk, not served by any registry): the common part of
 * the customer data classes, a named set of fields that the SDK adds to the view it records.
 */
package com.mux.stats.sdk.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CustomerFields {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    void put(final String name, final Object value) {
        if (value == null) {
            fields.remove(name);
        } else {
            fields.put(name, value);
        }
    }

    Object get(final String name) {
        return fields.get(name);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
