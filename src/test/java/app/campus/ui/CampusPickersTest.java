/*
 * Robolectric tests of the campus pickers. Each test starts MainNavigationActivity against the
 * shared stub backend, with the session cleared and a saved location, then taps rows in the nearby
 * and search lists. It waits on session state or on local broadcasts to see the outcome. Helpers
 * poll the main looper until a condition holds, read row titles from the list items on screen, and
 * map a title to its child view. The session singletons outlive each test, so setUp resets them
 * first.
 */
package app.campus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.TestBackend;
import app.service.InstitutionService;
import app.service.UserSession;
import app.ui.SessionManager;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

/** The campus pickers from the app's start, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CampusPickersTest {
    /**
     * Actions of the local broadcasts received since setUp, in arrival order, so a test can check
     * both whether and when each was sent.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ActivityController<MainNavigationActivity> controller;
    private MainNavigationActivity activity;

    @BeforeClass
    public static void backend() {
        // Started once per class; the stub then serves the rest of the JVM.
        TestBackend.start();
        // Firebase Sessions cannot reach its service under Robolectric and throws on its own thread;
        // with no default handler in the JVM, Crashlytics' handler would end the test run.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
    }

    /** No campus, nobody signed in, the user stands at Lakeshore University (Buffalo). */
    @Before
    public void setUp() {
        // Campus and sign-in are cleared before the activity starts, so every test begins at the
        // picker.
        SessionManager.getInstance().clearInstitution();
        UserSession.getInstance().logout();
        Location here = new Location("gps");
        here.setLatitude(42.8864);
        here.setLongitude(-78.8784);
        SessionManager.getInstance().saveLocation(here);
        // Records the action of each broadcast on the two channels registered below.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("corq-campus-changed");
        filter.addAction("corq-user-logged-out");
        // LocalBroadcastManager delivers through the main looper, so tests wait for entries to
        // arrive rather than reading them at once.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    private void start() {
        // setup runs create, start and resume and makes the activity visible, so the first screen
        // is attached on return.
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Unlike TestBackend.await, each round advances the main looper's clock by 20 ms so that
     * delayed posts also run; the test fails after 8 s.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Fragment shown() {
        // Idles the looper first so that pending fragment transactions are committed before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private RecyclerView list(int id) {
        return shown().getView().findViewById(id);
    }

    /** The rows on screen: a campus name, or the search row's title. */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // A list that is not visible reads as empty, which the waits treat as still loading.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.institution_name);
            if (name == null) {
                // Campus rows carry institution_name, and the search row carries its own title id
                // instead.
                name = list.getChildAt(i).findViewById(R.id.list_item_search_campuses_title);
            }
            names.add(name.getText().toString());
        }
        return names;
    }

    private static void tap(RecyclerView list, String row) {
        // Titles and children share indexes, so a title's position picks the view to click; the
        // row must be on screen.
        list.getChildAt(rows(list).indexOf(row)).performClick();
    }

    private int storedCampus() {
        Institution institution = SessionManager.getInstance().getInstitution();
        // 0 stands for no campus stored.
        return institution == null ? 0 : institution.getId();
    }

    private static Institution lakeshore() {
        // Fetched from the stub through the app's own service and awaited on the test thread.
        return new InstitutionService().getInstitution(1001, 101, ApiRegion.USA).toBlocking().first();
    }

    private static Institution notPartner() {
        // Built from JSON rather than fetched: Gson's lenient reading accepts the unquoted names
        // and single quotes, and hasCollegiatelink is false.
        return new Gson().fromJson("{id:901,locationId:9001,name:'Quarry Hill College',regionCode:'USA',hasCollegiatelink:false}", Institution.class);
    }

    private List<String> nearbyRows() {
        // The list is read again after the wait, once more than one row is shown.
        waitFor(() -> rows(list(R.id.nearby_campuses_results)).size() > 1);
        return rows(list(R.id.nearby_campuses_results));
    }

    @Test
    public void pickANearbyPartnerCampusFromTheStartScreen() {
        start();
        assertTrue(shown() instanceof NearbyCampusesFragment);
        List<String> rows = nearbyRows();
        // USA and CAN campuses near Buffalo, merged, nearest first; the SEA one is far away; the search row last.
        assertEquals(activity.getString(R.string.search_campuses_row_title), rows.remove(3));
        assertEquals(List.of("Lakeshore University", "Niagara State College", "Harbourfront University"), rows);
        ImageView background = shown().getView().findViewById(R.id.campus_background);
        // The progress bar must be gone once both the rows and the background image are in.
        waitFor(() -> background.getDrawable() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress_bar).getVisibility());

        tap(list(R.id.nearby_campuses_results), "Lakeshore University");
        // Id 101 is stored for the tapped Lakeshore row; the campus-changed broadcast and the
        // organizations item in the drawer follow.
        waitFor(() -> storedCampus() == 101);
        waitFor(() -> broadcasts.contains("corq-campus-changed"));
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        assertTrue(drawer.getMenu().findItem(R.id.navigation_organizations).isVisible());
    }

    @Test
    public void findACampusByName() {
        start();
        // Index 3 is the search row, which comes after the three nearby campuses.
        tap(list(R.id.nearby_campuses_results), nearbyRows().get(3));
        assertTrue(shown() instanceof SearchCampusesFragment);
        SearchView query = shown().getView().findViewById(R.id.search_campuses_query);
        assertFalse(query.isIconified()); // the box is open, with its hint
        assertEquals(activity.getString(R.string.search_campuses_hint), query.getQueryHint().toString());
        query.setQuery("university", true);
        // Both regions answer; best score first, then by name.
        waitFor(() -> rows(list(R.id.search_campuses_results)).size() == 2);
        assertEquals(List.of("Harbourfront University", "Lakeshore University"), rows(list(R.id.search_campuses_results)));

        tap(list(R.id.search_campuses_results), "Harbourfront University");
        waitFor(() -> storedCampus() == 201);
        // The campus picked from the merged search keeps the region of the answer it came from,
        // here CAN.
        assertEquals(ApiRegion.CAN, SessionManager.getInstance().getInstitution().getRegion());
    }

    @Test
    public void aNonPartnerCampusShowsTheNotPartnerScreenThatLeadsBackToThePicker() {
        start();
        // The seed has partner campuses only: the host is handed a non-partner as the picker would.
        activity.onInstitutionSelected(notPartner());
        Fragment screen = shown();
        assertTrue(screen instanceof NotPartnerFragment);
        // The not-partner screen is pushed one entry deep onto the back stack.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Quarry Hill College", ((TextView) screen.getView().findViewById(R.id.not_campus_partner_name)).getText().toString());

        screen.getView().findViewById(R.id.not_campus_partner_find_nearby).performClick();
        assertTrue(shown() instanceof NearbyCampusesFragment);
        // Three nearby campuses plus the search row.
        assertEquals(4, nearbyRows().size());
    }

    @Test
    public void changingCampusWhileSignedInLogsOutFirst() {
        Institution lakeshore = lakeshore();
        SessionManager.getInstance().setInstitution(lakeshore);
        // Sign-in completes on the io scheduler, and the wait below polls until the session
        // reports it.
        UserSession.getInstance().authenticate(lakeshore, "tok-lake-alex").subscribeOn(Schedulers.io()).subscribe();
        waitFor(() -> UserSession.getInstance().isLoggedIn());
        start();
        // The same campus again keeps the user signed in.
        activity.onInstitutionSelected(lakeshore);
        assertTrue(UserSession.getInstance().isLoggedIn());

        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Runs the drawer's change-campus item as a tap would.
        drawer.getMenu().performIdentifierAction(R.id.navigation_change_campus, 0);
        assertTrue(shown() instanceof NearbyCampusesFragment);
        // Waits for the campuses to load before tapping.
        nearbyRows();
        tap(list(R.id.nearby_campuses_results), "Harbourfront University");
        waitFor(() -> storedCampus() == 201);
        assertFalse(UserSession.getInstance().isLoggedIn());
        int loggedOut = broadcasts.indexOf("corq-user-logged-out");
        // indexOf finds the first logout and lastIndexOf the latest campus change, so [logged-out,
        // campus-changed] passes and the reverse order fails.
        assertTrue(loggedOut >= 0 && loggedOut < broadcasts.lastIndexOf("corq-campus-changed"));
    }

    @Test
    public void leavingMidRequestTakesTheSpinnerDownAndReloadsOnReturn() {
        TestScheduler held = new TestScheduler();
        // Work the app schedules on a new thread goes to a test scheduler whose clock is never
        // advanced, so those requests stay pending inside the try block.
        RxJavaHooks.setOnNewThreadScheduler(s -> held);
        try {
            start();
            View spinner = activity.findViewById(R.id.main_progress_bar);
            // The request is still pending, so the spinner is up.
            assertEquals(View.VISIBLE, spinner.getVisibility());
            controller.pause();
            assertEquals(View.GONE, spinner.getVisibility());
        } finally {
            // Cleared in finally so that later tests, and the reload on resume below, run on real
            // threads.
            RxJavaHooks.setOnNewThreadScheduler(null);
        }
        controller.resume();
        // nearbyRows fails on timeout, so returning at all shows that the list loaded after
        // resume.
        assertNotNull(nearbyRows());
    }
}
