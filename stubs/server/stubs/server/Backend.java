// Stand-in for the app's backend (the REST API that app/network/CorqApi calls): the data and rules
// behind StubServer. Seeded from stubs/server/seed.json; RSVPs, joins and contact messages live in
// memory for the life of the server. Not the real service.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class Backend {
    static final int PAGE_SIZE = 5;
    static final double NEAR_MILES = 100;

    final JsonObject seed;
    final List<JsonObject> institutions = new ArrayList<>(), users = new ArrayList<>(), orgs = new ArrayList<>(),
            events = new ArrayList<>(), rsvps = new ArrayList<>(), contacts = new ArrayList<>();
    private final Map<Integer, List<Integer>> membershipCache = new HashMap<>();
    private int nextRsvpId = 90001;
    /**
     * An event's flyer: the picture as a file of this machine. The flyer screen adds the image host's
     * size parameters to the URL, which a data URL cannot take and a file URL leaves out.
     */
    final String flyer;

    Backend(JsonObject seed) throws IOException {
        this.seed = seed;
        Path flyerFile = Files.createTempFile("stub-flyer", ".png");
        flyerFile.toFile().deleteOnExit();
        flyer = Files.write(flyerFile, Base64.getDecoder().decode(PICTURE.substring(PICTURE.indexOf(',') + 1))).toUri().toString();
        add(institutions, "institutions");
        add(users, "users");
        add(orgs, "organizations");
        add(events, "events");
        Instant today = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant();
        for (JsonObject e : events) {
            Instant start = today.plus(i(e, "day"), ChronoUnit.DAYS).plus(i(e, "hour"), ChronoUnit.HOURS);
            e.addProperty("_start", start.toEpochMilli());
            e.addProperty("_end", start.plus(i(e, "hours"), ChronoUnit.HOURS).toEpochMilli());
        }
        for (JsonElement r : seed.getAsJsonArray("rsvps")) {
            JsonObject o = r.getAsJsonObject().deepCopy();
            o.addProperty("id", nextRsvpId++);
            rsvps.add(o);
        }
    }

    private void add(List<JsonObject> to, String key) {
        for (JsonElement e : seed.getAsJsonArray(key)) to.add(e.getAsJsonObject());
    }

    // ---- small JSON helpers

    static int i(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static boolean has(JsonObject o, String k, int v) {
        JsonArray a = o.getAsJsonArray(k);
        if (a != null) for (JsonElement e : a) if (e.getAsInt() == v) return true;
        return false;
    }

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k)) o.add(k, from.get(k));
        return o;
    }

    static JsonObject find(List<JsonObject> list, String key, int value) {
        for (JsonObject o : list) if (i(o, key) == value) return o;
        return null;
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- institutions

    JsonObject institution(int id) {
        JsonObject inst = find(institutions, "id", id);
        if (inst == null) throw new Fail(404, "No institution " + id);
        return inst;
    }

    static JsonObject institutionJson(JsonObject inst) {
        return pick(inst, "id", "name", "hostname", "longitude", "latitude", "hasCollegiatelink", "hasMobileCheckins",
                "regionCode", "locationId", "hasRsvpQuestions");
    }

    static JsonObject institutionResult(JsonObject inst, double score, double distance) {
        JsonObject o = pick(inst, "name", "longitude", "latitude", "regionCode");
        o.addProperty("id", i(inst, "locationId"));
        o.addProperty("institutionId", i(inst, "id"));
        o.addProperty("score", score);
        o.addProperty("distance", distance);
        return o;
    }

    static boolean inRegion(JsonObject inst, String region) {
        return region == null || region.equalsIgnoreCase(s(inst, "regionCode"));
    }

    JsonObject institutionByHost(String host) {
        if (host == null || host.isEmpty()) throw new Fail(400, "name is required");
        String h = host.toLowerCase();
        for (JsonObject inst : institutions) if (h.equals(s(inst, "hostname"))) return inst;
        for (JsonObject inst : institutions) if (h.contains(s(inst, "hostname")) || s(inst, "hostname").contains(h)) return inst;
        throw new Fail(404, "No institution at " + host);
    }

    // ---- users

    JsonObject userByToken(String token) {
        for (JsonObject u : users) if (s(u, "token").equals(token)) return u;
        return null;
    }

    static int member(JsonObject user) {
        return i(user, "communityMemberId");
    }

    static String fullName(JsonObject u) {
        return s(u, "firstName") + " " + s(u, "lastName");
    }

    static JsonObject userJson(JsonObject u) {
        JsonObject o = pick(u, "communityMemberId", "firstName", "lastName", "branchAffiliations");
        o.addProperty("name", fullName(u));
        o.addProperty("preferredFirstName", s(u, "firstName"));
        return o;
    }

    // ---- organizations

    JsonObject org(int id, int institutionId) {
        JsonObject o = find(orgs, "id", id);
        if (o == null || i(o, "institutionId") != institutionId) throw new Fail(404, "No organization " + id);
        return o;
    }

    static boolean isMember(JsonObject org, int member) {
        return has(org, "members", member);
    }

    /** Every picture: a 2x2 PNG as a data URL, which the app's image loader reads without a host. */
    static final String PICTURE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGOQi1oBRAwQCgAdZgSBa2165QAAAABJRU5ErkJggg==";

    static JsonObject orgJson(JsonObject o) {
        JsonObject j = pick(o, "id", "name", "shortName", "websiteKey", "branchId", "tags");
        j.addProperty("profilePicture", PICTURE);
        return j;
    }

    JsonObject orgDetails(JsonObject o) {
        JsonObject j = orgJson(o), inst = institution(i(o, "institutionId"));
        j.add("description", o.get("description"));
        j.add("showJoinLink", o.get("showJoinLink"));
        j.addProperty("memberCount", o.getAsJsonArray("members").size());
        j.addProperty("profilePicturePath", PICTURE);
        j.add("community", community(inst));
        JsonObject contact = find(users, "communityMemberId", i(o, "primaryContact"));
        if (contact != null) {
            JsonObject c = pick(userJson(contact), "communityMemberId", "name", "firstName", "lastName");
            c.addProperty("profileImagePath", PICTURE);
            j.add("primaryContact", c);
        }
        j.add("categories", categories(inst.getAsJsonArray("orgCategories"), o.getAsJsonArray("tags")));
        return j;
    }

    static JsonArray categories(JsonArray all, JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement c : all) if (ids.contains(c.getAsJsonObject().get("id"))) out.add(c);
        return out;
    }

    static JsonObject community(JsonObject inst) {
        JsonObject c = pick(inst, "name", "regionCode");
        c.addProperty("institutionId", i(inst, "id"));
        c.addProperty("hostname", s(inst, "hostname"));
        return c;
    }

    /** The member's organizations of an institution, as refreshed last (first call: now). */
    JsonArray memberships(JsonObject user, int institutionId, boolean refresh) {
        int m = member(user);
        if (refresh || !membershipCache.containsKey(m)) {
            List<Integer> ids = new ArrayList<>();
            for (JsonObject o : orgs) if (isMember(o, m)) ids.add(i(o, "id"));
            membershipCache.put(m, ids);
        }
        JsonArray out = new JsonArray();
        for (int id : membershipCache.get(m)) {
            JsonObject o = find(orgs, "id", id);
            if (i(o, "institutionId") == institutionId) out.add(orgJson(o));
        }
        return out;
    }

    JsonObject associations(JsonObject org, JsonObject user) {
        JsonObject out = new JsonObject();
        for (String k : new String[] {"members", "requests", "invites"}) {
            JsonArray a = new JsonArray();
            if (has(org, k, member(user))) {
                JsonObject entry = new JsonObject();
                entry.addProperty("organizationId", i(org, "id"));
                entry.addProperty("communityMemberId", member(user));
                a.add(entry);
            }
            out.add(k.equals("members") ? "memberships" : k, a);
        }
        return out;
    }

    JsonObject join(JsonObject org, JsonObject user) {
        int m = member(user);
        JsonObject res = new JsonObject(), item = new JsonObject();
        String error = null;
        boolean approved = false, requested = false;
        if (i(user, "institutionId") != i(org, "institutionId")) {
            error = "You are not a member of this campus.";
        } else if (isMember(org, m)) {
            approved = true;
        } else if (has(org, "invites", m)) {
            remove(org.getAsJsonArray("invites"), m);
            org.getAsJsonArray("members").add(m);
            approved = true;
        } else if (has(org, "requests", m)) {
            requested = true;
        } else if (!b(org, "showJoinLink")) {
            error = "This organization is not taking new members.";
        } else {
            approved = b(org, "autoApprove");
            requested = !approved;
            org.getAsJsonArray(approved ? "members" : "requests").add(m);
        }
        res.addProperty("isValid", error == null);
        if (error != null) res.add("errors", one(error));
        item.addProperty("membershipApproved", approved);
        item.addProperty("membershipRequested", requested);
        res.add("item", item);
        return res;
    }

    private static void remove(JsonArray a, int v) {
        for (int k = a.size() - 1; k >= 0; k--) if (a.get(k).getAsInt() == v) a.remove(k);
    }

    static JsonArray one(String message) {
        JsonArray a = new JsonArray();
        a.add(message);
        return a;
    }

    // ---- events

    JsonObject event(int id) {
        JsonObject e = find(events, "id", id);
        if (e == null) throw new Fail(404, "No event " + id);
        return e;
    }

    static long start(JsonObject e) {
        return e.get("_start").getAsLong();
    }

    static long end(JsonObject e) {
        return e.get("_end").getAsLong();
    }

    boolean visibleTo(JsonObject e, JsonObject user) {
        return !b(e, "membersOnly") || (user != null && isMember(find(orgs, "id", i(e, "org")), member(user)));
    }

    JsonObject eventJson(JsonObject e) {
        JsonObject j = pick(e, "id", "name", "location", "theme", "coordinates");
        JsonObject inst = institution(i(e, "institutionId"));
        j.addProperty("startsOn", Instant.ofEpochMilli(start(e)).toString());
        if (e.has("hours")) j.addProperty("endsOn", Instant.ofEpochMilli(end(e)).toString()); // none: no end time
        j.add("community", community(inst));
        j.add("regionCode", inst.get("regionCode"));
        j.add("organization", orgJson(find(orgs, "id", i(e, "org"))));
        JsonArray cohosts = new JsonArray();
        for (JsonElement c : e.getAsJsonArray("cohosts")) cohosts.add(orgJson(find(orgs, "id", c.getAsInt())));
        j.add("cohosts", cohosts);
        return j;
    }

    JsonObject eventDetails(JsonObject e) {
        JsonObject j = eventJson(e);
        j.add("description", e.get("description"));
        j.add("benefits", e.get("benefits"));
        j.add("address", e.get("address"));
        j.add("onlineLocation", e.get("onlineLocation"));
        j.add("onlineLocationInstructions", e.get("onlineLocationInstructions"));
        if (b(e, "flyer")) j.addProperty("flyerImageFullPath", flyer);
        j.add("categories", categories(institution(i(e, "institutionId")).getAsJsonArray("eventCategories"),
                e.getAsJsonArray("categories")));
        return j;
    }

    /** Events passing base and the x-filter-* headers of the request, sorted by start and end. */
    List<JsonObject> select(Req r, Predicate<JsonObject> base, Long until, double[] centre, Double radius) {
        long from = r.startDate();
        Set<String> benefits = r.csv("x-filter-benefit"), themes = r.csv("x-filter-theme"),
                branches = r.csv("x-filter-branchid"), cats = r.csv("x-filter-categoryid");
        boolean online = "true".equalsIgnoreCase(r.header("x-filter-isonline"));
        String query = r.header("x-filter-query") == null ? null : r.header("x-filter-query").toLowerCase();
        Integer dist = r.intHeader("x-filter-distance"), min = r.intHeader("x-filter-distance-min"),
                max = r.intHeader("x-filter-distance-max");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : events) {
            if (!base.test(e) || end(e) < from || (until != null && start(e) > until)) continue;
            if (!benefits.isEmpty() && !anyIn(e.getAsJsonArray("benefits"), benefits)) continue;
            if (!themes.isEmpty() && !themes.contains(s(e, "theme").toLowerCase())) continue;
            if (!branches.isEmpty() && !branches.contains(String.valueOf(i(find(orgs, "id", i(e, "org")), "branchId")))) continue;
            if (!cats.isEmpty() && !anyIn(e.getAsJsonArray("categories"), cats)) continue;
            if (online && !b(e, "online")) continue;
            if (query != null && !(s(e, "name") + " " + s(e, "description") + " " + s(e, "location")).toLowerCase().contains(query)) continue;
            if (centre != null && (radius != null || dist != null || min != null || max != null)) {
                JsonArray c = e.getAsJsonArray("coordinates");
                if (c == null) continue;
                double m = miles(centre[0], centre[1], c.get(1).getAsDouble(), c.get(0).getAsDouble());
                if (radius != null && m > radius) continue;
                if (radius == null && (min != null || max != null)
                        ? (min != null && m < min) || (max != null && m > max) : dist != null && m > dist) continue;
            }
            out.add(e);
        }
        out.sort(Comparator.comparingLong(Backend::start).thenComparingLong(Backend::end));
        return out;
    }

    private static boolean anyIn(JsonArray values, Set<String> wanted) {
        for (JsonElement v : values) if (wanted.contains(v.getAsString().toLowerCase())) return true;
        return false;
    }

    JsonObject page(List<JsonObject> list, int page) {
        if (page < 1) throw new Fail(400, "page starts at 1");
        JsonObject o = new JsonObject();
        JsonArray results = new JsonArray();
        for (int k = (page - 1) * PAGE_SIZE; k < Math.min(list.size(), page * PAGE_SIZE); k++) results.add(eventJson(list.get(k)));
        o.addProperty("page", page);
        o.addProperty("totalPages", (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        o.add("results", results);
        return o;
    }

    JsonArray list(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject e : list) a.add(eventJson(e));
        return a;
    }

    // ---- RSVPs

    JsonObject rsvpOf(int eventId, int member) {
        for (JsonObject r : rsvps) if (i(r, "eventId") == eventId && i(r, "communityMemberId") == member) return r;
        return null;
    }

    private static int seats(JsonObject settings, JsonObject rsvp) {
        return 1 + (b(settings, "includeGuests") ? i(rsvp, "guests") : 0);
    }

    /** Yes-RSVPs past the cap, in order of arrival, wait. Returns {taken seats, guests, attendees} and fills waiting. */
    int[] count(JsonObject e, Set<Integer> waiting) {
        JsonObject st = e.getAsJsonObject("rsvp");
        int used = 0, guests = 0, people = 0;
        for (JsonObject r : rsvps) {
            if (i(r, "eventId") != i(e, "id") || !"yes".equals(s(r, "response"))) continue;
            if (st.has("cap") && used + seats(st, r) > i(st, "cap")) {
                waiting.add(i(r, "id"));
            } else {
                used += seats(st, r);
                guests += i(r, "guests");
                people++;
            }
        }
        return new int[] {used, guests, people};
    }

    String actionStatus(JsonObject e, JsonObject user) {
        boolean allowed = e.has("rsvp") && user != null && end(e) > System.currentTimeMillis()
                && i(user, "institutionId") == i(e, "institutionId") && visibleTo(e, user);
        return allowed ? "Allowed" : "NotAllowed";
    }

    JsonObject rsvpSettings(JsonObject e, JsonObject user) {
        JsonObject o = new JsonObject(), st = e.has("rsvp") ? e.getAsJsonObject("rsvp") : new JsonObject();
        Set<Integer> waiting = new HashSet<>();
        int[] c = e.has("rsvp") ? count(e, waiting) : new int[3];
        o.addProperty("eventId", i(e, "id"));
        o.addProperty("actionStatus", actionStatus(e, user));
        o.addProperty("totalUsersRsvped", c[2]);
        o.addProperty("totalGuestsRsvped", c[1]);
        o.add("totalRsvpsAllowed", st.has("cap") ? st.get("cap") : JsonNull.INSTANCE);
        if (st.has("cap")) o.addProperty("spotsAvailable", Math.max(0, i(st, "cap") - c[0]));
        o.addProperty("waitlistCount", waiting.size());
        o.addProperty("includeGuestsTowardsRsvpCap", b(st, "includeGuests"));
        o.addProperty("shouldShowRemainingRsvpCount", b(st, "showRemaining"));
        o.addProperty("shouldAllowGuests", b(st, "allowGuests"));
        o.addProperty("totalGuestsAllowedPerRsvp", i(st, "guestsPerRsvp"));
        o.addProperty("organizationRepresentationEnabled", b(st, "orgRep"));
        o.addProperty("organizationRepresentationRequired", b(st, "orgRepRequired"));
        if (st.has("questions")) o.addProperty("questions", seed.getAsJsonObject("forms").get(s(st, "questions")).toString());
        JsonObject mine = user == null ? null : rsvpOf(i(e, "id"), member(user));
        if (mine != null) {
            JsonObject r = pick(mine, "id", "guests", "response", "rsvpNotifyType", "answers", "organizationIds");
            r.addProperty("isWaitListed", waiting.contains(i(mine, "id")));
            o.add("rsvp", r);
        }
        return o;
    }

    /** Creates (id null) or updates an RSVP from the form fields; the reply is {isValid, errors}. */
    JsonObject saveRsvp(Req r, JsonObject user, Integer id) {
        int m = member(user);
        Map<String, String> f = r.form;
        JsonObject mine = null;
        if (id != null) {
            for (JsonObject x : rsvps) if (i(x, "id") == id && i(x, "communityMemberId") == m) mine = x;
            if (mine == null) mine = rsvpOf(event(id).get("id").getAsInt(), m); // an event id in the path
        }
        String eventField = f.get("eventId");
        if (mine == null && eventField == null && id == null) throw new Fail(400, "eventId is required");
        JsonObject e = mine != null ? event(i(mine, "eventId")) : event(id != null ? id : Req.parseInt(eventField));
        if (i(e, "institutionId") != r.institutionId()) throw new Fail(404, "No event " + i(e, "id") + " at this institution");
        if (mine == null) mine = rsvpOf(i(e, "id"), m);

        List<String> errors = new ArrayList<>();
        JsonObject st = e.getAsJsonObject("rsvp");
        String response = f.getOrDefault("response", mine != null ? s(mine, "response") : "yes").toLowerCase();
        int guests = f.containsKey("guests") ? Req.parseInt(f.get("guests")) : mine != null ? i(mine, "guests") : 0;
        List<Integer> orgIds = new ArrayList<>();
        if (f.containsKey("organizationIds")) {
            for (String s : f.get("organizationIds").replaceAll("[\\[\\] ]", "").split(","))
                if (!s.isEmpty()) orgIds.add(Req.parseInt(s));
        } else if (mine != null && mine.has("organizationIds")) {
            for (JsonElement x : mine.getAsJsonArray("organizationIds")) orgIds.add(x.getAsInt());
        }
        String answers = f.containsKey("answers") ? f.get("answers") : mine != null ? s(mine, "answers") : null;

        if (!"Allowed".equals(actionStatus(e, user))) errors.add("You cannot RSVP to this event.");
        else if (!response.equals("yes") && !response.equals("no")) errors.add("The response must be yes or no.");
        else if (response.equals("yes")) {
            if (guests < 0 || (guests > 0 && !b(st, "allowGuests"))) errors.add("Guests are not allowed for this event.");
            else if (guests > i(st, "guestsPerRsvp")) errors.add("You can bring at most " + i(st, "guestsPerRsvp") + " guest(s).");
            if (b(st, "orgRepRequired") && orgIds.isEmpty()) errors.add("Choose an organization to represent.");
            for (int oid : orgIds) {
                JsonObject o = find(orgs, "id", oid);
                if (o == null || !isMember(o, m)) errors.add("You are not a member of organization " + oid + ".");
            }
            if (st.has("questions")) errors.addAll(checkAnswers(seed.getAsJsonObject("forms").getAsJsonObject(s(st, "questions")), answers));
            if (st.has("cap") && !b(st, "waitlist")) {
                Set<Integer> waiting = new HashSet<>();
                int used = count(e, waiting)[0];
                if (mine != null && "yes".equals(s(mine, "response")) && !waiting.contains(i(mine, "id"))) used -= seats(st, mine);
                JsonObject probe = new JsonObject();
                probe.addProperty("guests", guests);
                if (used + seats(st, probe) > i(st, "cap")) errors.add("There are no spots left for this event.");
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("isValid", errors.isEmpty());
        if (!errors.isEmpty()) {
            JsonArray a = new JsonArray();
            errors.forEach(a::add);
            res.add("errors", a);
            return res;
        }
        if (mine == null) {
            mine = new JsonObject();
            mine.addProperty("id", nextRsvpId++);
            mine.addProperty("eventId", i(e, "id"));
            mine.addProperty("communityMemberId", m);
            rsvps.add(mine);
        }
        mine.addProperty("response", response);
        mine.addProperty("guests", response.equals("yes") ? guests : 0);
        if (answers != null) mine.addProperty("answers", answers);
        JsonArray ids = new JsonArray();
        orgIds.forEach(ids::add);
        mine.add("organizationIds", ids);
        if (f.containsKey("rsvpNotifyType")) mine.addProperty("rsvpNotifyType", f.get("rsvpNotifyType"));
        res.addProperty("id", i(mine, "id"));
        return res;
    }

    /** Errors of a JSON answers object against the form's schema: required, enum, minLength, minItems. */
    static List<String> checkAnswers(JsonObject form, String answers) {
        List<String> errors = new ArrayList<>();
        JsonObject schema = form.getAsJsonObject("formSchema"), props = schema.getAsJsonObject("properties"), a;
        try {
            a = answers == null || answers.isEmpty() ? new JsonObject() : JsonParser.parseString(answers).getAsJsonObject();
        } catch (RuntimeException ex) {
            return List.of("The answers are not a JSON object.");
        }
        for (JsonElement req : schema.getAsJsonArray("required")) {
            JsonElement v = a.get(req.getAsString());
            if (v == null || v.isJsonNull() || (v.isJsonArray() ? v.getAsJsonArray().isEmpty() : v.getAsString().trim().isEmpty()))
                errors.add(s(props.getAsJsonObject(req.getAsString()), "title") + " is required");
        }
        for (String key : a.keySet()) {
            JsonObject p = props.getAsJsonObject(key);
            JsonElement v = a.get(key);
            if (p == null) { errors.add("Unknown question " + key); continue; }
            if (v.isJsonNull()) continue;
            String title = s(p, "title");
            JsonArray options = p.has("items") ? p.getAsJsonObject("items").getAsJsonArray("enum") : p.getAsJsonArray("enum");
            JsonArray values = v.isJsonArray() ? v.getAsJsonArray() : null;
            if (values == null) { values = new JsonArray(); values.add(v); }
            for (JsonElement x : values)
                if (options != null && !options.contains(x)) errors.add(title + ": " + x.getAsString() + " is not an option");
            if (p.has("minItems") && values.size() < i(p, "minItems")) errors.add(title + ": choose at least " + i(p, "minItems"));
            if (p.has("minLength") && v.isJsonPrimitive() && v.getAsString().length() < i(p, "minLength"))
                errors.add(title + " is too short");
        }
        return errors;
    }

    /** The member's RSVP (yes, not waiting) for the next event not yet over, or null. */
    JsonObject nextPass(JsonObject user) {
        JsonObject best = null;
        for (JsonObject r : rsvps) {
            if (i(r, "communityMemberId") != member(user) || !"yes".equals(s(r, "response"))) continue;
            JsonObject e = event(i(r, "eventId"));
            Set<Integer> waiting = new HashSet<>();
            count(e, waiting);
            if (end(e) > System.currentTimeMillis() && !waiting.contains(i(r, "id"))
                    && (best == null || start(e) < start(event(i(best, "eventId"))))) best = r;
        }
        return best;
    }
}
