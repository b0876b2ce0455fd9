/*
 * Exercises the app's service classes over HTTP against TestBackend, which is started before every
 * test. Each service method returns an RxJava Observable. The get helper blocks for its first
 * item, and status expects the call to fail with a Retrofit HttpException and returns that error's
 * code. The tests cover version and institution lookup by domain, id, location and name, then
 * catalogue data with paged, filtered and cross-region event search. A signed-in flow follows with
 * authentication, RSVP create and update, memberships, the contact form and logout. In that flow
 * the UserSession and SessionManager singletons carry state from one call to the next.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.EventListResult;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventRSVPResponse;
import com.telbelio.corq.dao.model.EventSearchFilter;
import com.telbelio.corq.dao.model.EventSearchRequest;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.InstitutionResult;
import com.telbelio.corq.dao.model.OrganizationContactFormRequest;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.dao.model.User;

import android.location.Location;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestBackend;
import app.network.ApiFactory;
import app.network.CorqApi;
import app.ui.SessionManager;
import retrofit2.HttpException;
import rx.Observable;

/** The app's services against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    /**
     * toBlocking().first() waits on the calling thread for the first emitted item, so each call
     * finishes before the next assertion runs. An error emitted by the call is thrown from here.
     */
    private static <T> T get(Observable<T> call) {
        return call.toBlocking().first();
    }

    /**
     * An error other than HttpException propagates and fails the test, and a call that succeeds
     * reaches fail.
     */
    private static int status(Observable<?> call) {
        try {
            get(call);
        } catch (HttpException e) {
            return e.code();
        }
        fail("no HTTP error");
        // Never reached, because fail throws, but the method still needs a return statement.
        return 0;
    }

    /**
     * Maps events, institution results or organizations to their names, so result lists can be
     * compared as strings. Any other item type throws ClassCastException in the last branch.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item instanceof AbridgedEvent ? ((AbridgedEvent) item).getName()
                    : item instanceof InstitutionResult ? ((InstitutionResult) item).getName()
                    : ((AbridgedOrganization) item).getName());
        }
        return names;
    }

    @Test
    public void versionAndInstitutions() {
        // Version 1.0.0 must count as valid against the minimum Android version the backend
        // reports.
        assertTrue(new com.telbelio.corq.dao.model.VersionNumber("1.0.0")
                .isValidVersion(get(VersionService.getInstance().getVersions()).getAndroidVersionNumber()));

        InstitutionService institutions = new InstitutionService();
        // Region by host: an SEA host also contains the USA domain.
        Institution marina = get(institutions.getInstitutionByDomain("marinabay-sg.events-hub.example"));
        assertEquals(ApiRegion.SEA, marina.getRegion());
        assertEquals(301, (int) marina.getId());
        // An unknown domain yields a null institution as the emitted item rather than an error.
        assertNull(get(institutions.getInstitutionByDomain("nowhere.example")));

        Institution lakeshore = get(institutions.getInstitution(1001, 101, ApiRegion.USA));
        assertEquals("Lakeshore University", lakeshore.getName());
        // An unknown institution id fails the call with HTTP 404 instead of emitting null.
        assertEquals(404, status(institutions.getInstitution(9999, 0, ApiRegion.USA)));

        // A point near the three named institutions; the SEA institution must not be among the
        // nearby results.
        Location here = new Location("test");
        here.setLatitude(42.8864);
        here.setLongitude(-78.8784);
        List<String> near = names(get(institutions.searchInstitutionsNearby(here)));
        assertTrue(near.containsAll(Arrays.asList("Lakeshore University", "Niagara State College", "Harbourfront University")));
        assertFalse(near.contains("Marina Bay Polytechnic"));
        // Results of every region are merged.
        List<String> named = names(get(institutions.searchInstitutions("Uni")));
        assertTrue(named.containsAll(Arrays.asList("Lakeshore University", "Harbourfront University")));
    }

    @Test
    public void catalogueAndCampusEvents() {
        Institution lakeshore = get(new InstitutionService().getInstitution(1001, 101, ApiRegion.USA));
        assertEquals(3, get(new OrganizationService().getOrganizationCategories(lakeshore)).size());
        // Branches come back on the main thread.
        List<List<com.telbelio.corq.dao.model.Branch>> branches = new ArrayList<>();
        new InstitutionService().getBranches(lakeshore).subscribe(branches::add);
        // Polls up to 500 times. Each time it runs the queued main-looper tasks and then pauses 20
        // ms, so the wait is capped at about 500 × 20 ms = 10 s. The loop stops as soon as the
        // subscriber has added a list.
        for (int i = 0; i < 500 && branches.isEmpty(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L); // a real pause: SystemClock.sleep only moves the simulated clock
        }
        // If no list arrived in time, get(0) throws IndexOutOfBoundsException and the test fails
        // here.
        assertEquals(2, branches.get(0).size());
        assertEquals(4, get(new EventService().getCategories(lakeshore)).size());
        assertEquals(3, get(new OrganizationService().getAbridgedOrganizations(lakeshore)).size());

        EventService events = new EventService();
        EventListResult first = get(events.searchEvents(new EventSearchRequest(lakeshore, null, 1)));
        EventListResult second = get(events.searchEvents(new EventSearchRequest(lakeshore, null, 2)));
        assertEquals(2, (int) first.getTotalPages());
        // removeAll returns true if it removed anything, so this asserts that pages 1 and 2 share
        // no event name.
        assertFalse(names(first.getResults()).removeAll(names(second.getResults())));

        // The filter travels as headers: only Volunteering events (category 4) come back.
        EventSearchFilter filter = new EventSearchFilter();
        filter.setCategoryFilters(new ArrayList<>(Arrays.asList(4)));
        List<String> volunteering = names(get(events.searchEvents(new EventSearchRequest(lakeshore, filter, 1))).getResults());
        assertEquals(Arrays.asList("Build Day", "Food Bank Shift"), volunteering);

        // Nearby: every region is searched and each event carries its region.
        List<AbridgedEvent> nearby = get(events.searchAllRegions(new EventSearchRequest(new LatLng(43.3, -79.0), 60, null)));
        assertTrue(names(nearby).containsAll(Arrays.asList("Blitz Chess Night", "Frosh Welcome Concert")));
        // The expected region is chosen by name: the two named events are CAN and every other
        // nearby event is USA.
        for (AbridgedEvent event : nearby) {
            assertEquals(event.getName().equals("Frosh Welcome Concert") || event.getName().equals("Open Rehearsal")
                    ? ApiRegion.CAN : ApiRegion.USA, event.getRegion());
        }
        assertEquals("Build Day", get(events.getEvent(101, 3, ApiRegion.USA)).getName());
    }

    @Test
    public void signInRsvpMembershipsAndLogout() {
        // UserSession is a singleton, so its token and login state carry over from each step of
        // this test to the next.
        UserSession session = UserSession.getInstance();
        Institution niagara = get(new InstitutionService().getInstitution(1002, 102, ApiRegion.USA));
        // The institution is set on SessionManager before signing in; after logout the test checks
        // it is still this one, id 102.
        SessionManager.getInstance().setInstitution(niagara);
        // A token the backend does not know is rejected with 401.
        assertEquals(401, status(session.authenticate(niagara, "no-such-token")));

        User jo = get(session.authenticate(niagara, "tok-niagara-jo"));
        assertEquals(5101, (int) jo.getMemberId());
        assertEquals("tok-niagara-jo", session.getToken());
        assertTrue(session.isAuthenticated());

        EventService events = new EventService();
        RSVPSettings settings = get(events.getRsvpSettings(11, niagara));
        // Reuses the RSVP the settings already hold and updates it; otherwise a new one is created
        // and accepted. Either way the step ends with a YES response, whether or not one existed.
        EventRSVP rsvp = settings.getRsvp() == null ? new EventRSVP() : settings.getRsvp();
        rsvp.setResponse(EventRSVPResponse.YES);
        rsvp.setGuests(0);
        // A null errors array means the backend accepted the response.
        assertNull(get(rsvp.getRsvpId() == null ? events.acceptRsvp(11, rsvp, niagara) : events.updateRsvp(11, rsvp, niagara)).getErrors());
        EventRSVP stored = get(events.getRsvpSettings(11, niagara)).getRsvp();
        assertEquals(EventRSVPResponse.YES, stored.getResponse());
        List<String> mine = names(get(events.searchEventsByDate(new EventSearchRequest("tok-niagara-jo", 5101, niagara, null, 1))).getResults());
        assertTrue(mine.contains("Employer Fair"));

        // The stored RSVP is changed in place to NO, sent through updateRsvp, and read back to
        // confirm the change.
        stored.setResponse(EventRSVPResponse.NO);
        assertNull(get(events.updateRsvp(11, stored, niagara)).getErrors());
        assertEquals(EventRSVPResponse.NO, get(events.getRsvpSettings(11, niagara)).getRsvp().getResponse());

        OrganizationService organizations = new OrganizationService();
        // getUserOrganizations is given the token stored by authenticate; the expected list has
        // exactly one organization for this user.
        assertEquals(Arrays.asList("Career Society"), names(get(organizations.getUserOrganizations(niagara, session.getToken()))));
        assertEquals("Career Society", get(organizations.getOrganization(404, 102, ApiRegion.USA)).getName());
        assertEquals(1, get(organizations.getOrganizationAssociations(404, 102, ApiRegion.USA, session.getToken())).getMemberships().size());
        OrganizationContactFormRequest message = new OrganizationContactFormRequest();
        message.setOrganizationId(404);
        message.setSubject("Question");
        message.setBody("Hello");
        assertEquals("Hello", get(organizations.submitContactForm(niagara, 404, message)).getBody());

        // Logout ends the login but keeps the institution chosen on SessionManager.
        session.logout();
        assertFalse(session.isLoggedIn());
        assertEquals(102, (int) SessionManager.getInstance().getInstitution().getId());

        // The next user's session is theirs: a user with events, logout, one without; then another
        // sign-in without a logout.
        Institution lakeshore = get(new InstitutionService().getInstitution(1001, 101, ApiRegion.USA));
        get(session.authenticate(lakeshore, "tok-lake-sam"));
        assertTrue(session.hasEvents());
        session.logout();
        get(session.authenticate(niagara, "tok-niagara-kim"));
        // hasEvents must follow the newly signed-in user: it was true for the previous user and
        // must read false for this one.
        assertFalse(session.hasEvents());
        assertEquals("tok-niagara-kim", session.getToken());
        get(session.authenticate(lakeshore, "tok-lake-sam"));
        // A second sign-in without a logout replaces the stored token.
        assertEquals("tok-lake-sam", session.getToken());
    }

    @Test
    public void emptyBodyBecomesNull() throws Exception {
        // Binds to loopback on port 0, so the system picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 makes HttpServer send status 200 with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The actual bound address and port are read back because port 0 was requested.
            String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
            // The property is cleared only around the createService call and then put back. Tests
            // that run later therefore see the value it had before.
            String localUrl = System.clearProperty("corq.api.url");
            CorqApi api = ApiFactory.createService(CorqApi.class, url);
            System.setProperty("corq.api.url", localUrl);
            // An empty 200 response must reach the subscriber as a null item rather than as a
            // parse error.
            assertNull(api.getMinVersion().toBlocking().first());
        } finally {
            // stop(0) shuts the server down at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
