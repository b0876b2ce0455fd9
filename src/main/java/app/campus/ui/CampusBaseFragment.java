/*
 * Shared base for the campus-picking screens. It binds to the host activity as a
 * NavigationListener on attach and empties the options menu. For a chosen search result,
 * loadInstitutionDetails fetches the full institution off the main thread, records analytics and a
 * crash-report key, and hands the institution to the host. Subclasses share the isFetching flag,
 * so only one fetch runs at a time, and the details request is cancelled on detach.
 */
package app.campus.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ImageView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.InstitutionResult;
import com.telbelio.corq.mobile.navigation.NavigationListener;
import com.telbelio.corq.service.AnalyticsEvent;
import com.telbelio.corq.service.AnalyticsProperty;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import analytics.AnalyticsService;
import app.base.BaseFragment;
import rx.android.schedulers.AndroidSchedulers;
import app.service.InstitutionService;
import app.ui.DialogHelper;
import app.ui.ErrorHandler;
import app.ui.SessionManager;

import rx.Subscription;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class CampusBaseFragment extends BaseFragment {
    protected ImageView backgroundImage;
    /**
     * Simple name of the concrete subclass, so log lines name the actual screen.
     */
    public final String logTag = getClass().getSimpleName();
    protected NavigationListener navigationListener;
    private Subscription detailsSubscription;
    /**
     * Set before a fetch starts and cleared only by onCompleted or onError, so taps made while a
     * fetch runs are dropped. Subclasses reuse it for their own loads, so a running nearby search
     * also blocks detail loading.
     */
    protected boolean isFetching = false;

    protected SessionManager sessionManager = SessionManager.getInstance();
    /**
     * Each fragment instance creates its own service object.
     */
    protected InstitutionService institutionRepository = new InstitutionService();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NavigationListener; any other context fails at once
        // with a RuntimeException.
        if (context instanceof NavigationListener) {
            navigationListener = (NavigationListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                                               " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes items added by the activity or by earlier fragments, so campus screens
        // show an empty menu.
        if (menu != null) {
            menu.clear();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
        if (detailsSubscription != null) {
            // Unsubscribing stops a pending details result from reaching onNext, which would use
            // the listener that was just set to null.
            detailsSubscription.unsubscribe();
        }
    }

    /**
     * Subclasses can override this; by default it forwards the institution to the host activity.
     */
    protected void onInstitutionSelected(Institution inst) {
        navigationListener.onInstitutionSelected(inst);
    }

    protected void loadInstitutionDetails(InstitutionResult result) {
        if (!isFetching) {
            isFetching = true;
            // The network call runs on the io scheduler, and results arrive on the main thread
            // because they show dialogs and drive navigation.
            detailsSubscription =
                institutionRepository.getInstitution(result.getLocationId(), result.getInstitutionId(), result.getRegion())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Institution>() {
                        @Override
                        public void onNext(Institution institution) {
                            // A null institution shows an error dialog instead of navigating;
                            // onCompleted still resets the flag afterwards.
                            if (institution != null) {
                                HashMap<String, String> props = new HashMap<>();
                                props.put(AnalyticsProperty.InstitutionId.toString(), String.valueOf(institution.getId()));
                                props.put(AnalyticsProperty.InstitutionName.toString(), institution.getName());
                                // Sent as "1" or "0" rather than true or false.
                                props.put("hasCollegiateLink", String.valueOf(institution.hasCollegiateLink() ? 1 : 0));
                                props.put(AnalyticsProperty.RegionName.toString(), institution.getRegion().toString());
                                AnalyticsService.getInstance().trackEventWithProperties(AnalyticsEvent.PickedInstitution, props);

                                // Attaches the chosen institution's name to later crash reports.
                                FirebaseCrashlytics.getInstance().setCustomKey("user_institution_name", institution.getName());
                                CampusBaseFragment.this.onInstitutionSelected(institution);
                            } else {
                                DialogHelper.showInfoDialog(getContext(), getString(R.string.err_get_institution_details_failed_title), getString(R.string.err_get_institution_details_failed_message));

                            }
                        }

                        @Override
                        public void onCompleted() {
                            // Either terminal event resets the flag, so the next tap can fetch
                            // again.
                            isFetching = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(logTag, "API: fetch campus details failed: " + e.getLocalizedMessage());
                            ErrorHandler.reportError(getContext(), e);
                            isFetching = false;
                        }
                    });
        }
    }
}
