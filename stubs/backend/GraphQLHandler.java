/*
 * Stand-in for the news GraphQL endpoint of the app's backend: answers the app's two operations
 * from a content file (stubs/backend/data/news/content.json) chosen by the request's
 * operationName and variables. "Articles" gets the hero queue and the articles by category;
 * "ArticleDetails" gets the article whose id is the "nid" variable, or a GraphQL error.
 */
package backend;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphQLHandler implements HttpHandler {

    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    private final File content;

    public GraphQLHandler(final File content) {
        this.content = content;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final Map<?, ?> request;
        try (InputStream in = exchange.getRequestBody()) {
            request = (Map<?, ?>) JSON.fromJson(new String(readAll(in), StandardCharsets.UTF_8));
        }
        // "${BASE}" in the content stands for this server's own address (images, streams)
        final Map<?, ?> store = (Map<?, ?>) JSON.fromJson(
                new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8)
                        .replace("${BASE}", "http://" + exchange.getRequestHeaders().getFirst("Host")));
        final Map<String, Object> data = new LinkedHashMap<>();
        final Map<String, Object> answer = new LinkedHashMap<>();
        final Object operation = request.get("operationName");
        if ("Articles".equals(operation)) {
            data.put("queue", store.get("queue"));
            data.put("articlesList", store.get("articlesList"));
        } else if ("ArticleDetails".equals(operation)) {
            final Object nid = ((Map<?, ?>) request.get("variables")).get("nid");
            final String id = nid instanceof Number ? String.valueOf(((Number) nid).longValue()) : String.valueOf(nid);
            final Object article = ((Map<?, ?>) store.get("articleItems")).get(id);
            data.put("articleItem", article);
            if (article == null) {
                answer.put("errors", Collections.singletonList(
                        Collections.singletonMap("message", "No article with nid " + id)));
            }
        } else {
            answer.put("errors", Collections.singletonList(
                    Collections.singletonMap("message", "Unknown operation " + operation)));
        }
        answer.put("data", data.isEmpty() ? null : data);
        BackendServer.send(exchange, 200, "application/json",
                JSON.serializeNulls().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
