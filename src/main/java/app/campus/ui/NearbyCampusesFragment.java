/*
 * Lists institutions near the user's saved location, with a final row that opens campus search.
 * When the view is created and each time the fragment resumes, it reads the location from
 * SessionManager and runs a nearby search. The results are copied into the list the adapter was
 * built with and sorted, and the screen then shows either the list or a no-results message.
 * Tapping a result loads its details through the base class; the shared isFetching flag keeps that
 * fetch from overlapping a search. The spinner shown before a search is hidden on completion, on
 * error or on pause.
 */
package app.campus.ui;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.InstitutionResult;
import com.telbelio.corq.service.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analytics.AnalyticsService;
import app.widget.ListItemDecoration;
import rx.android.schedulers.AndroidSchedulers;
import app.ui.ErrorHandler;
import app.ui.ImageHelper;

import rx.Subscription;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class NearbyCampusesFragment extends CampusBaseFragment implements CampusResultsAdapter.ResultActionListener {
    private TextView noResultsText;
    private CampusResultsAdapter resultsAdapter;
    private Subscription searchSubscription;
    /**
     * Set once the first search completes; after that, onCreateView stops forcing the no-results
     * text to invisible.
     */
    private boolean hasLoaded = false;

    private RecyclerView resultsList;

    /**
     * This same list object is given to the adapter, so it must be changed in place with clear and
     * addAll, never replaced.
     */
    private List<InstitutionResult> results = new ArrayList<>();

    public NearbyCampusesFragment() {
        // Required empty public constructor
    }

    public static NearbyCampusesFragment newInstance() {
        return new NearbyCampusesFragment();
    }

    private void openSearchCampuses() {
        // Asks the host to open the screen registered under "SearchCampuses".
        navigationListener.navigateTo("SearchCampuses");
    }

    @Override
    public void onSearchRowTapped() {
        openSearchCampuses();
    }

    @Override
    public void onResultSelected(InstitutionResult result) {
        Log.d(logTag, "User tapped on a result");
        AnalyticsService.getInstance().trackEvent(AnalyticsEvent.SelectedNearbyCampus);
        // Passes through the base-class guard, so the tap is ignored while a nearby search is
        // still running.
        loadInstitutionDetails(result);
    }

    private void loadNearbyCampuses(Location location) {
        // onCreateView and onResume both call this, so a second call made during the first search
        // is dropped.
        if (!isFetching) {
            isFetching = true;
            // Paired with hideLoading, which runs in both onCompleted and onError.
            navigationListener.showLoading();
            // Each search runs on a new thread, and results come back on the main thread because
            // onNext updates views.
            searchSubscription = institutionRepository.searchInstitutionsNearby(location).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<InstitutionResult>>() {
                @Override
                public void onNext(List<InstitutionResult> results) {
                    NearbyCampusesFragment.this.results.clear();
                    NearbyCampusesFragment.this.results.addAll(results);
                    // The regions answer in no fixed order: nearest first.
                    Collections.sort(NearbyCampusesFragment.this.results, InstitutionResult.CompareInstitutionResultByDistanceAndName);
                    // Cleared here as well as on completion, so result taps work as soon as the
                    // data is shown.
                    isFetching = false;
                    if (NearbyCampusesFragment.this.results.size() > 0) {
                        noResultsText.setVisibility(View.GONE);
                        resultsList.setVisibility(View.VISIBLE);
                    } else {
                        noResultsText.setVisibility(View.VISIBLE);
                        // Both branches show the list: with no results it still holds the search
                        // row beneath the message.
                        resultsList.setVisibility(View.VISIBLE);
                    }
                    resultsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCompleted() {
                    hasLoaded = true;
                    isFetching = false;
                    // The listener may be null if the search finishes after the fragment has
                    // detached.
                    if (navigationListener != null) {
                        navigationListener.hideLoading();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Log.d(logTag, "Fetch campuses near API call failed: " + e.getLocalizedMessage());
                    ErrorHandler.reportError(getContext(), e);
                    isFetching = false;
                    if (navigationListener != null) {
                        navigationListener.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nearby_campuses, container, false);
        backgroundImage = view.findViewById(R.id.campus_background);
        ImageHelper.loadLowResPlaceholder(getContext(), backgroundImage);

        resultsList = view.findViewById(R.id.nearby_campuses_results);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        resultsList.setLayoutManager(llm);
        // The RecyclerView's size does not depend on its contents, so data changes skip a layout
        // pass.
        resultsList.setHasFixedSize(true);
        resultsList.addItemDecoration(new ListItemDecoration(getActivity()));
        // Hidden until the first results arrive, so an empty list is not shown briefly.
        resultsList.setVisibility(View.INVISIBLE);

        // Passing true adds the search row after the results.
        resultsAdapter = new CampusResultsAdapter(getActivity(), results, true);
        resultsAdapter.setListener(this);
        resultsList.setAdapter(resultsAdapter);

        noResultsText = view.findViewById(R.id.nearby_campuses_no_result);
        if (!hasLoaded) {
            noResultsText.setVisibility(View.INVISIBLE);
            resultsList.setVisibility(View.INVISIBLE);
        }
        Location loc = sessionManager.getLocation();
        if (loc != null) {
            loadNearbyCampuses(loc);
        } else {
            Log.d(logTag, "User does not have a location!!!");
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the background bitmap on detach; this relies on onCreateView having run.
        backgroundImage.setImageBitmap(null);
        backgroundImage = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchSubscription != null && !searchSubscription.isUnsubscribed()) {
            // Stops result delivery while the fragment is paused. The cut-short load never ends,
            // so its flag and spinner are released here and onResume loads again.
            searchSubscription.unsubscribe();
            isFetching = false;
            navigationListener.hideLoading();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the location again, since it may have changed while paused; a null location only
        // logs a line and skips the search.
        Location loc = sessionManager.getLocation();
        if (loc != null) {
            loadNearbyCampuses(loc);
        } else {
            Log.d(logTag, "User does not have a location!!!");
        }
    }
}
