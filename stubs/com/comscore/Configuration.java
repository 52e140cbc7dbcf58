/*
 * Stand-in for the Comscore analytics SDK: the configuration that publisher clients are added to.
 */
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    private final List<String> publisherIds = new ArrayList<>();

    public void addClient(final PublisherConfiguration client) {
        publisherIds.add(client.getPublisherId());
    }

    List<String> getPublisherIds() {
        return publisherIds;
    }
}
