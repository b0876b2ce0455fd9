package app.events.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.EventListResult;
import com.telbelio.corq.dao.model.EventSearchRequest;

import app.ui.ErrorHandler;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * A list of the signed-in user's events
 */
public class MyEventsFragment extends EventListFragment {

    /**
     * Filter events for the RSVP request
     */
    private EventSearchRequest createSearchRequest() {
        // Needs a current user. loadEventList calls this only after authService reports
        // authentication.
        return new EventSearchRequest(
                authService.getToken(),
                authService.getUser().getMemberId(),
                campusStore.getInstitution(),
                filter,
                currentPage);
    }

    private void loadEvents() {
        // The isLoading check stops a second request from starting while one is in flight.
        // beginFetch runs first so that the check holds.
        if (! isLoading) {
            beginFetch();

            // Use filter to retrieve events
            EventSearchRequest req = createSearchRequest();
            subscription = eventApi.searchEventsByDate(req)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultSubscriber());
        }
    }

    private void loadEventsNearLocation(Location location) {
        if (! isLoading) {
            beginFetch();

            // Use filter and location to retrieve events
            EventSearchRequest req = new EventSearchRequest(
                    authService.getToken(),
                    authService.getUser().getMemberId(),
                    campusStore.getInstitution(),
                    location,
                    filter,
                    currentPage);
            subscription = eventApi.searchEventsByDay(req)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultSubscriber());
        }
    }

    /**
     * Signed out, nothing is fetched and the list is left as it is. The location search needs a
     * location, a filter and a distance filter together.
     */
    @Override
    protected void loadEventList() {
        if (campusStore.getInstitution() != null) {
            Location location = campusStore.getLocation();
            if (authService.isAuthenticated()) {
                // Get location-based events when user set a location radius
                if (location != null && filter != null && filter.getDistanceFilter() != null) {
                    loadEventsNearLocation(location);
                }
                else {
                    loadEvents();
                }
            }
        } else {
            // Exception - this should never happen
            new AlertDialog.Builder(getActivity())
                    .setTitle("NO EVENTS FOR YOU")
                    .setMessage("User should not be able to access this screen without choosing an institution first.")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }

    /**
     * Reloads the MyEvents list when the user changes their event RSVP status
     */
    private BroadcastReceiver rsvpReceiver;

    /**
     * Reloads the list whenever an RSVP change broadcast arrives. It is registered on attach and
     * removed on detach with the same receiver instance.
     */
    protected void registerRsvpReceiver() {
        if (getActivity() != null) {
            rsvpReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // User changed RSVP status
                    if (intent != null) {
                        // Reload events when the RSVP changes
                        resetListAndLoad();
                    }
                }
            };

            // Register for RSVP change broadcasts
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    rsvpReceiver,
                    new IntentFilter("corq-user-changed-event-rsvp"));
        }
    }

    protected void unregisterRsvpReceiver() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rsvpReceiver);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        registerRsvpReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterRsvpReceiver();
    }

    public static MyEventsFragment newInstance() {
        // Takes no arguments. The list depends only on the signed-in user and the filter.
        return new MyEventsFragment();
    }

    /**
     * Override the result subscriber to only show user RSVP'd events
     */
    protected class ResultSubscriber extends Subscriber<EventListResult> {

        @Override
        public void onNext(EventListResult result) {

            // Set the page count if it hasn't been set yet
            if (lastPage < 0 && result != null && result.getTotalPages() != null) {
                lastPage = result.getTotalPages();
            }

            if (result != null && result.getResults().size() > 0) {
                // Results accumulate across pages. Each page is appended, not replaced.
                MyEventsFragment.this.events.addAll(result.getResults());

                // Show recycler list now that we have results
                recyclerView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
            }
            else {
                // When query is set and first page has no results, clear current result list
                if (filter.getQuery() != null && currentPage == 1) {
                    MyEventsFragment.this.events.clear();
                }

                if (MyEventsFragment.this.events.size() == 0) {
                    // Hide list and show no result message after first page has no results
                    recyclerView.setVisibility(View.GONE);

                    String guidanceText = getResources().getString(R.string.my_event_list_no_results);
                    // A query with no filters shows search guidance. Any filters show the filter
                    // message, with "s" for more than one. Otherwise the default no-events text is
                    // shown.
                    if (filter.getQuery() != null && filter.filterCount() == 0) {
                        // Show search text guidance
                        guidanceText = getResources().getString(R.string.event_list_no_results);
                    } else if (filter.filterCount() > 0) {
                        // Show filter count guidance
                        String pluralSuffix = (filter.filterCount() > 1) ? "s" : "";
                        guidanceText = String.format(
                                getResources().getString(R.string.event_list_no_filter_results),
                                pluralSuffix);
                    }
                    noResultSubtitle.setText(guidanceText);
                    noResultLayout.setVisibility(View.VISIBLE);
                }
            }

            // Disable search menu only when there are no events AND no filter query text
            if (MyEventsFragment.this.events.size() > 0 || (filter.getQuery() != null && ! filter.getQuery().isEmpty())) {
                setEnabledRecursive(searchView, true);
            } else {
                setEnabledRecursive(searchView, false);
            }

            // Show the group and event items after loading the events
            buildListItems();
        }

        @Override
        public void onCompleted() {
            onFetchFinished();
        }

        @Override
        public void onError(Throwable e) {
            Log.d(logTag, "API: Fetch my events list failed: " + e.getLocalizedMessage());
            // The fetch is finished before the error is reported, just as in onCompleted, so a
            // later load is not blocked by isLoading.
            onFetchFinished();
            ErrorHandler.reportError(getContext(), e);
        }
    }

}
