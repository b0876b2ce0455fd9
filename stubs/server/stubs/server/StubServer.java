// Stand-in for the app's backend: a small HTTP server on the loopback address that answers the
// 33 endpoints of app/network/CorqApi from the seed data in stubs/server/seed.json, plus a plain
// stand-in for the institution sign-in page. Not the real service; only what the app calls.
//
// Settings (system properties): stub.port (default 8080, 0 = a free port), stub.data (the seed
// file, default stubs/server/seed.json). One server serves every region; a base URL may add a
// region prefix (usa/, can/, sea/, or an API host of the app such as api-ca.example/, listed in
// the seed's apiHosts) that limits the cross-campus searches to that region.
// Tests: StubServer s = StubServer.start(0); s.baseUrl() ...; s.stop();
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Backend.*;

public final class StubServer {
    interface Handler {
        Object handle(Req r, String[] params);
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.isEmpty() ? new String[0] : pattern.split("/");
            this.handler = handler;
        }

        /** The values of the {…} segments (numbers only), or null when the path does not match. */
        String[] match(Req r) {
            if (!method.equals(r.method) || pattern.length != r.segments.length) return null;
            List<String> params = new ArrayList<>();
            for (int k = 0; k < pattern.length; k++) {
                if (pattern[k].startsWith("{")) {
                    if (!r.segments[k].matches("-?[0-9.]+(E-?[0-9]+)?")) return null;
                    params.add(r.segments[k]);
                } else if (!pattern[k].equalsIgnoreCase(r.segments[k])) {
                    return null;
                }
            }
            return params.toArray(new String[0]);
        }
    }

    private final HttpServer http;
    private final Backend data;
    private final Gson gson = new Gson();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, String> prefixes = new HashMap<>();

    private StubServer(int port, JsonObject seed) throws IOException {
        data = new Backend(seed);
        for (String region : new String[] {"USA", "CAN", "SEA"}) prefixes.put(region.toLowerCase(), region);
        seed.getAsJsonObject("apiHosts").entrySet().forEach(h -> prefixes.put(h.getKey(), h.getValue().getAsString()));
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server with fresh data from the seed file on the port (0 = a free port). */
    public static StubServer start(int port) throws IOException {
        String file = System.getProperty("stub.data", "stubs/server/seed.json");
        return new StubServer(port, JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://<loopback>:<port>/ : the base URL for every region. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port() + "/";
    }

    /** The base URL with a region prefix (USA, CAN, SEA), for region clients that must not see each other's campuses. */
    public String baseUrl(String region) {
        return baseUrl() + region.toLowerCase() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.getInteger("stub.port", 8080));
        System.out.println("Stand-in backend at " + server.baseUrl());
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            Req r = new Req(ex, prefixes);
            body = null;
            for (Route route : routes) {
                String[] params = route.match(r);
                if (params != null) {
                    body = route.handler.handle(r, params);
                    break;
                }
            }
            if (body == null) throw new Fail(404, "No endpoint " + r.method + " " + ex.getRequestURI().getPath());
        } catch (Fail f) {
            status = f.status;
            JsonObject o = new JsonObject();
            o.addProperty("isValid", false);
            o.add("errors", one(f.getMessage()));
            body = o;
        } catch (RuntimeException e) {
            status = 500;
            JsonObject o = new JsonObject();
            o.add("errors", one(String.valueOf(e)));
            body = o;
        }
        if (body instanceof URI) {
            ex.getResponseHeaders().set("Location", body.toString());
            reply(ex, 302, "text/html", "<html><body><a href=\"" + body + "\">Continue</a></body></html>");
        } else {
            reply(ex, status, "application/json; charset=utf-8", body instanceof JsonElement ? body.toString() : gson.toJson(body));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject user(Req r) {
        String token = r.header("__ClapAuthorize");
        JsonObject u = token == null ? null : data.userByToken(token);
        if (u == null) throw new Fail(401, "Unknown or missing __ClapAuthorize token");
        Integer member = r.intHeader("x-filter-communitymemberid");
        if (member != null && member != 0 && member != member(u)) throw new Fail(400, "x-filter-communitymemberid is not the token's member");
        return u;
    }

    private JsonObject userOrNull(Req r) {
        return r.header("__ClapAuthorize") == null ? null : user(r);
    }

    private JsonObject inst(Req r) {
        return data.institution(r.institutionId());
    }

    private JsonObject eventAt(Req r, String id) {
        JsonObject e = data.event(Req.parseInt(id));
        if (i(e, "institutionId") != r.institutionId()) throw new Fail(404, "No event " + id + " at this institution");
        return e;
    }

    private boolean ofInst(JsonObject e, JsonObject inst) {
        return i(e, "institutionId") == i(inst, "id");
    }

    /** The point distance filters measure from: the query's, else the campus. */
    private double[] centre(Req r, JsonObject inst) {
        double[] p = r.point();
        return p != null ? p : new double[] {inst.get("latitude").getAsDouble(), inst.get("longitude").getAsDouble()};
    }

    private boolean eventInRegion(Req r, JsonObject e) {
        return inRegion(data.institution(i(e, "institutionId")), r.region);
    }

    /** events/{radius}/near/me/{lat}/{lng} and events/{radius}/from/{lat}/{lng}/30: a time window around a point. */
    private JsonArray nearby(Req r, String[] p, JsonObject user, int limit) {
        long from = r.startDate();
        Integer hours = r.intHeader("x-filter-time");
        List<JsonObject> found = data.select(r, e -> eventInRegion(r, e) && data.visibleTo(e, user),
                hours == null ? null : from + hours * 3600_000L,
                new double[] {Req.parseDouble(p[1]), Req.parseDouble(p[2])}, Req.parseDouble(p[0]));
        return data.list(found.subList(0, Math.min(limit, found.size())));
    }

    private Object eventList(Req r, boolean signedIn, boolean attending, boolean distance) {
        JsonObject inst = inst(r), user = signedIn ? user(r) : null;
        List<JsonObject> found = data.select(r, e -> ofInst(e, inst) && data.visibleTo(e, user)
                        && (!attending || isAttending(e, user)), null, distance ? centre(r, inst) : null, null);
        return data.page(found, r.page());
    }

    private boolean isAttending(JsonObject e, JsonObject user) {
        JsonObject rsvp = data.rsvpOf(i(e, "id"), member(user));
        return rsvp != null && "yes".equals(s(rsvp, "response"));
    }

    private void routes() {
        // literal paths first, so that events/at is not read as events/{page}
        route("GET", "version/min", (r, p) -> data.seed.get("versions"));
        route("GET", "user", (r, p) -> userJson(user(r)));
        route("GET", "branches", (r, p) -> inst(r).get("branches"));
        route("GET", "events/category", (r, p) -> inst(r).get("eventCategories"));
        route("GET", "organizations/category", (r, p) -> inst(r).get("orgCategories"));
        route("GET", "events/at", (r, p) -> eventList(r, false, false, true));
        route("GET", "events/for/me", (r, p) -> eventList(r, true, false, false));
        route("GET", "events/for/me/at", (r, p) -> eventList(r, true, false, true));
        route("GET", "events/next/for/me", (r, p) -> eventList(r, true, true, false));
        route("GET", "events/next/for/me/at", (r, p) -> eventList(r, true, true, true));
        route("GET", "events/{page}", (r, p) -> {
            JsonObject inst = inst(r);
            return data.page(data.select(r, e -> ofInst(e, inst) && data.visibleTo(e, null), null, null, null), Req.parseInt(p[0]));
        });
        route("GET", "events/{id}/details", (r, p) -> data.eventDetails(eventAt(r, p[0])));
        route("GET", "events/{id}/rsvp", (r, p) -> data.rsvpSettings(eventAt(r, p[0]), userOrNull(r)));
        route("POST", "events/rsvp", (r, p) -> data.saveRsvp(r, user(r), null));
        route("PUT", "events/rsvp/{id}", (r, p) -> data.saveRsvp(r, user(r), Req.parseInt(p[0])));
        route("GET", "events/{radius}/near/me/{lat}/{lng}", (r, p) -> nearby(r, p, user(r), Integer.MAX_VALUE));
        route("GET", "events/{radius}/from/{lat}/{lng}/{max}", (r, p) -> nearby(r, p, null, Req.parseInt(p[3])));

        route("GET", "organizations", (r, p) -> {
            JsonObject inst = inst(r);
            JsonArray a = new JsonArray();
            data.orgs.stream().filter(o -> i(o, "institutionId") == i(inst, "id"))
                    .sorted((x, y) -> s(x, "name").compareToIgnoreCase(s(y, "name")))
                    .forEach(o -> a.add(orgJson(o)));
            return a;
        });
        route("GET", "organizations/memberships", (r, p) -> data.memberships(user(r), r.institutionId(), false));
        route("GET", "organizations/memberships/refresh", (r, p) -> data.memberships(user(r), r.institutionId(), true));
        route("GET", "organizations/{id}/details", (r, p) -> data.orgDetails(data.org(Req.parseInt(p[0]), r.institutionId())));
        route("GET", "organizations/{id}/associations", (r, p) -> {
            JsonObject u = user(r);
            return data.associations(data.org(Req.parseInt(p[0]), r.institutionId()), u);
        });
        route("POST", "organizations/{id}/join", (r, p) -> {
            JsonObject u = user(r);
            return data.join(data.org(Req.parseInt(p[0]), r.institutionId()), u);
        });
        route("GET", "organizations/{id}/events", (r, p) -> {
            int id = i(data.org(Req.parseInt(p[0]), r.institutionId()), "id");
            return data.list(data.select(r, e -> data.visibleTo(e, null)
                    && (i(e, "org") == id || has(e, "cohosts", id)), null, null, null));
        });
        route("POST", "organizations/{id}/contact", (r, p) -> contact(r, p[0]));

        route("GET", "institutions/findbyhost", (r, p) -> institutionJson(data.institutionByHost(r.query.get("name"))));
        route("GET", "institutions/details", (r, p) -> {
            String loc = r.query.get("locationId"), id = r.query.get("institutionId");
            if (loc == null && id == null) throw new Fail(400, "locationId or institutionId is required");
            for (JsonObject inst : data.institutions)
                if ((loc == null || i(inst, "locationId") == Req.parseInt(loc)) && (id == null || i(inst, "id") == Req.parseInt(id)))
                    return institutionJson(inst);
            throw new Fail(404, "No such institution");
        });
        route("GET", "institutions/findbyname", (r, p) -> {
            String name = r.query.getOrDefault("name", "").trim().toLowerCase();
            double[] at = r.point();
            JsonArray a = new JsonArray();
            data.institutions.stream().filter(in -> inRegion(in, r.region) && s(in, "name").toLowerCase().contains(name))
                    .forEach(in -> a.add(institutionResult(in, s(in, "name").toLowerCase().startsWith(name) ? 1.0 : 0.5,
                            at == null ? 0 : miles(at[0], at[1], in.get("latitude").getAsDouble(), in.get("longitude").getAsDouble()))));
            return a;
        });
        route("GET", "institutions/near/{lng}/{lat}", (r, p) -> {
            double lng = Req.parseDouble(p[0]), lat = Req.parseDouble(p[1]);
            JsonArray a = new JsonArray();
            data.institutions.stream().filter(in -> inRegion(in, r.region))
                    .map(in -> institutionResult(in, 1.0, miles(lat, lng, in.get("latitude").getAsDouble(), in.get("longitude").getAsDouble())))
                    .filter(o -> o.get("distance").getAsDouble() <= NEAR_MILES)
                    .sorted((x, y) -> Double.compare(x.get("distance").getAsDouble(), y.get("distance").getAsDouble()))
                    .forEach(a::add);
            return a;
        });

        route("GET", "eventpass", (r, p) -> {
            JsonObject rsvp = data.nextPass(user(r));
            if (rsvp == null) throw new Fail(404, "No upcoming event to pass into");
            JsonObject o = data.eventJson(data.event(i(rsvp, "eventId")));
            o.addProperty("issuanceId", "EP-" + i(rsvp, "id"));
            o.addProperty("isRevoked", false);
            return o;
        });
        route("GET", "eventpass/settings", (r, p) -> {
            JsonObject u = user(r), inst = data.institution(i(u, "institutionId"));
            JsonObject o = new JsonObject();
            o.addProperty("institutionId", i(inst, "id"));
            o.addProperty("description", "Event pass for " + s(inst, "name"));
            o.addProperty("logoText", s(inst, "name"));
            o.addProperty("retinaLogoFullPath", "logo-" + i(inst, "id") + "@2x.png");
            o.add("accentColor", inst.get("accentColor"));
            o.addProperty("eventPassAvailable", data.nextPass(u) != null);
            return o;
        });
        route("GET", "eventpass/android/settings", (r, p) -> {
            JsonObject inst = data.institution(i(user(r), "institutionId"));
            JsonObject o = new JsonObject();
            o.addProperty("issuerId", "issuer-" + i(inst, "id"));
            o.addProperty("loyaltyClassId", "eventpass-" + i(inst, "id"));
            o.addProperty("issuerName", s(inst, "name"));
            o.addProperty("programName", s(inst, "name") + " Event Pass");
            return o;
        });
        route("GET", "eventpass/android/pass", (r, p) -> {
            JsonObject u = user(r), rsvp = data.nextPass(u), o = new JsonObject(), barcode = new JsonObject();
            int m = member(u);
            o.addProperty("id", "card-" + m);
            o.addProperty("classId", "eventpass-" + i(u, "institutionId"));
            o.addProperty("accountName", fullName(u));
            o.addProperty("accountId", String.valueOf(m));
            o.addProperty("state", rsvp == null ? "inactive" : "active");
            o.addProperty("version", (int) data.rsvps.stream().filter(x -> i(x, "communityMemberId") == m).count());
            barcode.addProperty("type", "QR_CODE");
            barcode.addProperty("value", rsvp == null ? "member-" + m : "EP-" + i(rsvp, "id"));
            barcode.addProperty("alternateText", String.valueOf(m));
            o.add("barcode", barcode);
            return o;
        });

        route("GET", "mobileauthentication/token", (r, p) -> signIn(r));
    }

    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private Object contact(Req r, String id) {
        JsonObject u = user(r), org = data.org(Req.parseInt(id), r.institutionId());
        Map<String, String> f = r.form;
        if (f.getOrDefault("subject", "").trim().isEmpty() || f.getOrDefault("body", "").trim().isEmpty())
            throw new Fail(400, "subject and body are required");
        JsonObject msg = new JsonObject();
        f.forEach(msg::addProperty);
        msg.addProperty("organizationId", i(org, "id"));
        msg.addProperty("senderId", String.valueOf(member(u)));
        msg.addProperty("senderName", f.getOrDefault("senderName", fullName(u)));
        msg.addProperty("senderEmail", f.getOrDefault("senderEmail", s(u, "email")));
        data.contacts.add(msg);
        return msg;
    }

    /**
     * Sign-in stand-in: no real sign-in. Redirects to http://localhost:8000/?code=<token> for the
     * user named by ?user= (member id) of the institution named by the Host header or ?host=
     * (default: its first user).
     */
    private Object signIn(Req r) {
        String host = r.query.getOrDefault("host", r.exchange.getRequestHeaders().getFirst("Host"));
        JsonObject inst = null;
        try {
            inst = data.institutionByHost(host == null ? null : host.replaceAll(":\\d+$", ""));
        } catch (Fail unknownHost) {
            // loopback address: any institution
        }
        String wanted = r.query.get("user");
        for (JsonObject u : data.users) {
            if ((inst == null || i(u, "institutionId") == i(inst, "id"))
                    && (wanted == null || String.valueOf(member(u)).equals(wanted)))
                return URI.create("http://localhost:8000/?code=" + URLEncoder.encode(s(u, "token"), StandardCharsets.UTF_8));
        }
        throw new Fail(404, "No such user at this institution");
    }
}
