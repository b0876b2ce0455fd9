/*
 * Shows the paged list of a campus's events under date headers, with a search box, filters and a
 * login prompt for anonymous users. onResume loads the current institution when no events are
 * held; resetListAndLoad then clears paging state, and loadEventList picks one of four fetch
 * methods by login state and by whether a location and a distance filter exist. Each fetch sets
 * isLoading, and EventListSubscriber appends the page, switches between list and no-result view,
 * enables or disables search, and rebuilds listItems, which the adapter shares. Local broadcasts
 * for filter changes, login, logout and campus changes are registered in onAttach, removed in
 * onDetach, and each reset the list.
 */
package app.events.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.BranchSlim;
import com.telbelio.corq.dao.model.EventListResult;
import com.telbelio.corq.dao.model.EventSearchFilter;
import com.telbelio.corq.dao.model.EventSearchRequest;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.User;
import com.telbelio.corq.mobile.navigation.NavigationListener;
import com.telbelio.corq.mobile.utility.FontService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;

import app.service.EventService;
import app.service.UserSession;
import app.ui.AppSettings;
import app.ui.ErrorHandler;
import app.ui.SessionManager;
import com.jakewharton.rxbinding.support.v7.widget.RxSearchView;
import app.base.BaseFragment;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class EventListFragment extends BaseFragment implements EventListAdapter.EventListCallbacks {
    public final String logTag = this.getClass().getSimpleName();
    protected EventService eventApi = new EventService();

    /**
     * The rows the adapter renders, both date sections and events. This same list object is handed
     * to the adapter, so buildListItems refills it in place rather than replacing it.
     */
    protected List<EventListItem> listItems = new ArrayList<>();
    /**
     * Events gathered across every loaded page. Pages are appended; only resetListAndLoad or an
     * empty first page of a search clears it.
     */
    protected List<AbridgedEvent> events = new ArrayList<>();

    protected SessionManager campusStore = SessionManager.getInstance();
    protected AppSettings appSettings = AppSettings.getInstance();
    protected EventListAdapter adapter;
    protected RecyclerView recyclerView;
    protected LinearLayout noResultLayout;
    protected TextView noResultSubtitle;
    protected LinearLayout loginLayout;
    protected Button loginButton;

    private FontService fontService = FontService.getInstance();
    public static EventListFragment newInstance() {
        return new EventListFragment();
    }
    private DrawerLayout.DrawerListener drawerListener;
    protected NavigationListener navigationListener;
    protected UserSession authService = UserSession.getInstance();

    /**
     * Total page count taken from the first response; -1 means it is not known yet. It is set once
     * per reset.
     */
    int lastPage = -1;
    /**
     * One-based number of the page fetched next; onLoadMore raises it before fetching.
     */
    int currentPage = 1;
    /**
     * Sent with every request, including the search text. applyFilter replaces it, while
     * onSearchQueryChanged and applyDefaultBranchFilters change it in place.
     */
    EventSearchFilter filter = new EventSearchFilter();
    /**
     * Holds only the latest fetch, so onPause can cancel it.
     */
    Subscription subscription;

    /**
     * Stops a second fetch while one runs: each fetch method checks it, beginFetch sets it and
     * onFetchFinished clears it.
     */
    protected boolean isLoading;
    private SwipeRefreshLayout swipeRefreshLayout;
    SearchView searchView;

    private TextView loginDismissButton;

    private BroadcastReceiver filterReceiver;
    private BroadcastReceiver clearFilterReceiver;
    private BroadcastReceiver loginReceiver;
    private BroadcastReceiver logoutReceiver;
    private BroadcastReceiver campusChangedReceiver;

    public EventListFragment() { }


    /**
     * The dismissal is stored in the default shared preferences under the key that
     * updateLoginPromptVisibility reads, so the prompt stays hidden on later visits.
     */
    private void onLoginDismissed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("telbelio_corq_event_list_user_dismissed_login", true);
        editor.apply();

        loginLayout.setVisibility(View.GONE);

        // Enabled search view again.
        adapter.searchEnabled = true;
        adapter.notifyDataSetChanged();
    }

    private void navigateToLogin() {
        navigationListener.navigateTo("Login", null);
    }

    private void unregisterLoginReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(campusChangedReceiver);
    }

    /**
     * Adds the user's branch affiliations as branch filters only for a signed-in user whose filter
     * has no criteria and is not marked userChanged. A user's own choices are therefore never
     * overwritten. For example, a user affiliated with branches 4 and 9 and no filters gets branch
     * filters [4, 9]. The list from getBranchFilters is extended and then passed back to
     * setBranchFilters.
     */
    private void applyDefaultBranchFilters() {
        if (!authService.isAuthenticated() || filter.filterCount() != 0 || filter.userChanged())
            return;

        User user = authService.getUser();
        if (user == null || user.getBranchAffiliations() == null || user.getBranchAffiliations().size() <= 0)
            return;

        List<Integer> filterBranches = filter.getBranchFilters();
        for(BranchSlim branch : user.getBranchAffiliations()) {
            filterBranches.add(branch.getId());
        }

        filter.setBranchFilters(filterBranches);
    }

    /**
     * Shows the prompt unless the dismissal flag was stored. Signed-in users are handled by the
     * caller, as in onCreateView.
     */
    private void updateLoginPromptVisibility() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean dismissedLogin = sharedPreferences.getBoolean("telbelio_corq_event_list_user_dismissed_login", false);

        if (dismissedLogin) {
            loginLayout.setVisibility(View.GONE);
        } else  {
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles each page of results on the main thread. It records lastPage, appends events or
     * shows the no-result view, enables or disables the search box, and rebuilds the rows.
     */
    protected class EventListSubscriber extends Subscriber<EventListResult> {

        @Override
        public void onNext(EventListResult result) {
            // Only the first response after a reset sets the page count, because resetListAndLoad
            // puts lastPage back to -1.
            if (lastPage < 0 && result != null && result.getTotalPages() != null)
                lastPage = result.getTotalPages();

            // A null result or an empty page is treated as no results; pages already in events
            // remain unless the query rule below clears them.
            if (result == null || result.getResults().size() <= 0) {
                if (filter.getQuery() != null && currentPage == 1) {
                    // With a search query set, an empty first page discards earlier results so
                    // the no-result message shows instead of stale matches.
                    events.clear();
                }

                // The no-result view appears only when nothing at all is loaded; an empty later
                // page leaves the list as it was.
                if (events.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    String noResultText = getResources().getString(R.string.event_list_no_results);

                    // If a filter has been applied update the message to let the user know the results could
                    // be impacted by a filter.
                    if (filter.filterCount() > 0) {
                        // The suffix passed to the format string is "" for one filter and "s" for
                        // two or more.
                        String s = filter.filterCount() > 1 ? "s" : "";
                        noResultText = String.format(getResources().getString(R.string.event_list_no_filter_results), s);
                    }

                    noResultSubtitle.setText(noResultText);
                    noResultLayout.setVisibility(View.VISIBLE);
                }

            } else {
                events.addAll(result.getResults());
                recyclerView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
            }

            // The search box is disabled only when there are no events and no query text, so a
            // query that found nothing can still be edited or cleared.
            if (events.size() <= 0 && (filter.getQuery() == null || filter.getQuery().isEmpty())) {
                setEnabledRecursive(searchView, false);

            } else {
                setEnabledRecursive(searchView, true);
            }

            // Runs after either branch, so the rows match events after every page.
            buildListItems();
        }

        @Override
        public void onCompleted() {
            onFetchFinished();
        }

        @Override
        public void onError(Throwable e) {
            Log.d(logTag, "API: Fetch event list failed: " + e.getLocalizedMessage());
            // Both completion paths end in onFetchFinished, so isLoading is cleared and the next
            // page can be requested.
            onFetchFinished();

            ErrorHandler.reportError(getContext(), e);
        }
    }

    /**
     * Disabling a ViewGroup does not disable its children, so each descendant, such as the search
     * text field, is set as well.
     */
    void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);

        if (v instanceof ViewGroup) {
            ViewGroup vg = ((ViewGroup)v);
            for(int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Builds the request from the current filter and currentPage as they are when called, so
     * callers set those first. Signed-in users send their token and member id. A location is sent
     * only when one is stored and the filter has a distance filter.
     */
    protected void loadEventList() {
        // Without an institution no request can be built, so only the dialog is shown and nothing
        // is fetched.
        if (campusStore.getInstitution() == null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("NO EVENTS FOR YOU")
                    .setMessage("User should not be able to access this screen without choosing an institution first.")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();

            return;
        }

        Location location = campusStore.getLocation();

        // Check for default filters. We do this here so we can make sure we get filters
        // set up before we start a call. On the same note, do not apply a default if the user has set filters themselves
        applyDefaultBranchFilters();

        // Anonymous search.
        if (!authService.isAuthenticated()) {
            // A location search needs both a stored location and a distance filter; otherwise the
            // institution-wide search is used.
            if (location != null && filter != null && filter.getDistanceFilter() != null) {
                fetchEventsNearLocation(location);
            } else {
                fetchEventsAnonymous();
            }

            return;
        }

        // User search.
        if (location != null && filter != null && filter.getDistanceFilter() != null) {
            fetchEventsNearLocationForUser(location);
        } else {
            fetchEventsForUser();
        }
    }

    /**
     * Uses the cached institution when there is one. Otherwise it loads the institution in the
     * background, then either loads the list or sends the user to the map to choose one.
     */
    protected void loadCurrentInstitution() {
        if (campusStore.getInstitution() != null) {
            resetListAndLoad();

        } else {
            campusStore.loadInstitution()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Institution>() {
                        @Override
                        public void onNext(Institution institution) {
                            if (institution != null) {
                                resetListAndLoad();
                            } else {
                                // Otherwise navigate to map and pick an institution
                                navigationListener.navigateTo("EventMap");
                            }
                        }

                        @Override
                        public void onCompleted() {
                            // no-op
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(logTag, "API: Lookup current institution failed: " + e.getLocalizedMessage());
                            ErrorHandler.reportError(getContext(), e);
                        }
                    });
        }
    }

    /**
     * Ends a fetch on every path: it clears the guard, hides the host's spinner and stops the
     * pull-to-refresh animation.
     */
    void onFetchFinished() {
        isLoading = false;

        if (navigationListener != null) {
            navigationListener.hideLoading();
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Starts again from page 1 with the page count unknown. The rows are rebuilt when the first
     * response arrives.
     */
    void resetListAndLoad() {
        events.clear();
        currentPage = 1;
        lastPage = -1;

        loadEventList();
    }

    void beginFetch() {
        isLoading = true;

        // Pull-to-refresh already shows its own spinner, so the host's indicator is shown only for
        // other fetches.
        if (!swipeRefreshLayout.isRefreshing() && navigationListener != null) {
            navigationListener.showLoading();
        }
    }

    protected void applyFilter(EventSearchFilter filter) {
        // Skipped while detached, because the menu refresh below needs the activity.
        if (getActivity() == null) return;

        this.filter = filter;
        // Redraws the menu so onPrepareOptionsMenu shows the new filter count.
        getActivity().invalidateOptionsMenu();
        resetListAndLoad();
    }

    @Override
    public void onEventSelected(AbridgedEvent e) {
        navigationListener.navigateTo("EventDetails", e);
    }

    @Override
    public void onLoadMore() {
        // Refused while a page is loading or once the last page is loaded. For example, with
        // lastPage 3 the calls load pages 2 and 3, and then currentPage 3 stops further calls.
        // While lastPage is still -1, page 1 is not below it, so nothing more loads until the
        // first response arrives.
        if (isLoading || currentPage >= lastPage)
            return;

        currentPage++;
        loadEventList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof NavigationListener)) {
            throw new RuntimeException(context.toString() + " must implement NavigationListener");
        }

        navigationListener = (NavigationListener)context;

        if (navigationListener != null) {
            DrawerLayout drawerLayout = navigationListener.getDrawerLayout();

            // Whenever the drawer starts to move, open or close, the keyboard is hidden and search
            // loses focus.
            drawerListener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {

                }

                @Override
                public void onDrawerClosed(View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    hideKeyboard();

                    if (searchView != null) {
                        searchView.clearFocus();
                    }
                }
            };

            if (drawerLayout != null) {
                drawerLayout.addDrawerListener(drawerListener);
            }
        }

        // The receivers live from attach to detach; onDetach removes them.
        registerFilterReceivers();
        registerLoginReceivers();
    }

    protected void registerFilterReceivers() {
        if (getActivity() != null) {
            filterReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        // Only a broadcast carrying a filter under "corq-event-filter" replaces
                        // the current one.
                        EventSearchFilter selectedFilter = intent.getParcelableExtra("corq-event-filter");
                        if (selectedFilter != null) {
                            applyFilter(selectedFilter);
                        }
                    }
                }
            };

            clearFilterReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null){
                        // A new filter drops every criterion, the query included, and collapsing
                        // the search view hides the old text.
                        applyFilter(new EventSearchFilter());
                        searchView.clearFocus();
                        searchView.setIconified(true);

                        hideKeyboard();
                    }
                }
            };

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(filterReceiver,
                    new IntentFilter("corq-event-list-filter-selected"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(clearFilterReceiver,
                    new IntentFilter("corq-clear-event-filters"));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.clear();
        }

        inflater.inflate(R.menu.fragment_event_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        loginLayout = view.findViewById(R.id.event_list_login_layout);
        loginButton = view.findViewById(R.id.event_list_login_button);
        loginDismissButton = view.findViewById(R.id.event_list_login_dismiss);
        // The glyph is drawn by the icon font set on the next line, so the two must stay together.
        loginDismissButton.setText("\uf128");
        loginDismissButton.setTypeface(fontService.getTypeface(FontService.AppFont.ION_ICONS));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToLogin();
            }
        });

        loginDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginDismissed();
            }
        });

        // Signed-in users never see the prompt; for others the stored dismissal decides.
        if (authService.isAuthenticated()) {
            loginLayout.setVisibility(View.GONE);
        } else {
            updateLoginPromptVisibility();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new EventListAdapter(getActivity(), listItems);
        adapter.setListener(this);

        recyclerView = view.findViewById(R.id.event_list_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        noResultLayout = view.findViewById(R.id.event_list_no_result);
        // Stays invisible until the first response chooses between the list and this view.
        noResultLayout.setVisibility(View.INVISIBLE);
        noResultSubtitle = view.findViewById(R.id.no_result_subtitle);

        swipeRefreshLayout = view.findViewById(R.id.event_list_swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetListAndLoad();
            }
        });

        searchView = view.findViewById(R.id.event_search_view);
        searchView.setQueryHint(getString(R.string.event_search_placeholder));
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });

        // Text changes are waited on for 500 ms of quiet and then passed to the main thread.
        // skip(1) drops the value that RxSearchView emits as soon as it is subscribed, and
        // distinctUntilChanged ignores text that settles back to the same value.
        RxSearchView.queryTextChanges(searchView)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .skip(1)
            .distinctUntilChanged()
            .subscribe(new Action1<CharSequence>() {
                @Override
                public void call(CharSequence query) {
                    onSearchQueryChanged(query);
                }
            });

        adapter.setSearchView(searchView);

        return view;
    }

    /**
     * Searches only for three or more characters, or when the box is emptied while a query is set,
     * so that the query is cleared. For example, "ab" does nothing, "abc" searches, and erasing
     * back to "" after a search reloads with an empty query.
     */
    protected void onSearchQueryChanged(CharSequence query) {
        String s = query.toString();
        if (s.length() >= 3 || (filter.getQuery() != null && s.isEmpty())) {
            if (getActivity() != null) {
                currentPage = 1;
                filter.setQuery(s);
                getActivity().invalidateOptionsMenu();
                resetListAndLoad();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so later callbacks that check it for null do not reach a detached host.
        navigationListener = null;
        unregisterFilterReceivers();
        unregisterLoginReceivers();
    }

    protected void unregisterFilterReceivers() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(filterReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(clearFilterReceiver);
        }
    }

    private void registerLoginReceivers() {
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    User user = intent.getParcelableExtra("login-user");
                    if (user != null) {
                        loginLayout.setVisibility(View.GONE);
                        resetListAndLoad();
                    }
                }
            }
        };

        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    updateLoginPromptVisibility();
                    resetListAndLoad();
                }
            }
        };

        campusChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    updateLoginPromptVisibility();
                    resetListAndLoad();
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver,
                new IntentFilter("corq-user-logged-in"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logoutReceiver,
                new IntentFilter("corq-user-logged-out"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(campusChangedReceiver,
                new IntentFilter("corq-campus-changed"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.event_list_menu_filter_events:
                Log.d(logTag, "Tapped filter button");
                searchView.clearFocus();
                hideKeyboard();

                // The current filter is passed to the filter screen so it opens with the active
                // choices.
                navigationListener.navigateTo("ShowEventFilters", filter);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus. Nothing happens while detached or when
     * no view is focused.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getActivity() != null && getActivity().getCurrentFocus() != null &&
                    getActivity().getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unsubscribing below means onCompleted and onError never arrive. The spinners and
        // isLoading are cleared here instead, so a later fetch is not refused.
        // The cancelled page is fetched again by the next onLoadMore.
        if (isLoading) {
            if (currentPage > 1) currentPage--;
            onFetchFinished();
        }

        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Get items
        MenuItem filterMenuItem = menu.findItem(R.id.event_list_menu_filter_events);

        // Update accessibility
        if (filterMenuItem != null) {
            String filterBaseText = "Filter";
            // For example, with 2 filters the title is "Filter (2)" and the spoken hint begins
            // "Filter button. (2) filters applied. "; with no filters it begins "Filter button. ".
            String title = filter != null && filter.filterCount() > 0 ? filterBaseText + " (" + filter.filterCount() + ")" : filterBaseText;

            String hint = "Filter button.";
            String count = "";
            if (filter != null && filter.filterCount() > 0) {
                String s = filter.filterCount() > 1 ? "s" : "";
                count = new StringBuilder().append(" (").append(filter.filterCount()).append(") filter").append(s)
                        .append(" applied. ").toString();
            } else {
                count = ". ";
            }

            hint += count;

            filterMenuItem.setTitle(title);
            MenuItemCompat.setContentDescription(filterMenuItem, hint + getString(R.string.event_filter_menu_hint));
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when no events are held, so coming back to this screen keeps the pages
        // already loaded.
        if (events.isEmpty()) {
            loadCurrentInstitution();
        }
    }

    /**
     * Requires a signed-in user, because the member id comes from the session user. Like every
     * fetch method, it returns at once while a fetch is running, so a second call is dropped, not
     * queued.
     */
    private void fetchEventsForUser() {
        if (!isLoading) {
            beginFetch();
            int memberId = authService.getUser().getMemberId().intValue();
            EventSearchRequest request = new EventSearchRequest(authService.getToken(), memberId, campusStore.getInstitution(), filter, currentPage);
            subscription = eventApi.searchUpcomingEvents(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new EventListSubscriber());
        }
    }

    private void fetchEventsAnonymous() {
        if (!isLoading) {
            beginFetch();
            EventSearchRequest request = new EventSearchRequest(campusStore.getInstitution(), filter, currentPage);
            subscription = eventApi.searchEvents(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new EventListSubscriber());
        }
    }

    /**
     * Sends the user's token, member id and location through searchPastEvents. The result is
     * handled by the same subscriber as every other page.
     */
    private void fetchEventsNearLocationForUser(Location location) {
        if (!isLoading) {
            beginFetch();
            int memberId = authService.getUser().getMemberId().intValue();
            EventSearchRequest request = new EventSearchRequest(authService.getToken(), memberId, campusStore.getInstitution(), location, filter, currentPage);
            subscription = eventApi.searchPastEvents(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new EventListSubscriber());
        }
    }

    /**
     * Anonymous location request, sent through searchEventCounts and handled by the same
     * subscriber.
     */
    private void fetchEventsNearLocation(Location location) {
        if (!isLoading) {
            beginFetch();
            EventSearchRequest request = new EventSearchRequest(campusStore.getInstitution(), location, filter, currentPage);
            subscription = eventApi.searchEventCounts(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new EventListSubscriber());
        }
    }

    /**
     * Sorts events with AbridgedEvent.EventComparator, then puts a section row before each run of
     * events that share both start day and end day. For example, events running Mon–Mon, Mon–Mon
     * and Mon–Tue give: section, event, event, section, event.
     */
    protected void buildListItems() {
        listItems.clear();

        Collections.sort(events, AbridgedEvent.EventComparator);

        LocalDate currentStartDate = null;
        LocalDate currentEndDate = null;
        for (AbridgedEvent e : events) {
            // Only the calendar day is compared, so different times on the same day share a
            // section.
            LocalDate startDate = new LocalDate(e.getStartsOn());
            LocalDate endDate = new LocalDate(e.getEndsOn());

            boolean daysChanged =
                    currentStartDate != null && !(startDate.equals(currentStartDate) && endDate.equals(currentEndDate));

            if (currentStartDate == null || daysChanged) {
                listItems.add(new EventListItem(e.getStartsOn(), e.getEndsOn()));

                currentStartDate = startDate;
                currentEndDate = endDate;
            }

            listItems.add(new EventListItem(e));
        }

        adapter.notifyDataSetChanged();
    }
}
