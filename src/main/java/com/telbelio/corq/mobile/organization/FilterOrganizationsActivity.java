/*
 * Lets the user choose organization filters by category and branch, then hands the choice to
 * whoever listens. onCreate takes the current OrganizationFilters from the "item" extra, or a new
 * empty one, and shows it through OrganizationFilterAdapter. Loading is a chain: fetchCategories
 * fills the categories, then fetchBranches fills the branches. updateResultState ends the load by
 * hiding the progress bar, choosing the empty or results view and rebuilding the menu. Done sends
 * the filters in a local broadcast, logs which kinds were used and closes. The isLoading flag ties
 * fetchCategories, updateResultState, onStop and onRestart together.
 */
package com.telbelio.corq.mobile.organization;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Branch;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.OrganizationFilters;
import com.telbelio.corq.mobile.AppController;
import com.telbelio.corq.service.AnalyticsEvent;

import app.service.InstitutionService;
import app.service.OrganizationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.organization.adapter.OrganizationFilterAdapter;

import util.DeviceHelper;
import app.ui.SessionManager;
import app.ui.ErrorHandler;

import retrofit2.HttpException;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;
import analytics.AnalyticsService;
import app.widget.ListItemDecoration;

public class FilterOrganizationsActivity extends AppCompatActivity {

    /**
     * Action name and extra key of the local broadcast sent by applyFilters; a receiver must use
     * the same two strings to get the filters.
     */
    private static final String KEY_FILTER = "corq-org-filters";
    private static final String KEY_FILTER_SELECTED = "corq-org-filters-selected";

    private final String logTag = getClass().getSimpleName();

    private OrganizationService organizationService;
    private InstitutionService branchService;
    private SessionManager sessionManager;

    private List<Category> categories;
    private List<Branch> branches;
    private OrganizationFilters filters;

    private RecyclerView filtersRecyclerView;
    private OrganizationFilterAdapter filtersAdapter;
    private ProgressBar progressBar;

    /**
     * True from the start of fetchCategories until updateResultState; onRestart uses it to restart
     * a load that onStop cut off.
     */
    private boolean isLoading;
    private Subscription categorySubscription;
    private Subscription branchSubscription;
    private LinearLayout noResultLayout;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_organizations);

        organizationService = new OrganizationService();
        branchService = new InstitutionService();
        sessionManager = SessionManager.getInstance();

        categories = new ArrayList<>();
        branches = new ArrayList<>();
        Intent intent = getIntent();
        // A missing extra gives a fresh OrganizationFilters, so the filters field is never null
        // after onCreate.
        OrganizationFilters filters = intent.getParcelableExtra("item");
        if (filters != null) {
            this.filters = filters;
        } else {
            this.filters = new OrganizationFilters();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.organization_filter_title));
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            Drawable icon = ResourcesCompat.getDrawable(getResources(),
                    androidx.appcompat.R.drawable.abc_ic_clear_material, null);
            if (icon != null) {
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(icon);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        filtersRecyclerView = findViewById(R.id.filters_recycler_view);
        filtersRecyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        filtersRecyclerView.setLayoutManager(manager);
        filtersRecyclerView.addItemDecoration(new ListItemDecoration(this));
        // The adapter is given this same filters object, which clearFilters and applyFilters then
        // act on.
        filtersAdapter = new OrganizationFilterAdapter(getApplicationContext(), this.filters);
        filtersRecyclerView.setAdapter(filtersAdapter);

        noResultLayout = findViewById(R.id.organization_filter_no_result);
        // The empty-state view starts hidden; only updateResultState shows it.
        noResultLayout.setVisibility(View.GONE);

        progressBar = findViewById(R.id.main_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        // Without an institution nothing is fetched, so the progress bar stays hidden, the menu
        // stays empty and the empty-state view is not shown.
        if (sessionManager.getInstitution() != null) {
            fetchCategories();
        }

        if (!DeviceHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.clear();
        }
        // The menu appears only when there is a category or at least two branches; for example, no
        // categories and one branch gives no Clear All or Done. updateResultState calls
        // invalidateOptionsMenu so this is checked again after loading.
        if (categories.size() > 0 || branches.size() > 1) {
            getMenuInflater().inflate(R.menu.activity_filter_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.filter_menu_clear_all: {
                Log.d(logTag, "Clear All button tapped");
                clearFilters();
                return true;
            }
            case R.id.filter_menu_done: {
                Log.d(logTag, "Done button tapped");
                applyFilters();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clearItem = menu.findItem(R.id.filter_menu_clear_all);
        MenuItem doneItem = menu.findItem(R.id.filter_menu_done);
        if (clearItem != null) {
            MenuItemCompat.setContentDescription(clearItem, getString(R.string.filter_option_menu_clear_all));
        }
        if (doneItem != null) {
            MenuItemCompat.setContentDescription(doneItem, getString(R.string.filter_option_menu_done));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribing keeps callbacks from touching views after the screen stops. A fetch
        // still loading then starts again in onRestart.
        if (categorySubscription != null) {
            categorySubscription.unsubscribe();
        }
        if (branchSubscription != null) {
            branchSubscription.unsubscribe();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared first because fetchCategories does nothing while isLoading is true.
        if (isLoading) {
            isLoading = false;
            fetchCategories();
        }
    }

    /**
     * Resets the selections and redraws the rows; nothing is sent until Done is tapped.
     */
    public void clearFilters() {
        filters.clearAll();
        filtersAdapter.notifyDataSetChanged();
    }

    public void applyFilters() {
        // Marks the filters as set by the user before they are broadcast.
        filters.setUserChanged(true);

        Intent filterSelectedIntent = new Intent(KEY_FILTER_SELECTED);
        filterSelectedIntent.putExtra(KEY_FILTER, filters);
        LocalBroadcastManager.getInstance(this).sendBroadcast(filterSelectedIntent);

        // Analytics records only which filter kinds are in use, each as "1", not the chosen
        // values; for example, two categories and no branches gives {Category: "1"}.
        HashMap<String, String> analyticsProperties = new HashMap<>();
        if (!filters.getBranchFilters().isEmpty()) {
            analyticsProperties.put("Branch", "1");
        }
        if (!filters.getCategoryFilters().isEmpty()) {
            analyticsProperties.put("Category", "1");
        }

        AnalyticsService analyticsService = AnalyticsService.getInstance();
        analyticsService.trackEventWithProperties(AnalyticsEvent.FilterOrganizations, analyticsProperties);

        finish();
    }

    /**
     * Ends a load: it clears isLoading, hides progress and uses the same test as
     * onCreateOptionsMenu, so 0 categories and 1 branch shows the empty state. It runs after the
     * branch request ends either way, and also when the category request fails.
     */
    private void updateResultState() {
        isLoading = false;
        progressBar.setVisibility(View.INVISIBLE);
        if (categories.size() == 0 && branches.size() <= 1) {
            showEmptyState();
        } else {
            showResults();
        }
        invalidateOptionsMenu();
    }

    private void fetchCategories() {
        // The isLoading check drops a call made while a load is running. Branches are fetched only
        // after the category request answers, from onNext or onError, so onCompleted has nothing
        // to do.
        if (!isLoading) {
            isLoading = true;
            progressBar.setVisibility(View.VISIBLE);

            categorySubscription = organizationService.getOrganizationCategories(this.sessionManager.getInstitution())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Category>>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            // A failed category load still ends the loading state and reports the
                            // error, then goes on to load branches, with isLoading already false
                            // while they load.
                            updateResultState();
                            ErrorHandler.reportError(AppController.getAppContext(), e);
                            fetchBranches();
                        }

                        @Override
                        public void onNext(List<Category> response) {
                            // An empty response leaves the adapter's categories untouched. Cleared
                            // first so a repeated fetch does not duplicate categories.
                            if (response.size() > 0) {
                                categories.clear();
                                categories.addAll(response);
                                filtersAdapter.setCategories(categories);
                            }
                            fetchBranches();
                        }
                    });
        }
    }

    private void fetchBranches() {
        // Kept as a final reference so the subscriber can report errors against this screen.
        final AppCompatActivity activity = this;
        // No isLoading check here; this runs only from the category callbacks. onNext stores the
        // branches, and onCompleted then ends the load.
        branchSubscription = branchService.getBranches(sessionManager.getInstitution())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Branch>>() {
                    @Override
                    public void onCompleted() {
                        updateResultState();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(logTag, "API: Fetch campus branches failed: " + e.getLocalizedMessage());
                        updateResultState();

                        if (e instanceof HttpException) {
                            HttpException exception = (HttpException) e;
                            int code = exception.code();
                            // A 404 is passed over without a report; any other HTTP code, or any
                            // non-HTTP failure, is shown through ErrorHandler.
                            if (code != 404) {
                                ErrorHandler.reportError(activity, e);
                            }
                        } else {
                            ErrorHandler.reportError(activity, e);
                        }
                        // After a failure the adapter still gets the current list, which is empty
                        // unless an earlier load filled it.
                        filtersAdapter.setBranches(branches);
                    }

                    @Override
                    public void onNext(List<Branch> response) {
                        // An empty list keeps the branches from any earlier load; otherwise the
                        // list is replaced, not appended to.
                        if (response.size() > 0) {
                            branches.clear();
                            branches.addAll(response);
                            filtersAdapter.setBranches(branches);
                        }
                    }
                });
    }

    /**
     * Shows the filter list and hides the empty-state view; showEmptyState below does the reverse.
     */
    public void showResults() {
        noResultLayout.setVisibility(View.GONE);
        filtersRecyclerView.setVisibility(View.VISIBLE);
    }

    public void showEmptyState() {
        noResultLayout.setVisibility(View.VISIBLE);
        filtersRecyclerView.setVisibility(View.GONE);
    }

} // End of FilterOrganizationsActivity
