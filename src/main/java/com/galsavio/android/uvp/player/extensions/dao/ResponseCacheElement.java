package com.galsavio.android.uvp.player.extensions.dao;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A cached network response: the response and a copy of its body, read when the element is made.
 *
 * @exclude
 */
public final class ResponseCacheElement {

    private final Response response;
    private final byte[] responseBody;

    /**
     * Throws if the body cannot be read.
     */
    public ResponseCacheElement(final Response response) throws IOException {
        this.response = response;
        final ResponseBody body = response.body();
        // Reading bytes() consumes and closes the response body, so callers must use
        // getResponseBody, not the response's own body. A response with no body stores null.
        this.responseBody = body == null ? null : body.bytes();
    }

    public Response getResponse() {
        return response;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }
}
