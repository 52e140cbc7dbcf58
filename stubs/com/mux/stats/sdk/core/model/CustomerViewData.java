/*
 * Stand-in for the Mux Data SDK (com.mux.stats.sdk, not served by any registry): the view fields of
 * a Mux view (none are set by the player SDK).
 */
package com.mux.stats.sdk.core.model;

public class CustomerViewData extends CustomerFields {
}
