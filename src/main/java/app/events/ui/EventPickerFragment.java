/*
 * Hosts the event tabs (My, Campus, Nearby) in a ViewPager and keeps them in step with the sign-in
 * state. onCreateView builds the tab type list from the session, gives its enum names to
 * EventPagerAdapter as titles, and selects the tab matching the type passed to newInstance. Login
 * and logout broadcasts, heard from attach to detach, call updateTabs, which swaps the titles and
 * resets the selection. The pagesReplaced flag carries a swap made while the view was absent into
 * the next onCreateView, so stale pager state is not restored.
 */
package app.events.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.mobile.event.EventPickerType;
import com.telbelio.corq.service.AnalyticsEvent;
import com.google.android.material.tabs.TabLayout;

import analytics.AnalyticsService;
import app.service.UserSession;
import app.base.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventPickerFragment extends BaseFragment {

    private EventPagerAdapter adapter;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private BroadcastReceiver loginReceiver;

    private BroadcastReceiver logoutReceiver;

    private UserSession appSession;

    private EventPickerType eventType;

    private List<EventPickerType> pickerTypes;

    /** Set when a login or logout replaced the pages while the view was gone (on the back stack). */
    private boolean pagesReplaced;

    private List<String> typeNames() {
        List<String> titles = new ArrayList<String>();
        for (EventPickerType type: pickerTypes) {
            titles.add(type.name());
        }
        return titles;
    }

    /**
     * Both receivers act only on a non-null intent and do the same work; updateTabs reads the
     * session itself, so it does not matter which broadcast arrived. Nothing is registered when
     * the fragment has no activity.
     */
    private void registerAuthReceivers() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            loginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // User login occurred
                    if (intent != null) {
                        updateTabs();
                    }
                }
            };

            logoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // User logout occurred
                    if (intent != null) {
                        updateTabs();
                    }
                }
            };

            // Register for login and logout broadcasts
            LocalBroadcastManager.getInstance(activity).registerReceiver(
                    loginReceiver,
                    new IntentFilter("corq-user-logged-in"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(
                    logoutReceiver,
                    new IntentFilter("corq-user-logged-out"));
        }
    }

    public static EventPickerFragment newInstance(EventPickerType eventType) {
        EventPickerFragment fragment = new EventPickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("type", eventType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Brings the tabs in line with the current auth state; each branch acts only when the tab
     * count shows the other state's layout, so repeated broadcasts for the same state do nothing.
     */
    private void updateTabs() {
        if (tabLayout == null) {
            // Restored on the back stack and not shown since: onCreateView builds the tabs for the
            // new auth state, and the restored pages, of the old one, go.
            FragmentTransaction removal = getChildFragmentManager().beginTransaction();
            for (Fragment page : getChildFragmentManager().getFragments()) {
                removal.remove(page);
            }
            // Committed now, allowing state loss, so the removal goes through even after state is
            // saved and the pages are gone before the next onCreateView builds its adapter.
            removal.commitNowAllowingStateLoss();
            pagesReplaced = true;
            return;
        }
        // Change tabs if needed
        if (appSession.isAuthenticated()) {
            // Add My Events tab after user logs in
            if (tabLayout.getTabCount() == 2) {
                pickerTypes = Arrays.asList(new EventPickerType[] {
                        EventPickerType.My, EventPickerType.Campus, EventPickerType.Nearby
                });
                // setTitles makes the adapter recreate every page, and getItem now puts My events
                // at position 0 because the session is authenticated.
                adapter.setTitles(typeNames());
                // When the view was destroyed but the fragment stayed on the back stack, tabLayout
                // still points at the old view, so the swap happens here and onCreateView must
                // skip restoring the old pager state.
                pagesReplaced = getView() == null;

                // A user with no events lands on the Campus list, which is position 1 in the
                // three-tab layout, instead of an empty My events tab.
                if (! appSession.hasEvents()) {
                    // Select the Campus tab
                    viewPager.setCurrentItem(1);
                }
            }
        }
        else {
            if (tabLayout.getTabCount() == 3) {
                pickerTypes = Arrays.asList(new EventPickerType[] {
                        EventPickerType.Campus, EventPickerType.Nearby
                });
                // Remove My Events tab after user logs out
                adapter.setTitles(typeNames());
                pagesReplaced = getView() == null;
                viewPager.setCurrentItem(0);
            }
        }
    }

    private void unregisterAuthReceivers() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Stop listening for login and logout broadcasts
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(loginReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(logoutReceiver);
        }
    }

    private void broadcastClearFilters() {
        // Notify listeners to clear their event filters
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent("corq-clear-event-filters");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered on attach rather than in onCreateView, so a login or logout is still seen
        // while the view is destroyed on the back stack; onDetach unregisters.
        registerAuthReceivers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing argument bundle leaves eventType null, which then selects no tab and sends
            // no list analytics event.
            eventType = (EventPickerType) (getArguments().get("type"));
        }

        appSession = UserSession.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_event_picker, container, false);

        tabLayout = rootView.findViewById(R.id.event_tab_layout);

        // My Events only appear when the user is authenticated
        if (appSession.isAuthenticated()) {
            // The order of this list sets the tab positions and must match
            // EventPagerAdapter.getItem, which puts My events at 0 only when authenticated.
            pickerTypes = Arrays.asList(new EventPickerType[]{
                    EventPickerType.My, EventPickerType.Campus, EventPickerType.Nearby
            });
        }
        else {
            pickerTypes = Arrays.asList(new EventPickerType[]{
                    EventPickerType.Campus, EventPickerType.Nearby
            });
        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabTextColors(
                  ContextCompat.getColor(getContext(), R.color.event_tab_unselected),
                  ContextCompat.getColor(getContext(), R.color.corq_orange));

        viewPager = rootView.findViewById(R.id.event_view_pager);
        // The pager's saved state names the pages it had; replaced pages are gone, so it is not
        // restored then.
        viewPager.setSaveFromParentEnabled(!pagesReplaced);
        // The adapter gets the child fragment manager, so its pages are this fragment's children,
        // which are what updateTabs removes when no view exists.
        adapter = new EventPagerAdapter(getChildFragmentManager(), typeNames());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Matching is on the tab text, which is the enum name, not on position, so it
                // still holds after the My tab is added or removed; any text other than Nearby or
                // My counts as Campus.
                if ("Nearby".equalsIgnoreCase(tab.getText().toString())) {
                    AnalyticsService.getInstance().trackEvent(
                            AnalyticsEvent.ViewTabNearbyEvents);
                } else if ("My".equalsIgnoreCase(tab.getText().toString())) {
                    AnalyticsService.getInstance().trackEvent(
                            AnalyticsEvent.ViewTabMyEvents);
                } else {
                    AnalyticsService.getInstance().trackEvent(
                            AnalyticsEvent.ViewTabCampusEvents);
                }

                // Clear filters when user switches tabs
                broadcastClearFilters();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Track event for the type of event list selected
        if (null != eventType) {
            // Sent each time the view is created, so coming back from the back stack sends it
            // again; Campus and any type other than Nearby or My share the default.
            switch (eventType) {
                case Nearby :
                    AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewNearbyEvents);
                    break;
                case My :
                    AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewMyEvents);
                    break;
                default :
                    AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewCampusEvents);
                    break;
            }
        }

        // indexOf returns -1 when the type has no tab (for example My while signed out), so no
        // selection is made and the pager stays on its current page.
        int selectedTab = pickerTypes.indexOf(eventType);
        if (selectedTab > -1) {
            viewPager.setCurrentItem(selectedTab);
        }

        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // View state is restored by this point, so later saves and restores of the pager are
        // allowed again, and the flag is cleared until the next swap.
        viewPager.setSaveFromParentEnabled(true);
        pagesReplaced = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterAuthReceivers();
    }
}
