/*
 * Searches institutions by a submitted name and lists them; tapping a result records an analytics
 * event and loads that institution's details. A submit from the SearchView cancels any earlier
 * search, shows the loading spinner and asks institutionRepository on an IO thread. Results come
 * back on the main thread and replace the contents of the results list that the adapter shares,
 * then the adapter redraws. onCompleted or onError hides the spinner, and onPause does the same
 * when it cancels a search still running.
 */
package app.campus.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.InstitutionResult;
import com.telbelio.corq.service.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analytics.AnalyticsService;
import app.ui.ErrorHandler;
import app.widget.ListItemDecoration;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Finds campuses by name in every region, best match first.
 */
public class SearchCampusesFragment extends CampusBaseFragment implements CampusResultsAdapter.ResultActionListener, SearchView.OnQueryTextListener {
    /**
     * The adapter built in onCreateView holds this same list object, so it is filled in place and
     * never reassigned; a new list would leave the adapter showing the old one.
     */
    private final List<InstitutionResult> results = new ArrayList<>();
    private CampusResultsAdapter resultsAdapter;
    /**
     * The running search, if any, kept so that a new submit or onPause can cancel it; it stays set
     * after it finishes.
     */
    private Subscription searchSubscription;

    public static SearchCampusesFragment newInstance() {
        return new SearchCampusesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_campuses, container, false);
        ((SearchView) view.findViewById(R.id.search_campuses_query)).setOnQueryTextListener(this);

        RecyclerView resultsList = view.findViewById(R.id.search_campuses_results);
        resultsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsList.addItemDecoration(new ListItemDecoration(getActivity()));
        resultsAdapter = new CampusResultsAdapter(getActivity(), results, false);
        resultsAdapter.setListener(this);
        resultsList.setAdapter(resultsAdapter);
        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Cancelling first stops late results from an earlier query from overwriting this query's
        // results.
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        navigationListener.showLoading();
        searchSubscription = institutionRepository.searchInstitutions(query.trim())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<InstitutionResult>>() {
                    @Override
                    public void onNext(List<InstitutionResult> found) {
                        // Clearing first means each search shows only its own results, and an
                        // empty result empties the list.
                        results.clear();
                        results.addAll(found);
                        Collections.sort(results, InstitutionResult.CompareInstitutionResultByScoreAndName);
                        resultsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCompleted() {
                        navigationListener.hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.reportError(getContext(), e);
                        navigationListener.hideLoading();
                    }
                });
        // Returning true tells SearchView the submit has been handled, so it takes no default
        // action of its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // False leaves typing to SearchView, so only a submit starts a search.
        return false;
    }

    @Override
    public void onSearchRowTapped() {
    }

    @Override
    public void onResultSelected(InstitutionResult result) {
        // The event is tracked before the details load starts, so it is recorded even if that load
        // fails.
        AnalyticsService.getInstance().trackEvent(AnalyticsEvent.SelectedCampusByName);
        loadInstitutionDetails(result);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A search cut short never ends, so its spinner is taken down here.
        if (searchSubscription != null && !searchSubscription.isUnsubscribed()) {
            searchSubscription.unsubscribe();
            navigationListener.hideLoading();
        }
    }
}
