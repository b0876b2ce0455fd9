/*
 * Hosts the organization list screen. It fetches the chosen institution's organizations from
 * OrganizationService on every resume and pull-to-refresh, hands them to OrganizationListAdapter,
 * and acts as that adapter's listener for loading, empty state and taps. Filters arrive through a
 * local broadcast registered in onAttach and removed in onDetach, and SearchView text is debounced
 * into the adapter. A signed-in user with no filters, who has not changed them, starts with their
 * branch affiliations as branch filters. onPause cancels the fetch and ends any loading state.
 */
package app.organization.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.BranchSlim;
import com.telbelio.corq.dao.model.OrganizationFilters;
import com.telbelio.corq.dao.model.User;
import com.telbelio.corq.mobile.navigation.NavigationListener;

import app.service.OrganizationService;
import app.service.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.ErrorHandler;
import app.ui.SessionManager;
import app.widget.ListItemDecoration;
import com.jakewharton.rxbinding.support.v7.widget.RxSearchView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class OrganizationListFragment extends Fragment implements OrganizationListAdapter.OrganizationListListener {
  public final String tag = this.getClass().getSimpleName();

  private NavigationListener navigationListener;
  private SwipeRefreshLayout swipeRefreshLayout;

  private LinearLayout emptyStateView;
  private RecyclerView recyclerView;
  private OrganizationListAdapter adapter;
  private SearchView searchView;
  private BroadcastReceiver filterReceiver;

  private OrganizationService organizationApi;
  private SessionManager sessionManager;
  private UserSession userStore;

  /**
   * Owned list given to the adapter by reference. It is cleared and refilled on each non-empty
   * fetch, so the adapter's stored list sees the same contents.
   */
  private List<AbridgedOrganization> organizationList;
  private OrganizationFilters currentFilters;

  /**
   * Guards fetchOrganizations, so overlapping resume and refresh calls start only one request.
   */
  private boolean isLoading;
  private Subscription subscription;

  public OrganizationListFragment() {
    organizationApi = new OrganizationService();
    sessionManager = SessionManager.getInstance();
    organizationList = new ArrayList<>();
    currentFilters = new OrganizationFilters();
    userStore = UserSession.getInstance();
  }

  public static OrganizationListFragment newInstance() {
    return new OrganizationListFragment();
  }

  /**
   * Needs a chosen institution. Without one it shows a dialog and loads nothing. Branch filters
   * are set before the fetch, so they already apply when the organizations arrive.
   */
  private void loadOrganizationsIfReady() {
    if (sessionManager.getInstitution() != null) {
      applyUserBranchFilters();
      fetchOrganizations();
    } else {
      new AlertDialog.Builder(this.getActivity()).setTitle("NO ORGANIZATIONS FOR YOU")
          .setMessage("User should not be able to access this screen without choosing an institution first.")
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(android.R.string.ok, null).create().show();
    }
  }

  private void unregisterFilterReceiver() {
    LocalBroadcastManager.getInstance(this.getActivity())
        .unregisterReceiver(filterReceiver);
  }

  /**
   * When the swipe gesture started the load, its own spinner is already showing, so the navigation
   * indicator is shown only otherwise.
   */
  private void beginLoading() {
    isLoading = true;

    if (!swipeRefreshLayout.isRefreshing()) {
      navigationListener.showLoading();
    }
  }

  private void registerFilterReceiver() {
    // Acts only on intents whose filters extra is present. It scrolls to the top, stores the
    // filters, rebuilds the menu so the filter count updates, and refilters the adapter.
    filterReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (intent != null) {
          OrganizationFilters filters = intent.getParcelableExtra("corq-org-filters");

          if (filters != null) {
            recyclerView.getLayoutManager().scrollToPosition(0);
            currentFilters = filters;
            getActivity().invalidateOptionsMenu();
            adapter.setFilters(filters);
          }
        }
      }
    };

    // Paired with unregisterFilterReceiver in onDetach, so each attach registers exactly one live
    // receiver.
    LocalBroadcastManager.getInstance(this.getActivity())
        .registerReceiver(filterReceiver, new IntentFilter("corq-org-filters-selected"));
  }

  /**
   * Runs only for a signed-in user with no filters who has not changed them. A user affiliated
   * with branches 4 and 9 gets branch filters [4, 9].
   */
  private void applyUserBranchFilters() {
    if (userStore.isAuthenticated()
        && currentFilters.filterCount() == 0
        && !currentFilters.userChanged()) {
      User user = userStore.getUser();
      if (user != null && user.getBranchAffiliations() != null &&
          user.getBranchAffiliations().size() > 0) {
        // The filters' own branch list is appended to in place and then set back.
        List<Integer> filters = currentFilters.getBranchFilters();
        for (BranchSlim branch : user.getBranchAffiliations()) {
          filters.add(branch.getId());
        }

        currentFilters.setBranchFilters(filters);
        // Called from onResume after onCreateView has created the adapter.
        adapter.setFilters(currentFilters);
      }
    }
  }

  /**
   * Clears all three indicators: the flag, the navigation spinner and the swipe spinner.
   */
  private void endLoading() {
    isLoading = false;
    navigationListener.hideLoading();
    swipeRefreshLayout.setRefreshing(false);
  }

  private void fetchOrganizations() {
    if (!isLoading) {
      beginLoading();
      // Kept so onPause can cancel the request.
      subscription = organizationApi.getAbridgedOrganizations(sessionManager.getInstitution())
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<List<AbridgedOrganization>>() {
            @Override public void onCompleted() {
              endLoading();
            }

            @Override public void onError(Throwable e) {
              Log.d(tag, "API: Fetch organization list failed: " + e.getLocalizedMessage());
              endLoading();
              ErrorHandler.reportError(getContext(), e);
            }

            // An empty result shows the empty state but leaves the previous list in
            // organizationList and the adapter.
            @Override public void onNext(List<AbridgedOrganization> orgs) {
              if (orgs.size() > 0) {
                organizationList.clear();
                organizationList.addAll(orgs);
                showOrganizationList();
                // setOrganizations starts filtering, which may finish later. The extra notify
                // redraws with whatever the adapter shows at this moment.
                adapter.setOrganizations(organizationList);
                adapter.notifyDataSetChanged();
              } else {
                showEmptyState();
              }
            }
          });
    }
  }

  /**
   * Hides the soft keyboard of the focused view, if there is one and it is attached to a window.
   */
  private void hideKeyboard() {
    if (getActivity() != null) {
      InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      View currentFocusView = this.getActivity().getCurrentFocus();
      if (currentFocusView != null && currentFocusView.getWindowToken() != null) {
        inputManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
    }
  }

  // Implementations for OrganizationListListener
  @Override
  public void hideLoadingIndicator() {
    // The adapter's filtering may answer after onDetach has dropped the listener.
    if (navigationListener != null) {
      navigationListener.hideLoading();
    }
  }

  @Override
  public void showLoadingIndicator() {
    navigationListener.showLoading();
  }

  @Override
  public void onOrganizationTapped(AbridgedOrganization org) {
    Log.d(tag, "User tapped on organization>");
    searchView.clearFocus();
    // Passes the tapped organization and the institution's region to the detail screen.
    navigationListener.navigateTo("OrganizationDetail", org, sessionManager.getInstitution().getRegion());
  }

  @Override
  public void showEmptyState() {
    emptyStateView.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.GONE);
  }

  @Override
  public void showOrganizationList() {
    emptyStateView.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);
  }

  /**
   * The host must implement NavigationListener, or attaching throws. The filter receiver is
   * registered here and removed in onDetach.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof NavigationListener) {
      navigationListener = (NavigationListener) context;
      registerFilterReceiver();
    } else {
      throw new RuntimeException(context.toString()
          + " must implement NavigationListener");
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (menu != null) {
      // Clears items already in the menu, so only this fragment's menu is shown.
      menu.clear();
    }

    inflater.inflate(R.menu.fragment_organizations_list, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_organization_list, container, false);

    this.searchView = v.findViewById(R.id.organization_search_view);
    this.searchView.setQueryHint(this.getString(R.string.organization_search_placeholder));
    this.searchView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        searchView.setIconified(false);
      }
    });

    // The 500 ms debounce sends only the last text: typing "che" then "chess" within half a second
    // sends just "chess". skip(1) drops the first emission, which is the current text on
    // subscribe, and distinctUntilChanged drops repeats.
    RxSearchView.queryTextChanges(searchView)
        .debounce(500, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .skip(1)
        .distinctUntilChanged()
        .subscribe(new Action1<CharSequence>() {
          @Override public void call(CharSequence searchQuery) {
            adapter.setSearchQuery(searchQuery.toString());
          }
        });

    this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override public boolean onClose() {
        // Returning false keeps SearchView's default close behaviour.
        return false;
      }
    });

    recyclerView = v.findViewById(R.id.organization_list_recycler_view);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(new ListItemDecoration(getActivity()));
    // Stays invisible until the first fetch shows either the list or the empty state.
    recyclerView.setVisibility(View.INVISIBLE);

    this.adapter = new OrganizationListAdapter(getActivity());
    this.adapter.setListener(this);
    recyclerView.setAdapter(adapter);
    emptyStateView = v.findViewById(R.id.organization_list_no_result);
    emptyStateView.setVisibility(View.GONE);

    swipeRefreshLayout = v.findViewById(R.id.org_list_swipe_layout);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        loadOrganizationsIfReady();
      }
    });

    return v;
  }

  @Override public void onDetach() {
    super.onDetach();
    // Cleared so hideLoadingIndicator can skip late callbacks from the adapter after detach.
    navigationListener = null;
    unregisterFilterReceiver();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.org_list_menu_filter_orgs) {
      Log.d(tag, "Tapped filter button");
      // Opens the filter screen with the current filters. The chosen filters come back through the
      // broadcast receiver.
      navigationListener.navigateTo("ShowOrganizationFilters", currentFilters);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onPause() {
    super.onPause();

    // After unsubscribe, no onCompleted will arrive, so loading is ended directly below.
    if (subscription != null) {
      subscription.unsubscribe();
    }

    if (isLoading) {
      endLoading();
    }

    hideKeyboard();
    // Pauses image loads tied to this fragment.
    Glide.with(this).pauseRequests();
  }

  @Override public void onPrepareOptionsMenu(Menu menu) {
    MenuItem filterItem = menu.findItem(R.id.org_list_menu_filter_orgs);
    if (filterItem != null) {
      // A count of 2 gives the title "Filter (2)" and the description "Filter button: (2) filters
      // applied" followed by the hint. A count of 1 drops the "s".
      String title = "Filter";
      if (currentFilters != null && currentFilters.filterCount() > 0) {
        title += " (" + currentFilters.filterCount() + ")";
      }

      String contentDescription = "Filter button";
      if (currentFilters != null && currentFilters.filterCount() > 0) {
        contentDescription = "Filter button: (" + currentFilters.filterCount() + ") filter";
        contentDescription += (currentFilters.filterCount() > 1) ? "s" : "";
        contentDescription += " applied";
      }

      filterItem.setTitle(title);
      MenuItemCompat.setContentDescription(filterItem,
          contentDescription + ".. " + getString(R.string.org_filter_hint));
    }

    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Fetches on every resume, so the list reloads when returning from the detail or filter
    // screens.
    loadOrganizationsIfReady();
  }
}
