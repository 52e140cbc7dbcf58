/*
 * Stand-in for the Comscore analytics SDK: a publisher client's configuration and its builder.
 */
package com.comscore;

public class PublisherConfiguration {

    private final String publisherId;

    private PublisherConfiguration(final String publisherId) {
        this.publisherId = publisherId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public static class Builder {
        private String publisherId;

        public Builder publisherId(final String id) {
            this.publisherId = id;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(publisherId);
        }
    }
}
