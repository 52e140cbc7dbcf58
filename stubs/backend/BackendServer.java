/*
 * Stand-in for the app's backend (REST API, FMS lookup, GraphQL, tracking configuration file and a
 * small test stream): a local HTTP server on this machine. GET answers with the file of the same
 * path under stubs/backend/data (a folder: its index.json); other requests go to the handler registered for their path.
 * The DAI live stream's playlist is a live window of the test video that moves on by one entry per request.
 * The app's base URLs point here through system properties (see README).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {

    public static final File DATA = new File("stubs/backend/data");

    private final HttpServer server;
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private final AtomicInteger liveSequence = new AtomicInteger();

    public BackendServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        handle("/graphql", new GraphQLHandler(new File(DATA, "news/content.json")));
        // three entries, a discontinuity between each: per request the first leaves, and both sequences go up by one
        handle("/media/live/local-dai-key/master.m3u8", exchange -> {
            final int sequence = liveSequence.getAndIncrement();
            send(exchange, 200, contentType(".m3u8"), ("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:2\n"
                    + "#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + sequence + "\n"
                    + "#EXT-X-MAP:URI=\"../../test/init.mp4\"\n" + String.join("#EXT-X-DISCONTINUITY\n",
                    Collections.nCopies(3, "#EXTINF:2.0,\n../../test/seg0.m4s\n"))).getBytes());
        });
    }

    /** Registers the handler of the requests whose path starts with the given prefix. */
    public BackendServer handle(final String prefix, final HttpHandler handler) {
        handlers.put(prefix, handler);
        return this;
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL of this server, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        for (Map.Entry<String, HttpHandler> entry : handlers.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                entry.getValue().handle(exchange);
                return;
            }
        }
        File file = new File(DATA, path);
        if (file.isDirectory()) {
            file = new File(file, "index.json");
        }
        if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes());
        }
    }

    public static void send(final HttpExchange exchange, final int status, final String type,
                            final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(final String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
