/*
 * Checks how MainNavigationActivity reacts to a logout from the drawer, a change of campus, a
 * campus chosen by a link and a login route. setUp restores and loads campus 101, builds the host,
 * stores a user token and registers one receiver for the logged-out and campus-changed broadcasts,
 * which records each action in arrival order. Each test idles the main looper before asserting, so
 * posted work and local broadcasts have been delivered. tearDown destroys the host, which takes
 * its receivers with it.
 */
package com.telbelio.corq.mobile.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Institution;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.service.InstitutionService;
import app.service.UserSession;
import app.ui.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationActivityTest {

    /**
     * Actions in arrival order; JUnit makes a new instance for each test, so every test starts
     * with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ActivityController<MainNavigationActivity> host;
    private MainNavigationActivity activity;

    /** Signed in at Lakeshore, with the host up. */
    @Before
    public void setUp() {
        LaunchActivityTest.resetSession(101);
        // The campus is loaded before the host is built, so the activity starts with a campus
        // already set.
        SessionManager.getInstance().loadInstitution().toBlocking().first();
        host = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        activity = host.get();
        // A stored token gives the logout and campus-change tests a signed-in user to sign out.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("telbelio_corq_user_token", "tok-lake-alex").commit();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        // One receiver serves both filters, so the single list also shows the order of the two
        // broadcasts.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("corq-user-logged-out"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("corq-campus-changed"));
    }

    /** One host at a time, as on a device: the receivers it registered go with it. */
    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void logoutFromTheDrawerSaysTheUserLoggedOut() {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // performIdentifierAction runs the drawer item's handler the way a tap would.
        drawer.getMenu().performIdentifierAction(R.id.navigation_logout, 0);
        // LocalBroadcastManager delivers through a main-thread handler, so the looper is idled
        // before the broadcasts are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        assertEquals("corq-user-logged-out", broadcasts.get(0));
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertFalse(drawer.getMenu().findItem(R.id.navigation_logout).isVisible());
    }

    @Test
    public void anotherCampusSignsTheUserOutThenAnnouncesTheCampus() {
        // Fetched from the backend by domain; the preference check below expects its id to be 102.
        Institution other = new InstitutionService().getInstitutionByDomain("niagarastate.events-hub.example").toBlocking().first();

        activity.onInstitutionSelected(other);
        shadowOf(Looper.getMainLooper()).idle();

        // The order is part of the check: the logout is announced before the new campus.
        assertEquals("[corq-user-logged-out, corq-campus-changed]", broadcasts.toString());
        assertEquals(other.getId(), SessionManager.getInstance().getInstitution().getId());
        // The default of -1 makes a missing key fail the comparison instead of passing silently.
        assertEquals(Integer.valueOf(102), Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getInt("telbelio_corq_institution_id", -1)));
    }

    @Test
    public void campusChosenByALinkIsAnnouncedToTheScreens() {
        // Sent the way the launch screen sends it after a deep link; the host answers by
        // announcing corq-campus-changed.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("corq-launch-selected-campus"));
        shadowOf(Looper.getMainLooper()).idle();

        // Hosts that other test classes left alive forward it too.
        assertTrue(broadcasts.contains("corq-campus-changed"));
        // A campus chosen by a link does not sign the user out, unlike onInstitutionSelected in
        // the test above.
        assertFalse(broadcasts.contains("corq-user-logged-out"));
    }

    @Test
    public void loginRouteWithoutArgumentOpensTheSignInScreen() {
        // A null argument sends the Login route to LoginActivity instead of to a screen inside the
        // host.
        activity.navigateTo("Login", null);

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.getDrawerLayout() != null);
    }
}
