/*
 * Stand-in for the app's REST API and FMS lookup (the Home screen's backend): the playlist answers
 * are the data files under api/v1/playlists with ${BASE} replaced by this server's URL (so asset and
 * thumbnail URLs point here), and POST /lookup answers the FMS ids computed from the request's
 * identifiers. The settings answer is a plain data file.
 */
package backend;

import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HomeApi {

    private HomeApi() {
    }

    /** Registers the playlist and FMS handlers on the server. */
    public static BackendServer register(final BackendServer server) {
        server.handle("/api/v1/playlists", playlists(server));
        server.handle("/lookup", HomeApi::lookup);
        return server;
    }

    /** The playlists handler, for a caller that wraps it. */
    public static HttpHandler playlists(final BackendServer server) {
        return exchange -> servePlaylist(server, exchange);
    }

    private static void servePlaylist(final BackendServer server, final HttpExchange exchange) throws IOException {
        File file = new File(BackendServer.DATA, exchange.getRequestURI().getPath());
        if (file.isDirectory()) {
            file = new File(file, "index.json");
        }
        if (!file.isFile()) {
            BackendServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("${BASE}", server.url());
        BackendServer.send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * FMS lookup: the answer's ids are derived from the request. The advertising id is used only
     * when limit-ad-tracking ("device.lat") is off; otherwise the user id stands in.
     */
    @SuppressWarnings("unchecked")
    private static void lookup(final HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            BackendServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        final Map<String, Object> request;
        try (InputStream in = exchange.getRequestBody()) {
            request = (Map<String, Object>) new Moshi.Builder().build().adapter(Map.class)
                    .fromJson(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (final RuntimeException e) {
            BackendServer.send(exchange, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final Map<String, Object> ids = section(request, "identifiers");
        final Map<String, Object> device = section(request, "device");
        final String userId = (String) ids.get("userid");
        final String ifa = (String) ids.get("ifa");
        final boolean limited = device.get("lat") instanceof Number && ((Number) device.get("lat")).intValue() != 0;
        if (userId == null && (ifa == null || limited)) {
            BackendServer.send(exchange, 400, "text/plain", "no identifier".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final boolean byIfa = ifa != null && !limited;
        final String key = byIfa ? ifa : userId;
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("_fw_vcid2", "520311:" + hash(key).substring(0, 16));
        params.put("fms_vcid2type", byIfa ? "ifa" : "userid");
        params.put("fms_ramp_id", "XY" + hash("ramp:" + key).substring(0, 30));
        params.put("fms_hh_ramp_id", "XY" + hash("hh:" + key).substring(0, 30));
        params.put("fms_emailhash", "");
        params.put("fms_subscriberid", "");
        params.put("fms_ifa", byIfa ? ifa : "");
        params.put("fms_userid", userId == null ? "" : userId);
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("fms_id_ttl", "86400");
        answer.put("fms_params", params);
        BackendServer.send(exchange, 200, "application/json",
                new Moshi.Builder().build().adapter(Map.class).toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(final Map<String, Object> request, final String name) {
        final Object value = request == null ? null : request.get(name);
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String hash(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
