// Stand-in for the app's backend (see StubServer): one parsed request (path segments, query,
// form fields, headers) with the readers of the app's x-filter-* headers.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class Req {
    final HttpExchange exchange;
    final String method;
    final String[] segments;
    /** The region named by an optional first path segment (usa/, can/, sea/ or an API host), or null. */
    final String region;
    final Map<String, String> query, form;

    Req(HttpExchange exchange, Map<String, String> prefixes) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] parts = path.isEmpty() ? new String[0] : path.split("/+");
        region = parts.length > 0 ? prefixes.get(parts[0].toLowerCase()) : null;
        segments = region == null ? parts : java.util.Arrays.copyOfRange(parts, 1, parts.length);
        query = decode(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? decode(new String(body, StandardCharsets.UTF_8)) : Map.of();
    }

    static Map<String, String> decode(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw new Fail(400, "Not a whole number: " + s);
        }
    }

    static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            throw new Fail(400, "Not a number: " + s);
        }
    }

    /** A header's value; empty counts as absent. */
    String header(String name) {
        String v = exchange.getRequestHeaders().getFirst(name);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    Integer intHeader(String name) {
        String v = header(name);
        return v == null ? null : parseInt(v);
    }

    int institutionId() {
        Integer id = intHeader("x-filter-institutionid");
        if (id == null) throw new Fail(400, "x-filter-institutionid is required");
        return id;
    }

    /** A comma list header as lower-case values; empty when absent. */
    Set<String> csv(String name) {
        Set<String> out = new LinkedHashSet<>();
        String v = header(name);
        if (v != null) for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim().toLowerCase());
        return out;
    }

    /** x-filter-startdate (ISO-8601) in epoch millis; now when absent. */
    long startDate() {
        String v = header("x-filter-startdate");
        if (v == null) return System.currentTimeMillis();
        try {
            return OffsetDateTime.parse(v).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw new Fail(400, "x-filter-startdate is not ISO-8601 with an offset: " + v);
        }
    }

    /** A point from the query (latitude, longitude), or null. */
    double[] point() {
        String lat = query.get("latitude"), lng = query.get("longitude");
        return lat == null || lng == null ? null : new double[] {parseDouble(lat), parseDouble(lng)};
    }

    int page() {
        return query.containsKey("page") ? parseInt(query.get("page")) : 1;
    }
}
