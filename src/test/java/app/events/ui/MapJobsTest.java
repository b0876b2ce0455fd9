/*
 * Drives the map features of MainNavigationActivity end to end. It covers the Nearby tab's pins
 * signed out and signed in, pins following pans and zoom, selecting a pin to list its events in
 * cards below the map, and opening an event from a card. It also covers the date filter from the
 * filter screen, the location-permission banner, a single event's map with its directions intent,
 * and the weekend window of a search request. Each test calls start to set up backend, institution
 * and session and build the host, then openNearby navigates and waits for pins. The helpers read
 * markers through the map shadows, naming each pin by its tag and its icon's resource name, and
 * day-dependent tests switch the Joda default zone to UTC and restore it in finally.
 */
package app.events.ui;

import static app.TestBackend.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.EventFilter;
import com.telbelio.corq.dao.model.EventSearchFilter;
import com.telbelio.corq.dao.model.EventSearchRequest;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.mobile.event.FilterEventsActivity;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;
import com.telbelio.corq.mobile.utility.EventFilterType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.TestBackend;
import app.service.EventService;
import app.service.InstitutionService;
import app.service.UserSession;
import app.ui.SessionManager;
import stubs.maps.ShadowGoogleMap;
import stubs.maps.ShadowMapsFactories;
import stubs.maps.ShadowMarker;
import stubs.maps.ShadowMapView;

/** The map jobs from the app's main screen, against the stand-in backend and the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /** Firebase Sessions fails on a background thread under Robolectric; Crashlytics would end the JVM. */
    @BeforeClass
    public static void logBackgroundErrors() {
        // Set once for the class and never reset here, so an uncaught error on any thread is only
        // printed and the test run goes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> System.err.println(thread.getName() + ": " + error));
    }

    /**
     * Camera targets for pans into other areas; the zoom passed with them decides how far the
     * resulting search reaches.
     */
    private static final LatLng TORONTO = new LatLng(43.6624, -79.3949);
    private static final LatLng SINGAPORE = new LatLng(1.2995, 103.772);

    private ActivityController<MainNavigationActivity> controller;
    private MainNavigationActivity host;

    /** Lakeshore picked, signed in with the token (or signed out), main screen up. */
    private void start(String token) {
        // Started anew in each test, since this class does not extend EventsHostTest and has no
        // @Before.
        TestBackend.start();
        Institution institution = new InstitutionService().getInstitution(1001, 101, ApiRegion.USA).toBlocking().first();
        SessionManager.getInstance().setInstitution(institution);
        // Logging out first keeps an earlier test's session out; only a non-null token signs in,
        // blocking until authentication completes.
        UserSession.getInstance().logout();
        if (token != null) {
            UserSession.getInstance().authenticate(institution, token).toBlocking().first();
        }
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        host = controller.get();
    }

    /** One host at a time, as on a device: the receivers it and its screens registered go with it. */
    @After
    public void closeHost() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private GoogleMap map() {
        // The GoogleMap is taken from the MapView's shadow, not from an asynchronous map-ready
        // callback.
        ShadowMapView view = Shadow.extract(host.findViewById(R.id.mapView));
        return view.getMap();
    }

    private static ShadowGoogleMap shadow(GoogleMap map) {
        return Shadow.extract(map);
    }

    /** The Nearby tab of the events screen ("EventMap" route), its pins loaded. */
    private ShadowGoogleMap openNearby() {
        host.navigateTo("EventMap");
        // Waits for both the view and at least one marker, since pins arrive only after the search
        // responds.
        await(() -> host.findViewById(R.id.mapView) != null && !shadow(map()).getMarkers().isEmpty());
        return shadow(map());
    }

    private static String icon(Marker marker) {
        // Maps the marker's icon descriptor back to its drawable resource through the factories
        // shadow, then to its entry name such as pin_1, so assertions compare names instead of
        // resource ids.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(
                ShadowMapsFactories.resourceOf(((ShadowMarker) Shadow.extract(marker)).getIcon()));
    }

    /** "latitude|longitude icon" of each pin, sorted. */
    private static List<String> pins(ShadowGoogleMap map) {
        List<String> names = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Tags are the "latitude|longitude" strings set on each pin, and sorting makes the
            // list independent of the order the markers were added.
            names.add(m.getTag() + " " + icon(m));
        }
        Collections.sort(names);
        return names;
    }

    private static Marker marker(ShadowGoogleMap map, String place) {
        for (Marker m : map.getMarkers()) {
            // Compared from the place side, so a pin without a tag is skipped instead of throwing.
            if (place.equals(m.getTag())) {
                return m;
            }
        }
        throw new AssertionError("no pin at " + place);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void nearbyMapShowsEventsAroundTheCameraSignedOut() {
        start(null);
        ShadowGoogleMap map = openNearby();
        // Signed out, the pins include one from another campus, while the members-only event's
        // location has none.
        assertTrue(pins(map).contains("42.887|-78.879 pin_1"));
        assertTrue(pins(map).contains("43.095|-79.04 pin_1")); // another campus
        assertFalse(pins(map).contains("42.886|-78.877 pin_1")); // members only
    }

    @Test
    public void nearbyMapShowsMembersEventsSignedIn() {
        start("tok-lake-alex");
        // Signed in with a token the backend accepts, the members-only location gets its pin.
        assertTrue(pins(openNearby()).contains("42.886|-78.877 pin_1"));
    }

    /** The pins follow a pan: the events of the new area (another region), none of the old one. */
    @Test
    public void panShowsTheNewAreasEvents() {
        start(null);
        ShadowGoogleMap map = openNearby();
        // Simulated as a user gesture, so the app handles it as a pan and searches the new area.
        map.userMovesCamera(TORONTO, 10);
        await(() -> pins(map).contains("43.6608|-79.395 pin_1"));
        // Exactly the two new pins: the old area's pins must be removed, not merely joined by new
        // ones.
        assertEquals(Arrays.asList("43.6608|-79.395 pin_1", "43.664|-79.3947 pin_1"), pins(map));
    }

    /** Events at one place share a pin counting them; selecting it lists them below the map. */
    @Test
    public void selectingAPinListsItsEvents() {
        start(null);
        ShadowGoogleMap map = openNearby();
        map.userMovesCamera(SINGAPORE, 10);
        // pin_2 marks the place holding two events, while the place with one event keeps pin_1.
        await(() -> pins(map).equals(Arrays.asList("1.299|103.77 pin_2", "1.3|103.775 pin_1")));
        Marker pin = marker(map, "1.299|103.77");
        RecyclerView cards = host.findViewById(R.id.events_map_grid_view);

        // userTaps returns the click listener's result; true means the app handled the tap itself.
        assertTrue(map.userTaps(pin));
        // Selection swaps in the _sel variant of the same count icon before the looper runs.
        assertEquals("pin_2_sel", icon(pin));
        // The card list updates on posted work, so the looper is idled before checking it.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(2, cards.getAdapter().getItemCount());
        View first = cards.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Robot League Qualifier", text(first, R.id.event_map_item_title));
        // Each card shows its position among the pin's events.
        assertEquals("1 of 2", text(first, R.id.event_map_item_count));

        // Tapping the bare map clears the selection: the icon reverts, and the cards are hidden
        // with INVISIBLE rather than GONE.
        map.userTapsMap(SINGAPORE);
        assertEquals("pin_2", icon(pin));
        assertEquals(View.INVISIBLE, cards.getVisibility());
    }

    @Test
    public void cardOpensTheEvent() {
        start(null);
        ShadowGoogleMap map = openNearby();
        map.userTaps(marker(map, "42.887|-78.879"));
        ShadowLooper.idleMainLooper();
        ((RecyclerView) host.findViewById(R.id.events_map_grid_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> host.findViewById(R.id.event_details) != null && host.findViewById(R.id.event_details).isShown());
        assertEquals("Blitz Chess Night", text(host.findViewById(R.id.event_details), R.id.event_detail_title));
    }

    /** The filter screen in map mode offers dates; "Tomorrow" leaves tomorrow's events. */
    @Test
    public void dateFilterFromTheFilterScreen() {
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.UTC); // the seed's days are UTC days
        try {
            start(null);
            ShadowGoogleMap map = openNearby();
            // The menu starts FilterEventsActivity by intent, which Robolectric records instead of
            // launching, so the test builds the activity itself from that intent.
            shadowOf(host).clickMenuItem(R.id.menu_nearby_events_filter_events);
            Intent intent = shadowOf(host).getNextStartedActivity();
            // is_event_map puts the filter screen in map mode, where it offers date tiles.
            assertTrue(intent.getBooleanExtra("is_event_map", false));

            FilterEventsActivity filters = Robolectric.buildActivity(FilterEventsActivity.class, intent).setup().get();
            RecyclerView grid = filters.findViewById(R.id.filters_recycler_view);
            // Position 2 is the third tile; the wait covers the grid's first layout pass.
            await(() -> grid.findViewHolderForAdapterPosition(2) != null);
            assertEquals("Tomorrow", text(grid.findViewHolderForAdapterPosition(2).itemView, R.id.filter_grid_item_title));
            grid.findViewHolderForAdapterPosition(2).itemView.performClick();
            // Done applies the choice, and the map's pins must narrow to the single event on
            // tomorrow's UTC day.
            shadowOf(filters).clickMenuItem(R.id.filter_menu_done);

            await(() -> pins(map).equals(Arrays.asList("42.887|-78.879 pin_1")));
        } finally {
            DateTimeZone.setDefault(zone);
        }
    }

    /** The search radius is the visible width or height: zoomed out, Toronto comes into range. */
    @Test
    public void searchRadiusFollowsTheVisibleRegion() {
        start(null);
        ShadowGoogleMap map = openNearby();
        assertFalse(pins(map).contains("43.6608|-79.395 pin_1"));
        // Same centre at a lower zoom: the wider visible region gives a larger radius, which
        // reaches the Toronto event.
        map.userMovesCamera(map().getCameraPosition().target, 8);
        await(() -> pins(map).contains("43.6608|-79.395 pin_1"));
    }

    @Test
    public void bannerShowsWithoutLocationPermission() {
        start(null);
        openNearby();
        assertTrue(host.findViewById(R.id.nearby_events_location_banner).isShown());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // openNearby runs again after the grant so the banner is decided anew with the permission
        // present.
        openNearby();
        assertFalse(host.findViewById(R.id.nearby_events_location_banner).isShown());
    }

    @Test
    public void eventMapShowsItsMarkerAndOpensDirections() {
        start(null);
        // Fetches the event with a blocking call and passes it to the details route.
        host.navigateTo("EventDetails", new EventService().getEvent(101, 1, ApiRegion.USA).toBlocking().first());
        await(() -> host.findViewById(R.id.event_details) != null && host.findViewById(R.id.event_details).isShown());
        host.findViewById(R.id.show_map_button).performClick();
        await(() -> host.findViewById(R.id.mapView) != null && !shadow(map()).getMarkers().isEmpty());

        Marker marker = shadow(map()).getMarkers().get(0);
        assertEquals(new LatLng(42.887, -78.879), marker.getPosition());
        assertEquals("Blitz Chess Night", marker.getTitle());
        assertEquals("12 Lake Rd, Buffalo NY", marker.getSnippet());
        // The info window is open on the only marker without any tap.
        assertTrue(marker.isInfoWindowShown());
        assertEquals(new LatLng(42.887, -78.879), map().getCameraPosition().target);
        assertEquals(12f, map().getCameraPosition().zoom, 0);
        // The built-in map toolbar is switched off, and directions come from the menu item
        // instead.
        assertEquals(false, shadow(map()).getUiSetting("setMapToolbarEnabled"));

        shadowOf(host).clickMenuItem(R.id.menu_item_map_open);
        Intent directions = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // A geo URI with 0,0 coordinates and the address as query, so the receiving maps app
        // searches by the address text.
        assertEquals("geo:0,0?q=12 Lake Rd, Buffalo NY", directions.getDataString());
    }

    /** "This weekend" on the map: 72 h from the coming Thursday; from today on Thursday to Saturday. */
    @Test
    public void weekendTimeWindow() {
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.UTC);
        try {
            EventSearchFilter filter = new EventSearchFilter();
            // Expected start day for each weekday from Monday to Sunday: Monday to Thursday give
            // that Thursday, Friday and Saturday give today, and Sunday gives the following
            // Thursday.
            int[] weekendStart = {6, 6, 6, 6, 7, 8, 13}; // Monday 3 June 2024 to Sunday 9 June
            for (int day = 3; day <= 9; day++) {
                // Each day is frozen at mid-afternoon, so the window has to start at midnight of
                // its start day rather than at the current time.
                DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, day, 15, 30).getMillis());
                // The request is built after the clock is fixed, so its window is worked out from
                // that day.
                filter.setTimeFilter(new EventFilter(EventFilterType.Time, "weekend", null, null, 0));
                EventSearchRequest weekend = new EventSearchRequest(new LatLng(42.9, -78.9), 20, filter);
                // The length stays 72 hours even when the window starts on a Friday or Saturday,
                // so from Saturday midnight it reaches Tuesday midnight.
                assertEquals(72, weekend.getTime());
                // Compared as strings in the UTC default zone, so both the instant and the offset
                // must match.
                assertEquals(new DateTime(2024, 6, weekendStart[day - 3], 0, 0).toString(), weekend.getStartDateISO());
            }
        } finally {
            // Restoring the clock and zone in finally keeps the frozen time out of later tests
            // even when an assertion fails.
            DateTimeUtils.setCurrentMillisSystem();
            DateTimeZone.setDefault(zone);
        }
    }
}
