/*
 * Stand-in for the Mux Data SDK (com.mux.stats.sdk, not served by any registry): the player and
 * environment fields of a Mux view.
 */
package com.mux.stats.sdk.core.model;

/**
 * Setters store the player and environment fields of a Mux view under snake_case keys; a null
 * value removes the key.
 */
public class CustomerPlayerData extends CustomerFields {

    public void setPropertyKey(final String propertyKey) {
        put("property_key", propertyKey);
    }

    public void setPlayerName(final String playerName) {
        put("player_name", playerName);
    }

    public void setPlayerVersion(final String playerVersion) {
        put("player_version", playerVersion);
    }

    public void setViewerUserId(final String viewerUserId) {
        put("viewer_user_id", viewerUserId);
    }

    public void setPlayerInitTime(final Long playerInitTime) {
        put("player_init_time", playerInitTime);
    }

    public void setAdConfigVariant(final String adConfigVariant) {
        put("ad_config_variant", adConfigVariant);
    }

    public void setExperimentName(final String experimentName) {
        put("experiment_name", experimentName);
    }

    public void setPageType(final String pageType) {
        put("page_type", pageType);
    }

    public void setSubPropertyId(final String subPropertyId) {
        put("sub_property_id", subPropertyId);
    }
}
