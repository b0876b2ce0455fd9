/*
 * Base for the event-screen tests. Before each test it starts TestBackend, loads the institution
 * with fixed ids, makes it the session's institution and signs out; after each test it pauses,
 * stops and destroys any host that was started. Subclasses call start to build the host and get
 * its picker fragment, then page or campusList to reach a child page, and waitFor to pump the main
 * looper until asynchronous loads settle.
 */
package app.events.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.TestBackend;
import app.service.InstitutionService;
import app.service.UserSession;
import app.ui.SessionManager;

/** The app's host with the event screens, at Lakeshore University, against the stand-in backend. */
public abstract class EventsHostTest {
    Institution lake;
    ActivityController<? extends MainNavigationActivity> controller;
    MainNavigationActivity host;

    @Before
    public void atLakeshore() {
        TestBackend.start();
        // Blocks on the service's first emission, so the institution is ready before any test body
        // runs.
        lake = new InstitutionService().getInstitution(1001, 101, ApiRegion.USA).toBlocking().first();
        SessionManager.getInstance().setInstitution(lake);
        // Every test starts signed out unless it calls signIn.
        UserSession.getInstance().logout();
    }

    /** Hosts left alive would still answer the app's broadcasts in later tests. */
    @After
    public void closeHost() {
        if (controller != null) {
            // Follows the lifecycle order down from resumed, so each step finds the activity in
            // the state it expects.
            controller.pause().stop().destroy();
        }
    }

    void signIn(String token) {
        UserSession.getInstance().authenticate(lake, token).toBlocking().first();
    }

    EventPickerFragment start(Class<? extends MainNavigationActivity> type) {
        controller = Robolectric.buildActivity(type).setup();
        host = controller.get();
        // Assumes the fragment in main_container is the picker; any other fragment there fails the
        // cast.
        return (EventPickerFragment) host.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The campus list of the picker, once its first page is on show. */
    EventListFragment campusList(EventPickerFragment picker) {
        EventListFragment list = page(picker, EventListFragment.class);
        waitFor(() -> !list.isLoading && !list.events.isEmpty());
        return list;
    }

    static <T extends Fragment> T page(EventPickerFragment picker, Class<T> type) {
        for (Fragment f : picker.getChildFragmentManager().getFragments()) {
            // Compares exact classes, so a subclass of type is not returned; the first match wins.
            if (f.getClass() == type) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    static List<String> names(EventListFragment list) {
        List<String> out = new ArrayList<>();
        for (AbridgedEvent e : list.events) {
            out.add(e.getName());
        }
        return out;
    }

    /** Runs the main looper (and its frames) until the condition holds, for at most 5 seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed poll, so a condition that becomes true
            // in the last poll still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The short sleep gives background threads time to post their results to the main
                // looper before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
