/*
 * Shows the event search filters in a grid and hands the chosen filter back to either the event
 * map or the event list. onCreate reads any incoming filter and the map/list mode, builds the
 * adapter over shared branch and category lists, and in list mode starts a load. That load runs
 * branches first, then categories, with the isLoading flag keeping one request in flight at a
 * time. Done broadcasts the filter locally, records analytics and closes the screen, unless a
 * distance filter needs a location permission that was denied. Clear All resets the same filter
 * object the adapter draws from.
 */
package com.telbelio.corq.mobile.event;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Branch;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.EventFilter;
import com.telbelio.corq.dao.model.EventSearchFilter;
import com.telbelio.corq.mobile.utility.EventFilterType;
import com.telbelio.corq.service.AnalyticsEvent;

import analytics.AnalyticsService;

import app.events.ui.EventFilterAdapter;
import app.service.EventService;
import app.service.InstitutionService;
import util.DeviceHelper;
import app.ui.ErrorHandler;
import app.ui.LocationService;
import app.ui.SessionManager;

import com.google.common.base.Joiner;

import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.HttpException;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Presents the available event search filters in a grid layout that can be applied to either the Event Map or the Event List.
 */
public class FilterEventsActivity extends AppCompatActivity {

    /**
     * Log tag taken from the runtime class name, used for every log line in this screen.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Kept so onDestroy can cancel the branch request if it is still running.
     */
    private Subscription branchSubscription;
    /**
     * Kept so onDestroy can cancel the category request if it is still running.
     */
    private Subscription categorySubscription;
    private InstitutionService branchService;
    private EventService categoryService;
    private SessionManager sessionManager;
    /**
     * Set once in onCreate and passed to the adapter, so clearAllFilters and applyFilters act on
     * the same object the grid draws.
     */
    private EventSearchFilter searchFilter;
    private GridLayoutManager layoutManager;
    private EventFilterAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Created once in onCreate and handed to the adapter. onNext refills it in place rather than
     * replacing it, so the object given to the adapter stays the same one.
     */
    private List<Branch> branches;
    private List<Category> categories;
    private boolean isEventMap;
    /**
     * Guard shared by both fetches. showProgress sets it and hideProgress clears it, so a fetch
     * started while another is in flight is skipped.
     */
    private boolean isLoading;
    private ProgressBar progressBar;

    /**
     * Clears the loading flag before touching the view, so the flag is reset even when no progress
     * bar exists.
     */
    private void hideProgress() {
        isLoading = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * First step of the load chain. It runs the branch request on the IO scheduler, delivers
     * results on the main thread, and then always moves on to fetchCategories, whether the request
     * succeeds or fails.
     */
    private void fetchBranches() {
        if (!isLoading) {
            showProgress();
            final AppCompatActivity activity = this;
            branchSubscription = branchService.getBranches(sessionManager.getInstitution())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Branch>>() {
                        @Override
                        public void onCompleted() {
                            // Must come before fetchCategories. Otherwise isLoading would still be
                            // true and the category fetch would be skipped.
                            hideProgress();
                            // Passes the same list that onNext filled. If the server sent an empty
                            // list, this is whatever the list held before, which on first load is
                            // empty.
                            adapter.setBranches(branches);

                            // Fetch categories after the branches and populated
                            fetchCategories();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(tag, "API: Fetch event branches failed: " + e.getLocalizedMessage());
                            // Cleared before fetchCategories for the same reason as on success, so
                            // categories still load after a branch failure.
                            hideProgress();
                            fetchCategories();

                            // report the error, unless it is a 404
                            if (e instanceof HttpException) {
                                HttpException httpException = (HttpException) e;
                                // A 404 is treated as having no branches and is only logged. Any
                                // other HTTP code, and any non-HTTP error, goes to ErrorHandler.
                                if (httpException.code() != 404) {
                                    ErrorHandler.reportError(activity, e);
                                }
                            } else {
                                ErrorHandler.reportError(activity, e);
                            }
                        }

                        @Override
                        public void onNext(List<Branch> branchList) {
                            // An empty response leaves the previous contents in place instead of
                            // clearing them.
                            if (branchList.size() > 0) {
                                branches.clear();
                                branches.addAll(branchList);
                            }
                        }
                    });
        }
    }

    /**
     * Last step of the load chain, started only from the branch callbacks. Results and errors are
     * handled the same way as for branches, except that nothing follows it.
     */
    private void fetchCategories() {
        if (!isLoading) {
            showProgress();

            final AppCompatActivity activity = this;
            categorySubscription = categoryService.getCategories(sessionManager.getInstitution())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Category>>() {
                        @Override
                        public void onCompleted() {
                            hideProgress();
                            adapter.setCategories(categories);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(tag, "API: Fetch event categories failed: " + e.getLocalizedMessage());
                            hideProgress();

                            // report the error, unless it is a 404
                            if (e instanceof HttpException) {
                                HttpException httpException = (HttpException) e;
                                if (httpException.code() != 404) {
                                    ErrorHandler.reportError(activity, e);
                                }
                            } else {
                                ErrorHandler.reportError(activity, e);
                            }
                        }

                        @Override
                        public void onNext(List<Category> categoryList) {
                            // As with branches, an empty response keeps the earlier categories.
                            if (categoryList.size() > 0) {
                                categories.clear();
                                categories.addAll(categoryList);
                            }
                        }
                    });
        }
    }

    /**
     * Setting the flag first means the guard in either fetch sees the request as running at once.
     */
    private void showProgress() {
        isLoading = true;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears all selected filters
     */
    public void clearAllFilters() {
        // The adapter shares this filter object, so the data-set refresh is enough to redraw every
        // cell as unselected.
        searchFilter.clearAll();
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies the selected filters and broadcast an intent with the {@link EventSearchFilter} object
     */
    public void applyFilters() {
        LocationService locationService = LocationService.getInstance();
        // Marked before the permission check, so the flag stays set even when the denied dialog
        // keeps this screen open.
        searchFilter.setUserChanged(true);
        // A distance filter needs the device location. If permission was denied, only the dialog
        // is shown: nothing is broadcast and the screen stays open.
        if (searchFilter.getDistanceFilter() != null && locationService.isPermissionDenied()) {
            LocationService.showLocationDeniedDialog(this);
        } else {
            // The receiver is picked by the is_event_map extra read in onCreate, so only the
            // screen that opened the filter gets the result.
            String action = isEventMap ? "corq-event-map-filter-selected" : "corq-event-list-filter-selected";
            Intent broadcast = new Intent(action);
            // The filter travels as a parcelable extra, the same type onCreate reads back from the
            // "item" extra.
            broadcast.putExtra("corq-event-filter", searchFilter);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

            // Track filter selection analytics
            HashMap<String, String> properties = new HashMap<>();
            if (searchFilter.getDistanceFilter() != null) {
                // Keyed by the filter type's name, with the selected value as the property value.
                properties.put(searchFilter.getDistanceFilter().getType().toString(), searchFilter.getDistanceFilter().getValue());
            }

            if (searchFilter.getTimeFilter() != null) {
                properties.put(searchFilter.getTimeFilter().getType().toString(), searchFilter.getTimeFilter().getValue());
            }

            List<String> perksList = new ArrayList<>();
            // Perk and theme filters can hold several values, so they are joined into one
            // comma-separated property. For example, perks "A" and "B" become "A, B".
            for (EventFilter value: searchFilter.getPerkFilters()) {
                perksList.add(value.getValue());
            }

            if (!perksList.isEmpty()) {
                String perksString = Joiner.on(", ").join(perksList);
                // Added only when at least one perk is selected, so the property is absent rather
                // than empty.
                properties.put(EventFilterType.Perk.toString(), perksString);
            }

            List<String> themesList = new ArrayList<>();
            for (EventFilter value: searchFilter.getThemeFilters()) {
                themesList.add(value.getValue());
            }

            if (!themesList.isEmpty()) {
                String themesString = Joiner.on(", ").join(themesList);
                properties.put(EventFilterType.Theme.toString(), themesString);
            }

            // For branches and categories only the presence of a selection is recorded, as "1",
            // not the selected values.
            if (!searchFilter.getBranchFilters().isEmpty()) {
                properties.put("Branch", "1");
            }

            if (!searchFilter.getCategoryFilters().isEmpty()) {
                properties.put("Category", "1");
            }

            // Any non-null location filter is recorded under IsOnline with the flag value "1".
            if (searchFilter.getLocationFilter() != null) {
                properties.put("IsOnline", "1");
            }

            AnalyticsService analyticsService = AnalyticsService.getInstance();
            analyticsService.trackEventWithProperties(AnalyticsEvent.FilterEvents, properties);

            // close the filter screen
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_events);
        branchService = new InstitutionService();
        sessionManager = SessionManager.getInstance();
        categoryService = new EventService();
        branches = new ArrayList<>();
        categories = new ArrayList<>();

        // Check if we have a filter object sent
        Intent intent = getIntent();
        // When the "item" extra is missing, a fresh empty filter is used, so the grid starts with
        // nothing selected.
        EventSearchFilter filter = intent.getParcelableExtra("item");
        if (filter != null) {
            searchFilter = filter;
        } else {
            searchFilter = new EventSearchFilter();
        }

        // Without the extra this defaults to list mode, which is also the only mode that loads
        // branches.
        isEventMap = intent.getBooleanExtra("is_event_map", false);

        progressBar = findViewById(R.id.main_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.event_filter_title));
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);

            // The clear icon, tinted white, replaces the up arrow. Tapping it reaches
            // onOptionsItemSelected as android.R.id.home.
            Drawable icon = ResourcesCompat.getDrawable(getResources(), androidx.appcompat.R.drawable.abc_ic_clear_material, null);
            if (icon != null) {
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(icon);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.filters_recycler_view);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable decoration = ResourcesCompat.getDrawable(getResources(), R.drawable.line_divider, null);
        dividerItemDecoration.setDrawable(decoration);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Built over the still-empty lists. The fetch callbacks fill them later and call
        // setBranches and setCategories.
        adapter = new EventFilterAdapter(this, searchFilter, branches, categories, isEventMap);

        // Three columns. The span lookup makes view types 0 and 2 fill a whole row and lets every
        // other type take one column, so those items sit three to a row.
        layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view types 0 and 2 take the full row
                switch(adapter.getItemViewType(position)) {

                    case 0:
                    case 2:
                        // Returns the full span count, 3 here, so the item spans the row.
                        return layoutManager.getSpanCount();
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        progressBar = findViewById(R.id.main_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // If we are not running on a tablet device, force portrait mode
        if (!DeviceHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // load list of branches
        if (!isEventMap && sessionManager.getInstitution() != null) {
            fetchBranches();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            // Clears any items already in the menu before inflating, so the clear and done items
            // are not added twice when the menu is rebuilt.
            menu.clear();
        }
        getMenuInflater().inflate(R.menu.activity_filter_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (the clear icon) closes without applying, Clear All resets the selection, and Done
        // applies and closes.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.filter_menu_clear_all:
                Log.d(tag, "Clear All button tapped");
                clearAllFilters();
                return true;
            case R.id.filter_menu_done:
                Log.d(tag, "Done button tapped");
                applyFilters();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loads are only started in onCreate, so they are cancelled only when the screen goes
        // away; one left running while the screen is in the background finishes on return.
        if (branchSubscription != null) {
            branchSubscription.unsubscribe();
        }
        if (categorySubscription != null) {
            categorySubscription.unsubscribe();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clearItem = menu.findItem(R.id.filter_menu_clear_all);
        MenuItem doneItem = menu.findItem(R.id.filter_menu_done);
        if (clearItem != null) {
            // Only the accessibility descriptions are set here. Each is guarded in case the
            // inflated menu lacks the item.
            MenuItemCompat.setContentDescription(clearItem, getString(R.string.filter_option_menu_clear_all));
        }
        if (doneItem != null) {
            MenuItemCompat.setContentDescription(doneItem, getString(R.string.filter_option_menu_done));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocationService locationService = LocationService.getInstance();
        // Asks for a fresh location every time the screen returns to the front, so a distance
        // filter applied afterwards has a current position to work with.
        locationService.refreshLocation();
    }
}
