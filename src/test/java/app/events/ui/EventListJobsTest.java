/*
 * Checks the event picker and its lists on the main screen: the tabs as sign-in changes, paging,
 * grouping by day, refresh, search, filters, My events and the login prompt. It uses start,
 * campusList, page, names, signIn and waitFor and the host, controller and lake fields inherited
 * from EventsHostTest. Filters, logins and RSVP changes reach the screens as local broadcasts,
 * which sendFilter and the tests send through the host's LocalBroadcastManager. RecordingHost
 * subclasses the main activity to record every navigateTo call before passing it on.
 */
package app.events.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventRSVPResponse;
import com.telbelio.corq.dao.model.EventSearchFilter;
import com.telbelio.corq.mobile.event.FilterEventsActivity;
import com.telbelio.corq.mobile.navigation.LoginActivity;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.TestBackend;
import app.service.EventService;
import app.service.UserSession;
import app.ui.AppSettings;

/**
 * Where the first screen must already be signed in, signIn is called before start.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListJobsTest extends EventsHostTest {

    /** A host that also records the screens it is asked for. */
    public static class RecordingHost extends MainNavigationActivity {
        /**
         * Each entry holds the route and its argument array, in the order the host was asked.
         */
        final List<Object[]> asked = new ArrayList<>();

        @Override
        public void navigateTo(String route, Object... args) {
            // Recorded before the real navigation, so a route that fails is still logged.
            asked.add(new Object[] {route, args});
            super.navigateTo(route, args);
        }
    }

    private static List<String> tabs(EventPickerFragment picker) {
        // Reads the tab labels in order; the picker's view must already exist.
        TabLayout tabs = picker.getView().findViewById(R.id.event_tab_layout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(tabs.getTabAt(i).getText().toString());
        }
        return out;
    }

    private void sendFilter(EventSearchFilter filter) {
        // The action and extra names must match what the list listens for, or the filter is
        // dropped silently.
        Intent intent = new Intent("corq-event-list-filter-selected").putExtra("corq-event-filter", filter);
        LocalBroadcastManager.getInstance(host).sendBroadcast(intent);
    }

    @Test
    public void pickerTabsFollowSignInAndTabSwitchClearsFilters() {
        EventPickerFragment picker = start(MainNavigationActivity.class);
        // Signed out, so there is no My tab.
        assertEquals(Arrays.asList("Campus", "Nearby"), tabs(picker));
        EventListFragment list = campusList(picker);

        EventSearchFilter arts = new EventSearchFilter();
        // Entry 7 of the app's filter list; filtering by it leaves the two events expected below.
        arts.getThemeFilters().add(AppSettings.getInstance().getEventFilters().get(7));
        sendFilter(arts);
        waitFor(() -> !list.isLoading && names(list).equals(Arrays.asList("Culture Night Dinner", "Downtown Film Screening")));

        TabLayout tabLayout = picker.getView().findViewById(R.id.event_tab_layout);
        // Switching to Nearby and back clears the filter, so all five campus events return with a
        // filter count of 0.
        tabLayout.getTabAt(1).select();
        tabLayout.getTabAt(0).select();
        waitFor(() -> !list.isLoading && list.events.size() == 5);
        assertEquals(0, list.filter.filterCount());

        signIn("tok-lake-sam");
        // The broadcast carries the signed-in user, and the picker then puts My in front of the
        // other tabs.
        Intent login = new Intent("corq-user-logged-in").putExtra("login-user", UserSession.getInstance().getUser());
        LocalBroadcastManager.getInstance(host).sendBroadcast(login);
        waitFor(() -> tabs(picker).size() == 3);
        assertEquals(Arrays.asList("My", "Campus", "Nearby"), tabs(picker));
    }

    @Test
    public void signInFromAnEventsDetailThenBack() throws Exception {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        waitFor(() -> list.recyclerView.findViewHolderForAdapterPosition(1) != null);
        // Position 1, because position 0 holds the first day's header.
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> host.findViewById(R.id.rsvp_sign_in_button) != null && host.findViewById(R.id.rsvp_sign_in_button).isShown());
        host.findViewById(R.id.rsvp_sign_in_button).performClick();
        // Sam signs in on the stand-in sign-in page, which redirects the login screen's WebView.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        WebView web = login.findViewById(R.id.login_web_view);
        HttpURLConnection page = (HttpURLConnection) new URL(TestBackend.start().baseUrl()
                + "mobileauthentication/token?user=5002&host=" + Uri.parse(shadowOf(web).getLastLoadedUrl()).getHost()).openConnection();
        // The redirect is not followed, so its Location header can be handed to the WebView client
        // as a page that has just started.
        page.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
        // The login screen finishes and the detail drops its sign-in button.
        waitFor(() -> login.isFinishing() && !host.findViewById(R.id.rsvp_sign_in_button).isShown());

        host.onBackPressed();
        EventPickerFragment picker = (EventPickerFragment) host.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitFor(() -> picker.getView() != null && tabs(picker).size() == 3);
        assertEquals(Arrays.asList("My", "Campus", "Nearby"), tabs(picker));
        // The pages are made anew for the signed-in tabs: the campus list under Campus, on show.
        waitFor(() -> picker.getChildFragmentManager().getFragments().size() == 3);
        campusList(picker);
        // Campus is at tab position 1 once My sits in front of it.
        assertEquals(1, ((TabLayout) picker.getView().findViewById(R.id.event_tab_layout)).getSelectedTabPosition());
        assertTrue(page(picker, EventListFragment.class).isResumed());
    }

    /** The picker, restored on the back stack after a rotation, takes a sign-in from the detail. */
    @Test
    public void signInFromAnEventsDetailAfterARotation() {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        waitFor(() -> list.recyclerView.findViewHolderForAdapterPosition(1) != null);
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> host.findViewById(R.id.rsvp_sign_in_button) != null && host.findViewById(R.id.rsvp_sign_in_button).isShown());
        // The picker now lives only on the back stack of a new activity, which must still take the
        // login broadcast.
        controller.recreate();
        host = controller.get();
        signIn("tok-lake-sam");
        Intent login = new Intent("corq-user-logged-in").putExtra("login-user", UserSession.getInstance().getUser());
        LocalBroadcastManager.getInstance(host).sendBroadcast(login);
        waitFor(() -> host.findViewById(R.id.rsvp_sign_in_button) != null && !host.findViewById(R.id.rsvp_sign_in_button).isShown());

        host.onBackPressed();
        EventPickerFragment picker = (EventPickerFragment) host.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitFor(() -> picker.getView() != null && picker.getChildFragmentManager().getFragments().size() == 3);
        assertEquals(Arrays.asList("My", "Campus", "Nearby"), tabs(picker));
        assertTrue(campusList(picker).isResumed());
    }

    @Test
    public void campusEventsArePagedGroupedByDayAndRefreshed() throws Exception {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        assertEquals(5, list.events.size());
        // The first page holds 5 events; lastPage 2 means one more page exists.
        assertEquals(2, list.lastPage);
        assertEquals(View.VISIBLE, list.recyclerView.getVisibility());
        // One header a day: every event of the seed starts on a day of its own.
        assertEquals(10, list.listItems.size());
        assertNotNull(list.listItems.get(0).getStartDate());
        assertEquals("Blitz Chess Night", list.listItems.get(1).getEvent().getName());

        // Scrolled to the end, the next page is appended.
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        // Page 2 adds 3 events, 8 in all.
        waitFor(() -> !list.isLoading && list.events.size() == 8);
        assertEquals(2, list.currentPage);

        // Pull to refresh starts again from the first page.
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.event_list_swipe_layout);
        // The refresh listener is a private field of SwipeRefreshLayout, read by reflection to
        // trigger a refresh without a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The events are cleared at once, before the reload comes back.
        assertTrue(list.events.isEmpty());
        waitFor(() -> !list.isLoading && list.events.size() >= 5);
        assertEquals("Blitz Chess Night", list.events.get(0).getName());
    }

    @Test
    public void signedInUserSeesTheirBranchesByDefault() {
        signIn("tok-lake-alex");
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        // The user's branch 11 becomes the default filter, which hides Culture Night Dinner.
        assertEquals(Arrays.asList(11), list.filter.getBranchFilters());
        assertTrue(names(list).contains("Blitz Chess Night"));
        assertFalse(names(list).contains("Culture Night Dinner"));
    }

    @Test
    public void searchByText() {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        // The list drops the first text its search view reports (the empty query) half a second on.
        long typing = System.currentTimeMillis() + 600;
        // Waits 600 ms, past the half-second window in which the empty query is dropped.
        waitFor(() -> System.currentTimeMillis() > typing);
        list.searchView.setQuery("chess", false);
        waitFor(() -> !list.isLoading && names(list).equals(Arrays.asList("Blitz Chess Night")));
        assertEquals("chess", list.filter.getQuery());
    }

    @Test
    public void filterScreenSendsTheFilterBackAndTheListReloads() {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        shadowOf(host).clickMenuItem(R.id.event_list_menu_filter_events);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(FilterEventsActivity.class.getName(), intent.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<FilterEventsActivity> screen =
                Robolectric.buildActivity(FilterEventsActivity.class, intent).create().start().resume();
        FilterEventsActivity filters = screen.get();
        RecyclerView grid = filters.findViewById(R.id.filters_recycler_view);
        // Left for the home screen while branches and categories load, then back: they still come,
        // after the fixed tiles, and the spinner goes.
        screen.pause().stop();
        screen.restart().resume().visible();
        // More than 20 items means the loaded branches and categories followed the fixed tiles.
        waitFor(() -> grid.getAdapter().getItemCount() > 20
                && filters.findViewById(R.id.main_progress_bar).getVisibility() != View.VISIBLE);
        // Scrolled first, since only attached rows have view holders.
        grid.scrollToPosition(11);
        waitFor(() -> grid.findViewHolderForAdapterPosition(11) != null);
        grid.findViewHolderForAdapterPosition(11).itemView.performClick(); // the theme Arts
        shadowOf(filters).clickMenuItem(R.id.filter_menu_done);
        // Done finishes the screen and sends the chosen filter back to the list.
        assertTrue(filters.isFinishing());

        waitFor(() -> !list.isLoading && names(list).equals(Arrays.asList("Culture Night Dinner", "Downtown Film Screening")));
        assertEquals("Arts", list.filter.getThemeFilters().get(0).getValue());
    }

    @Test
    public void myEventsReloadWhenAnRsvpChanges() {
        signIn("tok-lake-sam");
        EventPickerFragment picker = start(MainNavigationActivity.class);
        ((TabLayout) picker.getView().findViewById(R.id.event_tab_layout)).getTabAt(0).select();
        MyEventsFragment mine = page(picker, MyEventsFragment.class);
        waitFor(() -> !mine.isLoading && names(mine).containsAll(Arrays.asList("Blitz Chess Night", "Culture Night Dinner")));
        List<String> going = names(mine);
        assertFalse(going.contains("Downtown Film Screening"));
        // The expected list is the same minus the event the RSVP below turns to No.
        going.remove("Culture Night Dinner");

        EventRSVP rsvp = new EventRSVP();
        rsvp.setResponse(EventRSVPResponse.NO);
        EventService events = new EventService();
        try {
            // Event 2's RSVP turns to No on the server; the broadcast then tells My events to
            // reload.
            events.acceptRsvp(2, rsvp, lake).toBlocking().first();
            LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("corq-user-changed-event-rsvp"));
            waitFor(() -> !mine.isLoading && names(mine).equals(going));
        } finally {
            rsvp.setResponse(EventRSVPResponse.YES);
            events.acceptRsvp(2, rsvp, lake).toBlocking().first();
        }
    }

    @Test
    public void loginPromptOpensLoginAndStaysDismissed() {
        EventListFragment list = campusList(start(MainNavigationActivity.class));
        assertEquals(View.VISIBLE, list.loginLayout.getVisibility());
        list.loginButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        list.getView().findViewById(R.id.event_list_login_dismiss).performClick();
        assertEquals(View.GONE, list.loginLayout.getVisibility());
        // The dismissal is kept in the default shared preferences, so it outlasts the activity.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host)
                .getBoolean("telbelio_corq_event_list_user_dismissed_login", false));
        // With the host destroyed, a fresh start must read the saved flag and keep the prompt
        // hidden.
        controller.pause().stop().destroy();
        assertEquals(View.GONE, campusList(start(MainNavigationActivity.class)).loginLayout.getVisibility());
    }

    @Test
    public void tappingAnEventAsksTheHostForItsDetails() {
        // RecordingHost records the route the tap asks for.
        EventListFragment list = campusList(start(RecordingHost.class));
        waitFor(() -> list.recyclerView.findViewHolderForAdapterPosition(1) != null);
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The last request recorded is the tap's.
        Object[] last = ((RecordingHost) host).asked.get(((RecordingHost) host).asked.size() - 1);
        assertEquals("EventDetails", last[0]);
        // The argument array's first element is the tapped AbridgedEvent.
        assertEquals("Blitz Chess Night", ((AbridgedEvent) ((Object[]) last[1])[0]).getName());
    }
}
