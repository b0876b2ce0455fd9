/*
 * Shows the details and upcoming events of one organization and lets the signed-in user join it or
 * contact it. The fragment is built from arguments holding an abridged organization, a region and
 * an optional institution id. When its view is created it loads the full organization, then its
 * events, and for a signed-in user of the same institution the user's memberships, requests and
 * invites, which set the join status shown above the list. A single `loading` flag shared by these
 * loads and the join call keeps them from overlapping, and `joinInProgress` blocks repeated join
 * taps. A local login broadcast reloads the associations and can resume a join that began before
 * sign-in.
 */
package app.organization.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.JoinResponse;
import com.telbelio.corq.dao.model.Organization;
import com.telbelio.corq.dao.model.OrganizationAssociations;
import com.telbelio.corq.mobile.navigation.NavigationListener;
import com.telbelio.corq.mobile.organization.ContactOrganizationActivity;
import com.telbelio.corq.mobile.organization.JoinStatus;
import com.telbelio.corq.mobile.utility.FontService;
import com.telbelio.corq.service.AnalyticsEvent;
import com.telbelio.corq.service.AnalyticsProperty;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import analytics.AnalyticsService;
import app.base.BaseFragment;
import rx.android.schedulers.AndroidSchedulers;
import app.service.OrganizationService;
import app.service.UserSession;
import app.ui.DialogHelper;
import app.ui.DialogOptions;
import app.ui.ErrorHandler;
import app.ui.OverlayManager;
import app.ui.SessionManager;
import app.ui.StyledTypefaceSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Fragment that loads an organization and its events into a list and tracks the user's join state;
 * the hosting context must implement NavigationListener.
 */
public class OrganizationDetailFragment extends BaseFragment implements OrganizationDetailAdapter.EventSelectListener {
    public final String tag = getClass().getSimpleName();
    private AbridgedOrganization organization;
    private Organization fullOrganization;
    private ApiRegion region;
    /**
     * Zero means no institution was passed; onCreate then substitutes the session institution when
     * one exists.
     */
    private int institutionId;
    private Subscription associationsSubscription;
    private Subscription organizationSubscription;
    private Subscription membershipsSubscription;
    private Subscription eventsSubscription;
    private Subscription joinSubscription;
    /**
     * Set by showProgress and cleared by hideProgress; loadOrganization, loadEvents and
     * joinOrganization do nothing while it is true.
     */
    private boolean loading;
    /**
     * Starts as None, so the join button shows until associations or a join response say
     * otherwise.
     */
    private JoinStatus joinStatus = JoinStatus.None;
    /**
     * True from a join tap until the dialog is shown, the join call ends, or the fragment pauses;
     * further taps in that window are ignored.
     */
    private boolean joinInProgress;
    /**
     * Set only from the login dialog's positive button, so the login receiver starts a join only
     * for a user who asked to join first.
     */
    private boolean joinAfterLogin;
    /**
     * Records in onPause whether a load was dropped, so onResume restarts it only in that case.
     */
    private boolean reloadOnResume;
    private OverlayManager overlayManager;
    private OrganizationService organizationApi;
    private SessionManager sessionManager;
    private UserSession authManager;
    private NavigationListener navigationListener;
    private BroadcastReceiver loginReceiver;

    private RecyclerView recyclerView;
    private LinearLayout noResultLayout;
    private TextView statusText;
    private RelativeLayout statusLayout, joinLayout;
    private Button joinButton;
    private OrganizationDetailAdapter eventsAdapter;

    /**
     * The no-argument constructor is what Android uses to recreate the fragment, so the services
     * are created here and the data comes from the arguments bundle.
     */
    public OrganizationDetailFragment() {
        organizationApi = new OrganizationService();
        sessionManager = SessionManager.getInstance();
        authManager = UserSession.getInstance();
        overlayManager = new OverlayManager();
    }

    /**
     * Stores the organization, the region as its string name, and the institution id under the
     * keys onCreate reads back.
     */
    public static OrganizationDetailFragment newInstanceWithInstitution(AbridgedOrganization org, int institutionId, ApiRegion region) {
        OrganizationDetailFragment fragment = new OrganizationDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("corq-selected-org", org);
        args.putString("corq-selected-org-region", region.toString());
        args.putInt("corq-selected-org-institution-id", institutionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves out the institution id, so getInt in onCreate returns 0 and the session institution
     * is used; for example, a session institution with id 12 makes institutionId 12.
     */
    public static OrganizationDetailFragment newInstance(AbridgedOrganization org, ApiRegion region) {
        OrganizationDetailFragment fragment = new OrganizationDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("corq-selected-org", org);
        args.putString("corq-selected-org-region", region.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fails fast when the host cannot handle navigation and progress, since later callbacks call
     * navigationListener without re-checking the host type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof NavigationListener)) {
            throw new RuntimeException(context.toString() + " must implement NavigationListener");
        }
        navigationListener = (NavigationListener) context;
        // Registration here pairs with the unregister call in onDetach, so the receiver lives
        // exactly as long as the attachment.
        registerLoginReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            organization = getArguments().getParcelable("corq-selected-org");
            // The region travels as a string because it was stored with toString and is turned
            // back into the enum here.
            region = ApiRegion.getEnum(getArguments().getString("corq-selected-org-region"));
            institutionId = getArguments().getInt("corq-selected-org-institution-id");
            // Fall back to the current institution when none was passed
            if (institutionId == 0 && sessionManager.getInstitution() != null) {
                institutionId = sessionManager.getInstitution().getId();
            }
        }
        // Needed so onCreateOptionsMenu runs and the contact item can appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_organization_detail, container, false);
        recyclerView = root.findViewById(R.id.organization_detail_recycler_view);
        recyclerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Kept invisible until the organization arrives; onNext of loadOrganization makes it
        // visible or swaps in the no-result layout.
        recyclerView.setVisibility(View.INVISIBLE);
        recyclerView.setNestedScrollingEnabled(false);

        // events
        eventsAdapter = new OrganizationDetailAdapter(getActivity());
        eventsAdapter.setSelectListener(this);
        recyclerView.setAdapter(eventsAdapter);

        noResultLayout = root.findViewById(R.id.organization_detail_no_result);
        noResultLayout.setVisibility(View.INVISIBLE);
        joinLayout = root.findViewById(R.id.organization_detail_join_layout);
        joinButton = root.findViewById(R.id.organization_detail_join_button);
        statusLayout = root.findViewById(R.id.organization_detail_status_layout);
        statusText = root.findViewById(R.id.organization_detail_join_status);
        // Both join areas stay hidden until updateJoinStatusView chooses one of them or neither.
        joinLayout.setVisibility(View.INVISIBLE);
        statusLayout.setVisibility(View.INVISIBLE);

        // The first character is a Font Awesome icon glyph
        String buttonText = "\uf234  " + getString(R.string.org_detail_join_button);
        SpannableString styledText = new SpannableString(buttonText);
        // Spans cover only index 0 to 1, the icon character: it gets the icon typeface and 1.2
        // times the text size, while the two spaces and the label keep the button font.
        styledText.setSpan(new StyledTypefaceSpan("", FontService.getInstance().getTypeface(FontService.AppFont.FONT_AWESOME_SOLID)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new RelativeSizeSpan(1.2F), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Without this the platform default could upper-case the text, which would change the icon
        // character as well as the label.
        joinButton.setAllCaps(false);
        joinButton.setText(styledText);
        joinButton.setContentDescription(getString(R.string.org_detail_join_button_desc));
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onJoinButtonClicked();
            }
        });

        loadOrganization();
        return root;
    }

    /**
     * The listener can be null after onDetach, so progress changes made by late callbacks are
     * skipped rather than crashing.
     */
    private void showProgress() {
        loading = true;
        if (navigationListener != null) {
            navigationListener.showLoading();
        }
    }

    private void hideProgress() {
        loading = false;
        if (navigationListener != null) {
            navigationListener.hideLoading();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending organization, events, associations and join calls are dropped on pause, so their
        // callbacks do not touch views after the fragment leaves the foreground. A dropped load
        // starts again in onResume; a dropped join waits for the next tap.
        reloadOnResume = (organizationSubscription != null && !organizationSubscription.isUnsubscribed())
                || (eventsSubscription != null && !eventsSubscription.isUnsubscribed())
                || (associationsSubscription != null && !associationsSubscription.isUnsubscribed());
        if (organizationSubscription != null) {
            organizationSubscription.unsubscribe();
        }
        if (eventsSubscription != null) {
            eventsSubscription.unsubscribe();
        }
        if (associationsSubscription != null) {
            associationsSubscription.unsubscribe();
        }
        if (joinSubscription != null) {
            joinSubscription.unsubscribe();
        }
        // The dropped calls never end, so the flags they would clear are cleared here.
        if (loading) {
            hideProgress();
        }
        joinInProgress = false;
        Glide.with(this).pauseRequests();
    }

    /**
     * Only a load that onPause actually cut short is restarted; a finished load is not repeated
     * when returning to the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the reload so a later resume does not start a second load.
        if (reloadOnResume) {
            reloadOnResume = false;
            loadOrganization();
        }
    }

    /**
     * Clearing the listener makes showProgress and hideProgress no-ops for callbacks that arrive
     * after detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
        unregisterLoginReceiver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so the contact item is not duplicated when the menu
        // is rebuilt after the organization loads.
        if (menu != null) {
            menu.clear();
        }
        Institution institution = sessionManager.getInstitution();
        // The contact item appears only for a signed-in user viewing an organization of their own
        // institution, once the organization has loaded.
        if (fullOrganization != null && authManager.isAuthenticated() && institutionId == institution.getId().intValue()) {
            inflater.inflate(R.menu.fragment_org_details, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.org_detail_menu_contact);
        if (item != null) {
            MenuItemCompat.setContentDescription(item, getString(R.string.contact_org_desc));
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the contact item is handled here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.org_detail_menu_contact) {
            return super.onOptionsItemSelected(item);
        }
        Log.d(tag, "Tapped contact button");
        openContactOrganization();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4000 is the request code used by openContactOrganization, so a successful message send
        // shows a success overlay for 1.5 seconds.
        if (requestCode == 4000 && resultCode == Activity.RESULT_OK) {
            overlayManager.showOverlay((AppCompatActivity) getActivity(), getResources().getString(R.string.contact_org_message_sent), "success", 1.5);
        }
    }

    /**
     * Chooses what appears above the list: nothing if the organization hides its join link, the
     * join button for None or Invited, and a coloured status badge for Active, Requested or
     * Approved.
     */
    private void updateJoinStatusView() {
        // Requires fullOrganization to be loaded; it is only called after the organization
        // response or a join.
        if (fullOrganization.getShowJoinLink()) {
            // An invited user has not joined yet, so Invited shows the join button, the same as
            // None.
            if (joinStatus != JoinStatus.None && joinStatus != JoinStatus.Invited) {
                Typeface typeface = FontService.getInstance().getTypeface(FontService.AppFont.FONT_AWESOME_SOLID);
                // Font Awesome icon glyph shown before the status label
                String icon = "\uf058";
                String label;
                if (joinStatus == JoinStatus.Active) {
                    label = getString(R.string.org_member_status_active);
                    statusText.setBackgroundResource(R.color.org_member_status_active);
                } else if (joinStatus == JoinStatus.Requested) {
                    label = getString(R.string.org_member_status_requested);
                    statusText.setBackgroundResource(R.color.org_member_status_requested);
                    // Requested uses the regular icon font and a different glyph; the other
                    // statuses keep the solid font and the default glyph.
                    typeface = FontService.getInstance().getTypeface(FontService.AppFont.FONT_AWESOME);
                    icon = "\uf017";
                } else if (joinStatus == JoinStatus.Approved) {
                    label = getString(R.string.org_member_status_accepted);
                    statusText.setBackgroundResource(R.color.org_member_status_accepted);
                } else {
                    label = "";
                    icon = "";
                }
                // The icon is followed by two spaces, and the spans again cover only the first
                // character, matching the join button's layout.
                SpannableString styledText = new SpannableString(icon + "  " + label);
                styledText.setSpan(new StyledTypefaceSpan("", typeface), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledText.setSpan(new RelativeSizeSpan(1.2F), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                statusText.setText(styledText);
                joinLayout.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
            } else {
                joinLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.GONE);
            }
        } else {
            joinLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a join tap: a join is sent only for a signed-in user whose session institution
     * matches the organization's community; otherwise a dialog explains what to do next.
     */
    private void onJoinButtonClicked() {
        if (joinInProgress) {
            return;
        }
        joinInProgress = true;

        // Compared with equals because both ids are boxed; no session institution counts as a
        // mismatch.
        if (sessionManager.getInstitution() != null
                && sessionManager.getInstitution().getId().equals(fullOrganization.getCommunity().getInstitutionId())) {
            if (!authManager.isAuthenticated()) {
                DialogHelper.showConfirmDialog(getContext(), getString(R.string.login_button_title),
                        getString(R.string.org_detail_join_login), new DialogOptions() {
                    @Override
                    public String getPositiveText() {
                        return OrganizationDetailFragment.this.getResources().getString(R.string.login_button_title);
                    }

                    @Override
                    public DialogInterface.OnClickListener getPositiveListener() {
                        return new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remembered so that the login broadcast handler knows to continue
                                // with the join once sign-in finishes.
                                joinAfterLogin = true;
                                navigateToLogin();
                            }
                        };
                    }
                });
                // Reset right away because the dialog does not block; the join itself resumes
                // through joinAfterLogin after login.
                joinInProgress = false;
            } else {
                joinOrganization();
            }
        } else {
            // The message names the organization's community, or uses an empty name when there is
            // no community.
            String communityName = fullOrganization.getCommunity() != null ? fullOrganization.getCommunity().getName() : "";
            String message = String.format(getString(R.string.org_detail_join_login_community), communityName);
            DialogHelper.showInfoDialog(getContext(), getString(R.string.login_button_title), message);
            joinInProgress = false;
        }
    }

    /**
     * Sends the join request and updates the status from the response; the join flag is cleared
     * when the call ends or when another load is already running.
     */
    private void joinOrganization() {
        // Another call is active, so the tap is dropped and the join flag is released so the user
        // can tap again later.
        if (loading) {
            joinInProgress = false;
            return;
        }
        showProgress();
        joinSubscription = organizationApi.joinOrganization(
                fullOrganization.getId(), fullOrganization.getCommunity().getInstitutionId(),
                region, authManager.getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JoinResponse>() {
                    @Override
                    public void onNext(JoinResponse res) {
                        if (res != null) {
                            // Errors take priority over an item; only the first message is shown,
                            // and an empty first message is replaced by the generic failure text.
                            if (res.getErrors() != null && res.getErrors().length > 0) {
                                String error = res.getErrors()[0];
                                showJoinError(error.isEmpty() ? getString(R.string.org_detail_join_request_failed) : error);
                            } else if (res.getItem() != null) {
                                // An approved join reloads the memberships first and changes the
                                // status and overlay only after that call ends.
                                if (res.getItem().isMembershipApproved()) {
                                    fetchMemberships(new MembershipsCallback() {
                                        @Override
                                        public void onComplete() {
                                            joinStatus = JoinStatus.Approved;
                                            trackJoin(joinStatus);
                                            updateJoinStatusView();
                                            showMembershipAcceptedOverlay();
                                        }
                                    });
                                } else if (res.getItem().isMembershipRequested()) {
                                    joinStatus = JoinStatus.Requested;
                                    trackJoin(joinStatus);
                                    updateJoinStatusView();
                                    showJoinRequestSentOverlay();
                                    announce(getString(R.string.org_detail_join_org_requested));
                                }
                            } else {
                                showJoinError(getString(R.string.org_detail_join_request_failed));
                            }
                        } else {
                            showJoinError(getString(R.string.org_detail_join_request_failed));
                        }
                    }

                    @Override
                    public void onCompleted() {
                        hideProgress();
                        joinInProgress = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(tag, "API: Send join org request failed: " + e.getLocalizedMessage());
                        hideProgress();
                        joinInProgress = false;
                        ErrorHandler.reportError(getContext(), e);
                    }
                });
    }

    /**
     * Loads the user's organizations only for their side effect on the server state; the list is
     * ignored, and the callback runs on success or failure as long as the fragment is still
     * attached.
     */
    private void fetchMemberships(final MembershipsCallback callback) {
        showProgress();
        // Without a session institution or a token, no request is made and the callback is never
        // called.
        if (sessionManager.getInstitution() != null && authManager.getToken() != null) {
            membershipsSubscription = organizationApi.getUserOrganizations(sessionManager.getInstitution(), authManager.getToken())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<AbridgedOrganization>>() {
                        @Override
                        public void onCompleted() {
                            hideProgress();
                            FragmentActivity activity = getActivity();
                            // The callback touches views and resources, so it is skipped once the
                            // fragment has lost its activity.
                            if (callback != null && activity != null && isAdded()) {
                                callback.onComplete();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            FragmentActivity activity = getActivity();
                            if (callback != null && activity != null && isAdded()) {
                                callback.onComplete();
                            }
                        }

                        @Override
                        public void onNext(List<AbridgedOrganization> organizations) {
                            // Only completion matters here
                        }
                    });
        }
    }

    /**
     * Sets joinStatus from the user's associations with this organization, with membership first,
     * then a pending request, then an invite; when all three are empty the previous status is
     * kept.
     */
    private void fetchAssociations(@Nullable final AssociationsCallback callback) {
        associationsSubscription = organizationApi.getOrganizationAssociations(
                organization.getId(),
                fullOrganization.getCommunity().getInstitutionId(),
                region, authManager.getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<OrganizationAssociations>() {
                    @Override
                    public void onCompleted() {
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        ErrorHandler.reportError(getContext(), e);
                    }

                    @Override
                    public void onNext(OrganizationAssociations response) {
                        // Lists are tested for non-null and non-empty, so a response with only an
                        // invite gives Invited while one with both a membership and an invite
                        // gives Active.
                        if (response != null) {
                            if (response.getMemberships() != null && response.getMemberships().size() > 0) {
                                joinStatus = JoinStatus.Active;
                            } else if (response.getRequests() != null && response.getRequests().size() > 0) {
                                joinStatus = JoinStatus.Requested;
                            } else if (response.getInvites() != null && response.getInvites().size() > 0) {
                                joinStatus = JoinStatus.Invited;
                            }
                        }
                        // Runs even for a null response, so the join area always shows once
                        // associations have answered.
                        updateJoinStatusView();
                        // The login receiver passes a callback to decide about an automatic join;
                        // loadOrganization passes null.
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
    }

    /**
     * Fetches the full organization for the stored id, institution and region; on success it fills
     * the list, rebuilds the menu, starts the events load, and then settles the join area.
     */
    private void loadOrganization() {
        if (!loading) {
            showProgress();
            organizationSubscription = organizationApi
                .getOrganization(organization.getId(), institutionId, region)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Organization>() {
                    @Override
                    public void onCompleted() {
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        ErrorHandler.reportError(getContext(), e);
                    }

                    @Override
                    public void onNext(Organization response) {
                        if (response != null) {
                            // Cleared here, before the stream completes, so that loadEvents below
                            // finds loading false and is allowed to start.
                            loading = false;
                            fullOrganization = response;
                            recyclerView.setVisibility(View.VISIBLE);
                            noResultLayout.setVisibility(View.GONE);
                            eventsAdapter.setOrganization(fullOrganization);
                            eventsAdapter.notifyDataSetChanged();
                            // Rebuilding the menu now lets onCreateOptionsMenu see the loaded
                            // organization and decide on the contact item.
                            getActivity().invalidateOptionsMenu();
                            AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewOrganization);
                            loadEvents();

                            // Associations are only meaningful for a signed-in user of the
                            // organization's own institution; everyone else gets the join area
                            // based on the current status.
                            if (authManager.isAuthenticated()
                                && sessionManager.getInstitution().getId().equals(fullOrganization.getCommunity().getInstitutionId())) {
                                fetchAssociations(null);
                            } else {
                                updateJoinStatusView();
                            }
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            noResultLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
        }
    }

    /**
     * Loads the events for the organization's community institution, so fullOrganization must
     * already be set; the adapter receives each emitted list.
     */
    private void loadEvents() {
        if (!loading) {
            showProgress();
            eventsSubscription = organizationApi
                .getOrganizationEvents(organization.getId(), fullOrganization.getCommunity().getInstitutionId(), region)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<AbridgedEvent>>() {
                    @Override
                    public void onNext(List<AbridgedEvent> events) {
                        eventsAdapter.setEvents(events);
                    }

                    @Override
                    public void onCompleted() {
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(tag, "API: Fetch org events failed: " + e.getLocalizedMessage());
                        hideProgress();
                        ErrorHandler.reportError(getContext(), e);
                    }
                });
        }
    }

    /**
     * Sends a spoken announcement only when an accessibility service is on, so screen-reader users
     * hear that the join request was sent.
     */
    private void announce(String message) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setClassName(getClass().getName());
            event.setPackageName(getActivity().getPackageName());
            event.getText().add(message);
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }

    /**
     * Opens the contact screen with the loaded organization as an extra; the 4000 request code is
     * what onActivityResult checks.
     */
    private void openContactOrganization() {
        Intent intent = new Intent(getActivity(), ContactOrganizationActivity.class);
        // SINGLE_TOP reuses the contact screen if it is already at the top instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (fullOrganization != null) {
            intent.putExtra("Organization", fullOrganization);
        }
        startActivityForResult(intent, 4000);
    }

    private void showJoinError(String message) {
        DialogHelper.showInfoDialog(getContext(), getString(R.string.org_detail_join_request_failed_title), message);
    }

    private void showJoinRequestSentOverlay() {
        overlayManager.showOverlay((AppCompatActivity) getActivity(), getString(R.string.org_detail_join_request_sent), "waiting", 2.0);
    }

    private void showMembershipAcceptedOverlay() {
        overlayManager.showSuccess((AppCompatActivity) getActivity(), getString(R.string.org_detail_join_membership_accepted), 2.0);
    }

    private void navigateToLogin() {
        navigationListener.navigateTo("Login", null);
    }

    /**
     * Sends the join to analytics: Requested counts as a sent request, any other status as a join;
     * organization and institution ids are added once loaded, and the region only when a session
     * institution exists.
     */
    private void trackJoin(JoinStatus status) {
        Map<String, String> properties = new HashMap<>();
        if (fullOrganization != null) {
            properties.put(AnalyticsProperty.OrganizationId.toString(), fullOrganization.getId().toString());
            properties.put(AnalyticsProperty.InstitutionId.toString(), fullOrganization.getCommunity().getInstitutionId().toString());
            if (sessionManager.getInstitution() != null) {
                Institution institution = sessionManager.getInstitution();
                properties.put(AnalyticsProperty.RegionName.toString(), institution.getRegion().toString());
            }
        }
        AnalyticsEvent event = status == JoinStatus.Requested ? AnalyticsEvent.SentJoinOrgRequest : AnalyticsEvent.JoinOrganization;
        AnalyticsService.getInstance().trackEventWithProperties(event, properties);
    }

    /**
     * Creates and registers a receiver for the local login broadcast; nothing happens if the
     * organization has not loaded yet.
     */
    private void registerLoginReceiver() {
        // After a login broadcast, associations are reloaded. A join starts automatically only if
        // the user tapped join and went to log in from its dialog, and turns out to be neither a
        // member nor already requested, so an existing membership or request is not sent again.
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if (fullOrganization != null) {
                        fetchAssociations(new AssociationsCallback() {
                            @Override
                            public void onComplete() {
                                // Any join flag left over from the dialog is released before
                                // deciding whether to join automatically.
                                joinInProgress = false;
                                if (joinAfterLogin && (joinStatus == JoinStatus.None || joinStatus == JoinStatus.Invited)) {
                                    joinOrganization();
                                }
                                // Cleared whether or not a join started, so a later unrelated
                                // login does not trigger one.
                                joinAfterLogin = false;
                            }
                        });
                    }
                }
            }
        };

        // Uses the local broadcast manager, so only broadcasts sent within this app reach the
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, new IntentFilter("corq-user-logged-in"));
    }

    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
    }

    /**
     * Counts the event view in analytics, then asks the host to open the event's details with the
     * selected event.
     */
    @Override
    public void onEventSelected(AbridgedEvent event) {
        AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewOrgEvent);
        navigationListener.navigateTo("EventDetails", event);
    }

    /**
     * Called after associations have been applied to the join status, letting the caller continue,
     * such as the post-login join check.
     */
    public interface AssociationsCallback {
        void onComplete();
    }

    /**
     * Called once the memberships request ends, on success or failure, while the fragment is still
     * attached.
     */
    public interface MembershipsCallback {
        void onComplete();
    }
}
