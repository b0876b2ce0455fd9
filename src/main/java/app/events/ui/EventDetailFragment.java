/*
 * Shows one event's details and lets a signed-in user RSVP to it, for a host activity that must
 * implement NavigationListener. onCreateView binds the views and calls fetchEvent. When the event
 * arrives, a user logged in at the event's institution and region first goes through
 * fetchRsvpSettings, which may chain into fetchOrganizations, and then showEventDetails fills the
 * page, wires the RSVP controls and draws the RSVP section through updateRsvpView. A Yes/No tap
 * goes to submitRsvpChange, which either opens the questions activity via startRsvpFlow or
 * validates and calls submitRsvp; submitRsvp routes to acceptRsvp or updateRsvp, and success leads
 * to refreshRsvpSettings and a local broadcast. The rsvpInProgress flag is shared by the loads and
 * submissions: fetchEvent and submitRsvp skip their work while it is set, and updateRsvpButtons
 * enables or disables the RSVP controls from it. onStop cancels the subscriptions, and the login
 * receiver is registered in onAttach and unregistered in onDetach.
 */
package app.events.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.AcceptRSVPResponse;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.Event;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventRSVPResponse;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.dao.model.validation.RsvpValidationResult;
import com.telbelio.corq.dao.model.validation.ValidationMessage;
import com.telbelio.corq.mobile.event.EventRsvpQuestionsActivity;
import com.telbelio.corq.mobile.navigation.LoginActivity;
import com.telbelio.corq.mobile.navigation.NavigationListener;
import com.telbelio.corq.mobile.utility.FontService;
import com.telbelio.corq.service.AnalyticsEvent;
import com.telbelio.corq.service.AnalyticsProperty;

import analytics.AnalyticsService;
import app.service.EventService;
import app.service.OrganizationService;
import app.service.UserSession;
import app.ui.AppSettings;
import app.ui.DialogHelper;
import app.ui.ErrorHandler;
import app.ui.ImageHelper;
import app.ui.OverlayManager;
import app.ui.SessionManager;
import app.ui.ThemeInfo;
import args.EventArgs;
import app.base.BaseFragment;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import validation.RsvpValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import rx.schedulers.Schedulers;

/**
 * Event Detail Screen
 */
public class EventDetailFragment extends BaseFragment {
    /**
     * Log tag taken from the runtime class's simple name; each Log.d call in this class passes it.
     */
    public final String tag = getClass().getSimpleName();

    /**
     * Columns to use when checking for a duplicate calendar event
     */
    private static final String [] calendarProjection = new String [] {
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
    };

    /**
     * Status flag to indicate that a progress indicator should be displayed
     */
    private boolean rsvpInProgress = false;
    /**
     * Set when startRsvpFlow launches the questions activity and cleared in onActivityResult for
     * request code 3000, so repeated taps while that screen is opening do not start a second copy.
     */
    private boolean questionsOpened = false;
    /**
     * True only while updateRsvpView runs with isShowingError set; the radio group listener reads
     * it to ignore check changes made by that redraw when there is no saved rsvp, so restoring the
     * view after an error does not submit anything.
     */
    private boolean showingError = false;
    /**
     * Read from the user session in onCreate and again when the login broadcast arrives; it
     * decides whether fetchEvent asks for RSVP settings and which branch updateRsvpView draws.
     */
    private boolean isLoggedIn = false;
    /**
     * Cleared when the settings report the "NotAllowed" action status or when the settings fetch
     * fails, and set back to true at the end of refreshRsvpSettings' callback. While false,
     * updateRsvpView shows the not-required message and submitRsvpChange redraws the details
     * instead of submitting.
     */
    private boolean rsvpAllowed = true;
    /**
     * Set by detectRsvpChanges just before an update request and read by trackRsvp after the
     * update succeeds, which then resets both it and answersChanged to false.
     */
    private boolean guestCountChanged = false;
    private boolean answersChanged = false;
    private boolean rsvpPending = false;
    private boolean loginPending;

    /**
     * Layout sections bound in onCreateView; showEventDetails and updateRsvpView hide or show them
     * depending on what the event and the RSVP settings contain.
     */
    private LinearLayout detailsLayout;
    private LinearLayout locationLayout;
    private LinearLayout benefitsLayout;
    private LinearLayout categoriesLayout;
    private Button signInButton;
    private RadioGroup rsvpResponseGroup;
    private Button updateAnswersButton;
    private LinearLayout signInLayout;
    private LinearLayout questionsLayout;
    private LinearLayout responseLayout;

    private LinearLayout onlineLocationLayout;
    private TextView onlineLocationTitleView;
    private TextView onlineInstructionsView;
    private Button joinOnlineButton;
    private TextView onlineInstitutionNameView;

    private ImageView eventImage;
    private TextView themeIcon;
    private TextView perksView;
    private TextView perksTitleView;
    private TextView institutionNameView;
    private TextView titleView;
    private TextView startDateView;
    private TextView endDateView;
    private TextView locationTitleView;
    private TextView locationView;
    private TextView hostTitleView;
    private TextView hostNameView;
    private TextView descriptionTitleView;
    private TextView descriptionView;
    private TextView categoriesTitleView;
    private TextView categoriesView;
    private TextView rsvpTitleView;
    private TextView rsvpStatusView;

    private Button showMapButton;
    private TextView rsvpResponseLabel;
    private TextView spotsAvailableView;
    private Button addToCalendarButton;
    private RadioButton yesButton;
    private RadioButton noButton;

    private Event event;
    private EventRSVP rsvp;
    private EventArgs eventArgs;
    /**
     * Filled by eventFormatter.formatDates in showEventDetails. Two entries mean a one-line date
     * text plus its spoken text; otherwise entry 0 is the start, 1 the end and 2 the spoken text.
     * addToCalendar and shareEvent read it.
     */
    private String [] dateStrings;
    /**
     * The four subscriptions are kept so onStop can cancel whichever network calls are still
     * running.
     */
    private Subscription eventSubscription;
    private Subscription settingsSubscription;
    private Subscription rsvpSubscription;
    private Subscription organizationSubscription;
    /**
     * Latest settings from the server, including the user's saved rsvp; null until
     * fetchRsvpSettings delivers them, and most RSVP methods do nothing while it is null.
     */
    private RSVPSettings rsvpSettings;
    /**
     * The host activity, set in onAttach and cleared in onDetach; used to disable and re-enable
     * navigation around network calls and to open other screens.
     */
    private NavigationListener navigationListener;
    private BroadcastReceiver loginReceiver;
    /**
     * Normalized flyer URL. onSaveInstanceState saves it, onCreateView restores it, and onResume
     * reloads the image from it.
     */
    private String flyerImagePath = null;

    /**
     * Shared session objects and services; institutionStore supplies the selected institution that
     * many checks compare against the event's community.
     */
    private SessionManager institutionStore = SessionManager.getInstance();
    private EventService eventService = new EventService();
    private AppSettings eventFormatter = AppSettings.getInstance();
    private FontService fontService = FontService.getInstance();
    private UserSession userStore = UserSession.getInstance();
    private OverlayManager overlayManager = new OverlayManager();
    private OrganizationService organizationService = new OrganizationService();

    /**
     * The user's member organizations, filled by fetchOrganizations. An empty list makes
     * fetchRsvpSettings fetch again when organization representation is enabled, and it decides
     * whether questions must be shown and whether the must-be-a-member message appears.
     */
    private List<AbridgedOrganization> organizations = new ArrayList<>();

    /**
     * Public no-argument constructor, which the platform uses to recreate the fragment; the event
     * is supplied through the arguments bundle built by newInstance.
     */
    public EventDetailFragment() {
    }
    /**
     * Start rsvp flow. If questions are required, it starts the questions activity
     */
    private void startRsvpFlow() {

        // Without settings there is nothing to ask or validate against, so the tap does nothing.
        if (rsvpSettings != null) {

            Resources resources = getResources();
            // Detects waitlist mode by comparing the label currently on the update button with the
            // join-waitlist string, ignoring case, so it depends on whichever label the layout or
            // updateRsvpView last set.
            boolean showingWaitlist = resources.getString(R.string.rsvp_title_join_waitlist).equalsIgnoreCase((String) updateAnswersButton.getText());
            // Null flags from the server count as false; hasQuestions is true for any non-null
            // questions string, even a blank one.
            boolean allowsGuests = rsvpSettings.getShouldAllowGuests() != null ? rsvpSettings.getShouldAllowGuests() : false;
            boolean hasQuestions = rsvpSettings.getQuestions() != null;
            // Organization choices only count when representation is enabled and at least one
            // membership has been fetched.
            boolean hasOrgs = (rsvpSettings.getOrganizationRepresentationEnabled() != null ? rsvpSettings.getOrganizationRepresentationEnabled() : false) && organizations.size() > 0;


            // A waitlist signup with nothing to ask submits YES at once. A copy of the saved rsvp
            // is used when present, so its id routes submitRsvp to an update.
            if (showingWaitlist && ! allowsGuests && !hasQuestions && !hasOrgs ) {
                // right away show signup confirm dialog right away. No questions and waitlisting.
                rsvp = new EventRSVP();
                if (rsvpSettings.getRsvp() != null) {
                    rsvp = new EventRSVP(rsvpSettings.getRsvp());
                }
                // The copy keeps any saved guests and answers; only the response is forced to YES.
                rsvp.setResponse(EventRSVPResponse.YES);

                // validateRsvp shows the first validation error in a dialog and returns false, in
                // which case nothing is sent.
                if (validateRsvp(rsvp)) {
                    submitRsvp(rsvp);
                }

            } else {

                // With extras to collect, or when not on a waitlist, the questions screen gathers
                // the full rsvp and hands it back through onActivityResult.
                if (!questionsOpened) {
                    questionsOpened = true;


                    Intent intent = new Intent(getActivity(), EventRsvpQuestionsActivity.class);
                    // SINGLE_TOP reuses the questions activity if it is already at the top of the
                    // stack instead of stacking a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("RSVPSettings", rsvpSettings);
                    // Passes the settings and a fresh list built from the member organizations, so
                    // the questions screen can offer representation choices.
                    intent.putParcelableArrayListExtra("RSVPMemberOrgs", new ArrayList<>(organizations));
                    // Request code 3000 is the case onActivityResult handles; it submits the rsvp
                    // the questions screen returns.
                    startActivityForResult(intent, 3000);
                }
            }
        }
    }

    /**
     * Start Login Flow and wait for a result
     */
    private void startLogin() {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        // Request code 1000 has no case in onActivityResult; the follow-up after a successful
        // login arrives through the login broadcast handled by loginReceiver.
        startActivityForResult(i, 1000);
    }

    /**
     * Disable navigation
     */
    private void beginLoading() {
        // disable navigation event listener
        rsvpInProgress = true;

        if (navigationListener != null) {
            navigationListener.disableNavigation();
        }
    }
    /**
     * Disable navigation right now. Expects the navigation listener to be attached
     */
    private void beginLoadingNow() {
        // disable navigation event listener
        rsvpInProgress = true;

        // Unlike beginLoading there is no null check here; acceptRsvp and updateRsvp call this
        // while the fragment is attached.
        navigationListener.disableNavigation();
    }

    /**
     * Submit and show progress. Disables rsvp options and the navigation bar
     * @param request A complete event rsvp
     */
    private void submitRsvp(EventRSVP request) {
        // Guard against multiple requests
        if (event != null && rsvpSettings != null && request != null && !rsvpInProgress) {
            rsvpInProgress = true;
            // Disables Yes, No and the update button before the network call so the user cannot
            // start a second submission.
            updateRsvpButtons();

            // An rsvp without an id has never been saved and goes to acceptRsvp; one with an id,
            // for example copied from the saved rsvp by the radio listener, goes to updateRsvp.
            if(request.getRsvpId() == null) {
                acceptRsvp(request);
            } else {
                updateRsvp(request);
            }
        }
    }

    /**
     * Disables or enables the appropriate buttons, radio group and navigation
     * based on the state of the page.
     */
    private void updateRsvpButtons() {
        // Reads only rsvpInProgress, so callers set or clear that flag before calling this.
        if (rsvpInProgress) {
            yesButton.setEnabled(false);
            noButton.setEnabled(false);
            updateAnswersButton.setEnabled(false);
        } else  {
            yesButton.setEnabled(true);
            noButton.setEnabled(true);
            updateAnswersButton.setEnabled(true);
        }
    }
    /**
     * Validate rsvp against rsvp settings
     *
     * @param rsvp RSVP to validate
     * @return true if the rsvp is valid
     */
    private boolean validateRsvp(EventRSVP rsvp) {
        // Before doing the http call  we validate the rsvp request against the rsvp settings
        if (rsvpSettings != null && rsvp != null) {
            // Full check of the whole rsvp, guests and answers included, against the rules in the
            // settings.
            RsvpValidationResult validationResult = RsvpValidator.validate(rsvpSettings, rsvp);
            if (!validationResult.isValid()) {
                if(validationResult.getErrors() != null && !validationResult.getErrors().isEmpty()) {
                    // Only the first error is shown, and only when the result carries a message;
                    // an invalid result without messages still returns false with no dialog.
                    ValidationMessage message = validationResult.getErrors().get(0);
                    DialogHelper.showInfoDialog(getContext(), message.getTitle(), message.getMessage());
                }
                return false;
            }
            return true;
        }

        // Missing settings or a missing rsvp count as invalid, so callers skip the submission.
        return false;
    }

    /**
     * Add the current event to a calendar app
     */
    private void addToCalendar() {
        if (event != null) {

            // Before adding to the calendar, do an existence check
            if (calendarEventExists()) {

                Resources resources = getResources();
                // Uses the first date string, which showEventDetails filled in.
                String eventExists = String.format(resources.getString(R.string.event_detail_calendar_event_exists), event.getName(), dateStrings[0]);
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("Event Already Exists")
                    .setMessage(eventExists)
                    .setNegativeButton(android.R.string.ok, null)
                    .create();

                alert.show();
            } else {
                AnalyticsService.getInstance().trackEvent(AnalyticsEvent.SavedEventToCalendar);
                // ACTION_INSERT with the event item type opens a calendar app's editor with the
                // fields below prefilled; this code writes nothing to the calendar itself.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(CalendarContract.Events.TITLE, event.getName());

                // The named location is preferred; the street address is used only when there is
                // no location text.
                if (event.getLocation() != null && !event.getLocation().isEmpty()) {
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
                } else if (event.getAddress() != null && ! event.getAddress().isEmpty()) {
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getAddress());
                }

                // The description goes in only when the event has detail text; the share URL, when
                // present, follows on its own line.
                if (event.getDetailDescription() != null && !event.getDetailDescription().isEmpty()) {
                    StringBuilder description = new StringBuilder(eventFormatter.formatDescription(event));

                    if (event.getShareUrl() != null && !event.getShareUrl().isEmpty()) {
                        // Add a line break between
                        description.append("\n");
                        description.append(event.getShareUrl());
                    }
                    intent.putExtra(CalendarContract.Events.DESCRIPTION, description.toString());
                }

                if (event.getStartsOn() != null) {
                    // Calendar times are epoch milliseconds, so the Date values are passed through
                    // getTime.
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartsOn().getTime());
                }
                if (event.getEndsOn() != null) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndsOn().getTime());
                }

                // Marks the new calendar entry as busy time.
                intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

                // A device with no app handling the insert intent throws
                // ActivityNotFoundException, which is reported to the user instead of crashing.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException error) {
                    ErrorHandler.reportErrorWithMessage(getContext(),"No Calendar App", "This device does not have a calendar app installed and/or enabled.", error);
                }
            }
        }
    }

    /**
     * Append a clickable link to the spannable builder to the organization detail screen
     * @param builder StringBuilder for linking organizations
     * @param organization individual organization
     */
    private void appendOrganizationLink(SpannableStringBuilder builder, final AbridgedOrganization organization) {
        // The spans cover from the builder's length minus the name's length to its end, which is
        // exactly the text just appended. Example: the builder holds "Art, " (length 5), "Chess"
        // is appended, the length becomes 10 and both spans cover 5 to 10.
        String orgName = organization.getName();
        builder.append(organization.getName());

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Navigation uses the institution and region from eventArgs, not from the loaded
                // event as the single-host path does.
                navigationListener.navigateTo("OrganizationDetail", organization, eventArgs.getInstitutionId(), eventArgs.getRegion());
            }
        };

        builder.setSpan(clickableSpan, builder.length() - orgName.length(), builder.length(), 0);
        // Remove the default underline style
        UnderlineSpan underlineSpan = new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint textPaint) {
                textPaint.setUnderlineText(false);
            }
        };
        builder.setSpan(underlineSpan, builder.length() - orgName.length(), builder.length(), 0);
    }

    /**
     * Colorize a string fragment and append it to the string builder
     * @param builder String Builder
     * @param text text to color
     */
    private void appendColoredText(SpannableStringBuilder builder, String text) {
        builder.append(text);
        // Separators get the system text color so they stand apart from the linked names around
        // them.
        int color = ContextCompat.getColor(getContext(), R.color.system_text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        builder.setSpan(colorSpan, builder.length() - text.length(), builder.length(), 0);
    }
    /**
     * Calendar Provider UI intent does not actually write to the calendar. We need to
     * perform an existence check before we start the import workflow into a calendar app to
     * avoid duplicate data.
     */
    private boolean calendarEventExists() {

        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = CalendarContract.Events.CONTENT_URI;
        // Matches an event with the same title lying entirely within this event's start and end.
        // Example: for an event running 10:00 to 12:00, a saved "Spring Fair" from 10:30 to 11:30
        // matches, while one from 09:00 to 12:00 does not.
        String selection = "((title = ?) AND (dtstart >= ?) AND (dtend <= ?))";
        // The start time must be set, since getStartsOn().getTime() is read with no null check.
        String[] selectionArgs = new String[] {
                event.getName(),
                String.valueOf(event.getStartsOn().getTime()),
                // An event without an end time is taken to end when it starts.
                String.valueOf((event.getEndsOn() != null ? event.getEndsOn() : event.getStartsOn()).getTime()),
        };

        // Without read access, treat the event as existing
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Submit the query and get a Cursor object back.
        Cursor cursor = cr.query(uri, calendarProjection, selection, selectionArgs, null);
        // A null cursor counts as no match, so the insert flow goes ahead.
        return cursor != null && cursor.getCount() > 0;
    }

    /**
     * Determine if guest count or responses have changed
     * @param settings rsvp settings holding the current rsvp
     * @param newRsvp new rsvp data from the user
     */
    private void detectRsvpChanges(RSVPSettings settings, EventRSVP newRsvp) {

        // Without a saved rsvp both change flags keep their current values, which trackRsvp resets
        // to false after each submission.
        EventRSVP existingRsvp = settings.getRsvp();
        if (existingRsvp == null) {
            return;
        }

        // detect guest count changes
        if (existingRsvp.getGuests() != null ) {
            int oldGuestCount = existingRsvp.getGuests();
            if (newRsvp.getGuests() != null) {
                // detect if there has been a guest count change
                guestCountChanged = oldGuestCount != newRsvp.getGuests();
            }
        } else if (newRsvp.getGuests() != null) {
            guestCountChanged = true;
        }

        // detect answer field changes
        if (existingRsvp.getAnswers() != null) {
            String existingAnswers = existingRsvp.getAnswers();
            if (newRsvp.getAnswers() != null ) {
                // Answers are compared ignoring case, so changing "yes" to "Yes" does not count as
                // a change.
                answersChanged = existingAnswers.compareToIgnoreCase(newRsvp.getAnswers()) != 0;
            }
        } else if (newRsvp.getAnswers() != null) {
            answersChanged = true;
        }
    }

    /**
     * Show basic event details from the API. This assumes that the event has been fetched
     * and is available.
     */
    private void showEventDetails() {

        // Re-enables the navigation that fetchEvent's beginLoading disabled.
        if (navigationListener != null) {
            navigationListener.enableNavigation();
        }

        // Fire off analytics event
        AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewEvent);

        final Institution selectedInstitution = institutionStore.getInstitution();
        // Falls back to -1 when no institution is selected, so the Integer comparisons below need
        // no null check.
        Integer selectedInstitutionId = selectedInstitution == null ? -1 : selectedInstitution.getId();

        // Show all event details
        detailsLayout.setVisibility(View.VISIBLE);

        // Themes without an entry fall back to the "Unknown" theme's icon and colors.
        ThemeInfo themeInfo = this.eventFormatter.getThemeInfo(event.getTheme());
        if (themeInfo == null) {
            themeInfo = this.eventFormatter.getThemeInfo("Unknown");
        }
        themeIcon.setText(themeInfo.getIcon());
        themeIcon.setTypeface(fontService.getTypeface(FontService.AppFont.ION_ICONS));
        themeIcon.setBackgroundColor(themeInfo.getBackgroundColor());

        if (event.getFlyerImagePath() != null && !event.getFlyerImagePath().isEmpty()) {
            // The normalized path is stored in the field so onResume and onSaveInstanceState can
            // reuse it.
            flyerImagePath = ImageHelper.normalizeImageUrl(event.getFlyerImagePath());
            loadFlyer(flyerImagePath);
        }

        if(event.getCommunity() != null && event.getCommunity().getName() != null)
        {
            institutionNameView.setText(event.getCommunity().getName());
            // getResources needs the fragment attached, so spoken descriptions and other resource
            // lookups here are guarded by isAdded.
            if(isAdded()) {
                institutionNameView.setContentDescription(String.format(getResources().getString(R.string.event_detail_accessibility_community), event.getCommunity().getName()));
            }
        }

        // Setup title
        if(event.getName() != null) {
            titleView.setText(event.getName());
        }

        // Setup dates

        if(isAdded()) {
            // The third argument is the format for the spoken date text, which comes back as the
            // last entry of the array.
            dateStrings = eventFormatter.formatDates(event.getStartsOn(), event.getEndsOn(), getResources().getString(R.string.event_detail_accessibility_dates));


            // If we have a range, it is shown in different textviews under the title
            // If we have a single day with a range that is on the same day, need to put it on one line
            if(dateStrings.length == 2) {
                startDateView.setText(dateStrings[0]);
                endDateView.setVisibility(View.GONE);
                startDateView.setContentDescription(dateStrings[1]);

            } else {
                startDateView.setText(dateStrings[0]);
                endDateView.setText(dateStrings[1]);
                startDateView.setContentDescription(dateStrings[2]);
                // The end view is skipped by screen readers because the start view's description
                // already speaks the whole range.
                endDateView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

            addToCalendarButton.setContentDescription(getResources().getString(R.string.event_detail_add_to_calendar));


            // Builds a spoken summary such as "Event Details.Spring Fair." followed by the spoken
            // date text, which is entry 1 or entry 2 depending on the array's length.
            StringBuilder announceText = new StringBuilder("Event Details.").append(event.getName()).append(".").append(dateStrings.length == 2 ? dateStrings[1] : dateStrings[2]);

            announceForAccessibility(announceText.toString());
        }

        // The physical location section is hidden when there is no location text or when the text
        // is "online" in any case, since online events use the online section below.
        if(!isAdded() || event.getLocation() == null || event.getLocation().isEmpty() || "online".equalsIgnoreCase(event.getLocation())) {
            locationLayout.setVisibility(View.GONE);
        } else {
            locationTitleView.setVisibility(View.VISIBLE);
            locationView.setText(event.getLocation());

            locationView.setContentDescription(String.format(getResources().getString(R.string.event_detail_accessibility_location), event.getLocation()));
            showMapButton.setContentDescription(getResources().getString(R.string.event_detail_show_event_map));

            // The institution name is shown next to the location only when the event belongs to an
            // institution other than the selected one.
            if(!selectedInstitutionId.equals(event.getCommunity().getInstitutionId())) {
                institutionNameView.setVisibility(View.VISIBLE);
            } else {
                institutionNameView.setVisibility(View.GONE);
            }
        }

        // The map button needs coordinates and an address; without either it is hidden.
        if(event == null || event.getCoordinates() == null || event.getCoordinates().length == 0 || event.getAddress() == null) {
            showMapButton.setVisibility(View.GONE);
        }

        if(!isAdded() || event.getOnlineLocation() == null || event.getOnlineLocation().isEmpty()) {
            onlineLocationLayout.setVisibility(View.GONE);
        } else {

            onlineLocationTitleView.setVisibility(View.VISIBLE);

            if (event.getOnlineLocationInstructions() != null && !event.getOnlineLocationInstructions().isEmpty()) {
                onlineInstructionsView.setText(event.getOnlineLocationInstructions());
                // LinkMovementMethod lets taps reach the links that Linkify adds for web
                // addresses, emails and phone numbers in the instructions.
                onlineInstructionsView.setMovementMethod(LinkMovementMethod.getInstance());
                Linkify.addLinks(onlineInstructionsView, Linkify.ALL);
            }

            // The join button starts hidden and is shown only when the event has an online URL.
            joinOnlineButton.setVisibility(View.GONE);

            if (event.getOnlineLocationUrl() != null && !event.getOnlineLocationUrl().isEmpty()) {
                joinOnlineButton.setVisibility(View.VISIBLE);
                joinOnlineButton.setContentDescription( getResources().getString(R.string.event_details_online_location_button_desc));
            }

            if(!selectedInstitutionId.equals(event.getCommunity().getInstitutionId())) {
                onlineInstitutionNameView.setVisibility(View.VISIBLE);
                onlineInstitutionNameView.setText(event.getCommunity().getName());
            } else {
                onlineInstitutionNameView.setVisibility(View.GONE);
            }
        }

        // display all host organizations
        // the organizations are shown in an ascending alphabetical order
        AbridgedOrganization hostOrg = null;
        if ( event.getOrg() != null ) {
            hostOrg = event.getOrg();
        }

        if ( event.getOrg() != null && event.getOrg().getName() != null ) {
            hostTitleView.setVisibility(View.VISIBLE);

            // This local list shadows the organizations field: it holds the host and cohosts, not
            // the user's memberships.
            ArrayList<AbridgedOrganization> organizations = new ArrayList<>();
            if (event.getOrg() != null) {
                organizations.add(event.getOrg());
            }

            if (event.getCohosts() != null) {
                organizations.addAll(event.getCohosts());
            }

            // Several hosts get the plural label and a sorted, comma-separated list of links; a
            // single host gets plain text with a click listener.
            if (organizations.size() > 1) {
                // We have multiple hosts
                // linkify each of them
                if(isAdded()) {
                    hostTitleView.setText(getResources().getString(R.string.event_detail_host_label_plural));
                }

                showHostList(organizations);
            }
            else if ( event.getOrg().getName() != null )
            {
                // single host
                // navigate to organization detail screen

                hostTitleView.setVisibility(View.VISIBLE);
                // Relies on hostOrg having been set from the same event.getOrg() checked above.
                hostNameView.setText(hostOrg.getName());

                if(isAdded()) {
                    hostNameView.setContentDescription(String.format(getResources().getString(R.string.event_detail_accessibility_host), hostOrg.getName()));
                }

                final AbridgedOrganization host = hostOrg;
                hostNameView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses the institution and region of the loaded event, whereas
                        // appendOrganizationLink uses eventArgs.
                        navigationListener.navigateTo("OrganizationDetail", host, event.getCommunity().getInstitutionId(), event.getRegion());
                    }
                });
            }
        }


        // Set up benefits
        if (event.getBenefits() == null || event.getBenefits().length <= 0) {
            benefitsLayout.setVisibility(View.GONE);
        } else {
            if(isAdded()) {
                // Only the codes "Credit", "FreeFood" and "Merchandise" become labels; other
                // benefit codes are left out.
                List<String> benefits = Arrays.asList(event.getBenefits());
                ArrayList<String> perks = new ArrayList<>();

                if (benefits.contains("Credit")) {
                    perks.add(getResources().getString(R.string.event_detail_perk_credit));
                }

                if (benefits.contains("FreeFood")) {
                    perks.add(getResources().getString(R.string.event_detail_perk_free_food));
                }

                if(benefits.contains("Merchandise")) {
                    perks.add(getResources().getString(R.string.event_detail_perk_free_stuff));
                }

                perksTitleView.setVisibility(View.VISIBLE);
                perksView.setVisibility(View.VISIBLE);
                // The spoken description joins labels with commas, while the visible text puts
                // each on its own line.
                String perksLabel = TextUtils.join(", ", perks.toArray());
                perksView.setText(TextUtils.join("\n", perks.toArray()));
                perksTitleView.setContentDescription(getResources().getString(R.string.event_detail_accessibility_perks) + perksLabel);
            }
        }


        // Description
        descriptionTitleView.setVisibility(View.VISIBLE);
        // Enables taps on links inside the formatted description.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance()); // hyperlink support
        descriptionView.setText(eventFormatter.formatDescription(event));

        // Set up categories
        if(event.getCategories() != null && event.getCategories().size() > 0) {
            ArrayList<String> labels = new ArrayList<>();
            categoriesTitleView.setVisibility(View.VISIBLE);
            // Category names are shown one per line, and the spoken description lists them joined
            // by commas.
            for(Category category: event.getCategories()) {
                labels.add(category.getName());
            }

            if(isAdded()) {
                String categoryLabel = TextUtils.join(",", labels.toArray());
                categoriesView.setText(TextUtils.join("\n", labels.toArray()));

                categoriesView.setContentDescription( String.format(getResources().getString(R.string.event_detail_accessibility_categories), categoryLabel));
            }
        } else {
            categoriesLayout.setVisibility(View.GONE);
        }

        // RSVP UI controls - Rules based visibility rules
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
        // This listener fires both for user taps and for the toggle and clearCheck calls
        // updateRsvpView makes, so it has to tell a real change from a redraw.
        rsvpResponseGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (rsvpSettings != null) {
                    // Check if the user response matches the display state for rsvpResponse user answers
                    boolean changes;

                    EventRSVP savedRsvp = rsvpSettings.getRsvp();
                    if ( savedRsvp != null ) {
                        // With a saved response, only a flip counts as a change: Yes checked while
                        // NO is saved, or No checked while YES is saved. Example: saved YES and
                        // updateRsvpView toggling Yes gives no change, while the user tapping No
                        // gives a change. A saved rsvp with no response counts any check as a
                        // change.
                        if (savedRsvp.getResponse() != null &&
                            ! ( (checkedId == R.id.radio_rsvp_response_yes && savedRsvp.getResponse() == EventRSVPResponse.NO) ||
                                (checkedId == R.id.radio_rsvp_response_no && savedRsvp.getResponse() == EventRSVPResponse.YES) )
                        ) {
                            changes = false;
                        } else {
                            changes = true;
                        }

                    } else {
                        // Make sure we're not in a screen that should not react
                        if ( showingError || checkedId == -1 ) {
                            changes = false;
                        } else {
                            changes = true;
                        }
                    }

                    if (changes) {
                        // Create an empty rsvp and check which option user selected
                        EventRSVP newRsvpRequest = new EventRSVP();
                        if (checkedId == R.id.radio_rsvp_response_yes) {
                            newRsvpRequest.setResponse(EventRSVPResponse.YES);
                        } else if(checkedId == R.id.radio_rsvp_response_no) {
                            newRsvpRequest.setResponse(EventRSVPResponse.NO);
                        }

                        if ( rsvpSettings.getRsvp() != null ) {
                            newRsvpRequest.setRsvpId(rsvpSettings.getRsvp().getRsvpId());
                            newRsvpRequest.setRsvpNotifyType(rsvpSettings.getRsvp().getRsvpNotifyType());
                        }

                        submitRsvpChange(newRsvpRequest);
                    }
                }
            }
        });

        updateAnswersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRsvpFlow();
            }
        });

        // Draws the RSVP section for the current login, institution and settings.
        refreshRsvpStatus();
    }

    private void registerLoginReceiver() {
        // refresh the rsvp settings and rsvp yes when the user logs in
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if ( intent != null ) {
                    isLoggedIn = userStore.isAuthenticated();
                    fetchRsvpSettings(new RsvpCallback() {

                        @Override
                        public void run() {
                            EventRSVP rsvpRequest = new EventRSVP();
                            rsvpRequest.setResponse(EventRSVPResponse.YES);
                            submitRsvpChange(rsvpRequest);
                        }
                    });
                }
            }
        };

        // LocalBroadcastManager delivers only within this process; the receiver is unregistered in
        // onDetach.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, new IntentFilter("corq-user-logged-in"));
    }
    /**
     * Hide all progress indicator and renable the navigation bar
     */
    private void hideLoading() {
        // Clears the shared flag first so updateRsvpButtons called afterwards enables the controls
        // again.
        rsvpInProgress = false;

        if (navigationListener != null) {
            navigationListener.enableNavigation();
        }
    }
    /**
     * Hide progress and enable navigation now. Expects the navigation listener to be attached
     */
    private void hideLoadingNow() {
        rsvpInProgress = false;

        navigationListener.enableNavigation();
    }
    private void fetchEvent() {
        // Without arguments there is no event to load, so a not-found dialog is shown instead.
        if (eventArgs == null) {
            DialogHelper.showInfoDialog(getContext(), getString(R.string.err_event_not_found_title), getString(R.string.err_event_not_found_message));
        } else {
            // Skips the fetch while any load or RSVP call has the flag set; this is what drops the
            // onResume call on the first resume, while the onCreateView fetch is still running.
            if (!rsvpInProgress) {
                beginLoading();

                // The request runs on the io scheduler and its callbacks on the main thread, so
                // they can touch views.
                eventSubscription = eventService.getEvent(eventArgs.getInstitutionId(), eventArgs.getEventId(), eventArgs.getRegion())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Event>() {
                            @Override
                            public void onNext(Event responseEvent) {
                                // A null response clears any previous event and shows the
                                // not-found dialog; onCompleted then stops at the null check.
                                if (responseEvent != null) {
                                    event = responseEvent;
                                } else {
                                    event = null;
                                    DialogHelper.showInfoDialog(getContext(), getString(R.string.err_event_not_found_title), getString(R.string.err_event_not_found_message));
                                }
                            }

                            @Override
                            public void onCompleted() {

                                // Nothing to show when the event was not found
                                if (event == null) {
                                    hideLoading();
                                    return;
                                }

                                // Settings are fetched only when the user is logged in and the
                                // event's institution and region match the selected ones;
                                // otherwise the details are drawn straight away and updateRsvpView
                                // shows the sign-in or other-institution message.
                                if (isLoggedIn && institutionStore.getInstitution().getId().equals(event.getCommunity().getInstitutionId()) && institutionStore.getInstitution().getRegion().equals(event.getRegion())) {
                                    fetchRsvpSettings(new RsvpCallback() {

                                        @Override
                                        public void run() {
                                            showEventDetails();
                                        }
                                    });
                                } else {
                                    showEventDetails();
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                // Logs the failure, releases navigation and reports the error to
                                // the user; the details stay invisible.
                                Log.d(tag, "API: Fetch event details call failed: " + error.getLocalizedMessage());
                                hideLoading();
                                ErrorHandler.reportError(EventDetailFragment.this.getContext(), error);
                            }
                        });
            }
        }
    }

    /**
     * Download flyer image and apply image styles and load it
     * @param eventImagePath URL
     */
    private void loadFlyer(final String eventImagePath) {
        eventImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Uses the system display metrics: the full screen width and 150 dp of height. Example: at
        // density 2.0 on a 1080-pixel-wide screen the target is 1080 by 300 pixels.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        int desiredImageWidth = displayMetrics.widthPixels;
        int desiredImageHeight = (int) (150 * displayMetrics.density);

        // It is possible to reach this call before the fragment is attached to the activity,
        // in that case the image is not loaded
        if(isAdded() || isResumed()) {
            // Glide.with(this) ties the request to this fragment's lifecycle, and centerCrop fills
            // the target size while keeping the aspect ratio.
            Glide.with(this).load(eventImagePath).override(desiredImageWidth, desiredImageHeight).apply(new RequestOptions().centerCrop()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    Log.d(tag, String.format("Unable to download image with url: %s", eventImagePath));
                    DialogHelper.showInfoDialog(getContext(), getString(R.string.err_fetching_iamge_title), getString(R.string.err_fetching_image_message));
                    // Returning false lets Glide go on with its usual failure handling for the
                    // target after the dialog is shown.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    ThemeInfo themeInfo = null;
                    if (event != null) {
                        themeInfo = eventFormatter.getThemeInfo(event.getTheme());
                    }

                    if (themeInfo == null) {
                        themeInfo = eventFormatter.getThemeInfo("Unknown");
                    }

                    // change the color of themeicon after eventimage is fetched
                    themeIcon.setBackgroundColor(themeInfo.getFlyerBackgroundColor());

                    eventImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click path is rebuilt from the event rather than taken from the
                            // flyerImagePath field, and is opened only when it is not empty.
                            String flyerImagePath = ImageHelper.normalizeImageUrl(event.getFlyerImagePath());
                            if (flyerImagePath != null && !flyerImagePath.isEmpty()) {
                                navigationListener.navigateTo("ShowEventFlyerImage", flyerImagePath);
                            }
                        }
                    });

                    // Returning false lets Glide place the drawable into eventImage as usual.
                    return false;
                }
            }).into(eventImage);
        }
    }

    /**
     * Fetch organizations where the user is a member. Use to fill out questions activity and validate
     * the represented organization field.
     * Nested activities in a fragment can be tricky. In some cases, this returns before the UI is available.
     * (Like this screen is showing on orientation).
     * @param callback run after orgs are fetched
     */
    private void fetchOrganizations(final RsvpCallback callback) {

        // Navigation is disabled while memberships load; both callbacks release it.
        beginLoading();

        final Institution institution = institutionStore.getInstitution();
        final String loginToken = userStore.getToken();


        // Without an institution or a login token no request is made and the callback is not run.
        if ( institution != null && loginToken != null ) {

            organizationSubscription = organizationService.getOrganizations(institution, loginToken )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<AbridgedOrganization>>() {

                        @Override
                        public void onNext(List<AbridgedOrganization> orgs) {

                            // Replaces the whole membership list with the server's list, which may
                            // be empty.
                            organizations = orgs;
                        }

                        @Override
                        public void onCompleted() {
                            hideLoading();
                            FragmentActivity activity = getActivity();
                            // The callback runs only while the fragment is still attached, because
                            // it draws views and reads resources.
                            if (callback != null && activity != null && isAdded()) {
                                // Update organizations for this fragment
                                callback.run();
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            hideLoading();
                            ErrorHandler.reportError(getContext(), error);
                            FragmentActivity activity = getActivity();
                            // On failure the callback still runs, so the RSVP flow continues with
                            // whatever memberships were already held.
                            if (callback != null && activity != null && isAdded()) {
                                // Update organizations for this fragment
                                callback.run();
                            }
                        }
                    });
        }
    }

    /**
     * Fetch RSVP rules and governance and pass control to {@link RsvpCallback}. Some of the rules
     * depend on getting the organizations of the user.
     *
     * @param callback Supply a callback to get control when the fetch is complete.
     */
    private void fetchRsvpSettings(final RsvpCallback callback) {

        // Without arguments there is no event id, so the callback is never run.
        if (eventArgs == null) {
            return;
        }

        beginLoading();

        settingsSubscription = eventService.getRsvpSettings(eventArgs.getEventId(), institutionStore.getInstitution())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RSVPSettings>() {

                    @Override
                    public void onNext(RSVPSettings responseRsvpSettings) {

                        rsvpSettings = responseRsvpSettings;

                        // Change status based on some business rules
                        if (rsvpSettings.getActionStatus().equals("NotAllowed")) {
                            rsvpAllowed = false;
                        }
                    }

                    @Override
                    public void onCompleted() {

                        hideLoading();

                        if (rsvpSettings != null) {
                            // Memberships are fetched first when the list is empty and
                            // representation is enabled, and the callback is handed on; otherwise
                            // the callback runs now.
                            boolean representationEnabled = rsvpSettings.getOrganizationRepresentationEnabled() != null ? rsvpSettings.getOrganizationRepresentationEnabled() : false;
                            if ( organizations.isEmpty() && representationEnabled ) {
                                fetchOrganizations(callback);
                            } else {
                                // If the list is not empty or the user cannot represent an organization
                                // then move on
                                // otherwise, fetch the organizations first before showing the rsvp screen
                                callback.run();
                            }
                        } else {
                            callback.run();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // A failed fetch blocks RSVP changes and does not run the callback, so
                        // callers that wait for it, such as showEventDetails in fetchEvent, do not
                        // proceed.
                        rsvpAllowed = false;
                        hideLoading();
                        ErrorHandler.reportError(getContext(), error);
                    }
                });
    }

    public static EventDetailFragment newInstance(AbridgedEvent abridgedEvent) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();

        // Packs the event's identifiers into EventArgs under "corq-event-args", the key that
        // onCreate reads and onSaveInstanceState writes.
        EventArgs eventArgs = new EventArgs(abridgedEvent);
        args.putParcelable("corq-event-args", eventArgs);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * open online location url in google chrome if installed under current event
     * @param onlineLocationUrl the URL to load
     */
    private void openOnlineLocation(String onlineLocationUrl) {
        Activity activity = getActivity();

        if ( activity != null && event != null ) {
            // A null argument means the event's own online URL, which is what the join button
            // passes.
            if ( onlineLocationUrl == null) {
                onlineLocationUrl = event.getOnlineLocationUrl();
            }

            if ( onlineLocationUrl != null && !onlineLocationUrl.isEmpty() ) {

                AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewEventOnlineLocation);


                // First tries an app-specific scheme with the URL appended; when no installed
                // activity resolves that intent, the data is swapped for the plain URL so any
                // browser can open it.
                Uri uri = Uri.parse("googlechrome://navigate?url=" + onlineLocationUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                PackageManager packageManager = activity.getPackageManager();
                if (i.resolveActivity(packageManager) == null) {
                    i.setData(Uri.parse(onlineLocationUrl));
                }
                activity.startActivity(i);
            }
        }
    }

    /**
     * show a list of host organizations in alphabetical order
     * navigate to organization detail screen when clicked
     *
     * @param organizations a list of hosting organizations with the host organization in the first place
     */
    private void showHostList(ArrayList<AbridgedOrganization> organizations) {

        if (organizations != null && organizations.size() > 0) {

            // sort the orgs in ascending alphabetical order
            Collections.sort(organizations, new Comparator<AbridgedOrganization>() {

                @Override
                public int compare(AbridgedOrganization t1, AbridgedOrganization t2) {
                    return t1.getName().compareToIgnoreCase(t2.getName());
                }
            });

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

            // The first name goes in alone; every later one is preceded by a colored ", "
            // separator.
            AbridgedOrganization host = organizations.get(0);
            appendOrganizationLink(stringBuilder, host);

            for (int i = 1; i < organizations.size(); i++) {
                AbridgedOrganization organization = organizations.get(i);
                appendColoredText(stringBuilder, ", ");
                appendOrganizationLink(stringBuilder, organization);
            }

            // LinkMovementMethod is needed for taps on the ClickableSpans to reach their onClick.
            hostNameView.setMovementMethod(LinkMovementMethod.getInstance());
            hostNameView.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        }
    }

    private void unregisterLoginReceiver() {
        // Uses getActivity, so this runs from onDetach before the activity reference is dropped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
    }
    /**
     * Request permission to access android calendar
     */
    private void requestCalendarPermission() {
        // From API 23 calendar access is a runtime permission; below that it is granted at
        // install, so the calendar flow starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The rationale flag is true only after the user has denied the permission before, so
            // the explanation dialog appears from the second request onward.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                // This will not get called the very first time around only after the user has been denied permission once
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.user_permission_write_calendar_title))
                    .setMessage(getResources().getString(R.string.user_permission_write_calendar_message))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asks for write then read under request code 2;
                            // onRequestPermissionsResult checks results 0 and 1 in that order.
                            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 2);
                        }
                    })
                    .create();

                alert.show();
            } else {
                // Request the permissions directly
                requestPermissions(new String [] {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 2);
            }
        } else {
            addToCalendar();
        }
    }
    /**
     * Accept RSVP for logged in member
     * @param request A complete event rsvp
     */
    private void acceptRsvp(final EventRSVP request) {

        // Sets the shared flag again and disables navigation while the request runs.
        beginLoadingNow();

        rsvpSubscription = eventService.acceptRsvp(event.getId(), request, institutionStore.getInstitution())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AcceptRSVPResponse>() {

                    @Override
                    public void onNext(AcceptRSVPResponse response) {

                        // Only the first server error is shown, and the settings are not
                        // refreshed. As in onError, Yes/No come back and the saved answer is
                        // redrawn.
                        if ( response.getErrors() != null ) {
                            // Shows the first server message with no title.
                            DialogHelper.showInfoDialog(getContext(),null, response.getErrors()[0]);
                            hideLoadingNow();
                            updateRsvpButtons();
                            updateRsvpView(true);
                        } else {
                            // Records a first RSVP for analytics.
                            trackRsvp(request, true);
                            // Go fetch the latest rsvp state with validation rules
                            refreshRsvpSettings();

                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                // Tells other screens in this process that the user's RSVP
                                // changed.
                                Intent intent = new Intent("corq-user-changed-event-rsvp");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // Releases the flag and navigation once the request stream ends.
                        hideLoadingNow();
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.d(tag, "API:  event accept rsvp failed: " + error.getLocalizedMessage());
                        DialogHelper.showInfoDialog(getContext(),getResources().getString(R.string.event_detail_rsvp_failed_title), error.getLocalizedMessage());
                        hideLoadingNow();
                        updateRsvpButtons();
                        // Redraws from the saved settings with isShowingError set, so the radio
                        // group returns to the saved answer without the listener submitting again.
                        updateRsvpView(true);
                    }
                });
    }

    /**
     * Fetch the latest rsvp settings, refresh the rsvp view and confirm the rsvp to the user.
     */
    private void refreshRsvpSettings() {

        fetchRsvpSettings(new RsvpCallback() {

            @Override
            public void run() {
                // Runs after the settings, and the memberships when needed, have arrived: redraws
                // the section, then re-enables the buttons from the flag.
                refreshRsvpStatus();
                updateRsvpButtons();

                if ( ! (rsvpSettings == null || rsvpSettings.getRsvp() == null) ) {
                    EventRSVP rsvp = rsvpSettings.getRsvp();

                    String message = getResources().getString(R.string.event_detail_rsvp_update);
                    String level = "success";

                    // A waitlisted rsvp gets the waitlist message and the "waiting" level instead
                    // of the success message.
                    if ( rsvp.getWaitlisted() ) {
                        message = getResources().getString(R.string.event_detail_rsvp_waitlist);
                        level = "waiting";
                    }
                    // Shows the overlay over the host activity with a duration value of 1.5.
                    overlayManager.showOverlay((AppCompatActivity)getActivity(), message, level, 1.5);
                }

                // Re-allows RSVP changes after the redraw above has already used the fetched
                // status.
                rsvpAllowed = true;
            }
        });
    }
    /**
     * Submit a quick RSVP response. Most of the time, the user just toggles between yes/no rsvp.
     *
     * We do a quick check to catch cases like full and change rules. When possible, we defer the
     * some rsvp validation by the server to provide responsive UI.  If the check gets past the
     * client side, we perform the request and update the current user rsvp status. Within this process,
     * it does a final server side check and we report the response back to the user.
     *
     * @param request An rsvp response of yes or no
     */
    private void submitRsvpChange(EventRSVP request) {
        final Institution selectedInstitution = institutionStore.getInstitution();
        // -1 when no institution is selected, which fails the positive-id check below, so nothing
        // is submitted.
        final Integer selectedInstitutionId = selectedInstitution == null ? -1 : selectedInstitution.getId();

        if (event != null && rsvpSettings != null && request != null) {

            // Valid Institution?
            if (selectedInstitutionId > 0) {
                // Extract some rsvp settings
                boolean allowGuests = rsvpSettings.getShouldAllowGuests() != null ? rsvpSettings.getShouldAllowGuests() : false;
                boolean questions = rsvpSettings.getQuestions() != null;
                // Representation counts only when it is enabled and at least one membership has
                // been fetched.
                boolean representOrganization = (rsvpSettings.getOrganizationRepresentationEnabled() != null && rsvpSettings.getOrganizationRepresentationEnabled()) && organizations.size() > 0;


                // Only RSVP-enabled events at the selected institution accept changes; otherwise
                // the details are redrawn, which resets the controls.
                if (rsvpAllowed && event.getCommunity().getInstitutionId().equals(selectedInstitutionId)) {

                    // Before doing the http call  we validate the rsvp request against the rsvp settings

                    RsvpValidationResult validationResult = RsvpValidator.validateResponse(rsvpSettings, request.getResponse());
                    if (validationResult.isValid()) {


                        // New rsvp to replace existing rsvp
                        EventRSVP eventRSVP;

                        // We have an RSVP. Update the response on a copy, so the saved rsvp
                        // stays as the server has it until the change is saved.
                        eventRSVP = rsvpSettings.getRsvp();
                        if (eventRSVP != null) {
                            eventRSVP = new EventRSVP(eventRSVP);
                            // A saved rsvp with no response: a YES that needs questions, guests or
                            // organizations opens the questions screen; any other answer replaces
                            // the copy with the request as it is.
                            if(eventRSVP.getResponse() == null) {
                                // The newly selected response should be the saved or default response
                                if( !(request.getResponse() != null && request.getResponse() == EventRSVPResponse.YES &&
                                        (questions || allowGuests || representOrganization)) ) {
                                    // We have a final answer. Allow the user to update
                                    eventRSVP = request;
                                } else {
                                    // We need a rsvp request with new answers.
                                    startRsvpFlow();
                                    return;
                                }

                            } else {
                                // When the response changes, NO to YES with extras opens the
                                // questions screen and NO to YES without extras falls through to
                                // the copy below. Any other change clears guests, answers and
                                // organizations first. Example: saved YES with 2 guests and a tap
                                // on No gives response NO with no guests.
                                if (eventRSVP.getResponse() != request.getResponse()) {
                                    EventRSVPResponse previousResponse = eventRSVP.getResponse();
                                    if (previousResponse == EventRSVPResponse.NO && request.getResponse() == EventRSVPResponse.YES) {
                                        if (questions || allowGuests || representOrganization) {
                                            // We need a rsvp request with either questions or guest
                                            startRsvpFlow();
                                            return;
                                        }
                                    } else {
                                        // Reset the previous answers
                                        eventRSVP.setResponse(EventRSVPResponse.NO);
                                        eventRSVP.setGuests(null);
                                        eventRSVP.setAnswers(null);
                                        eventRSVP.setOrganizationIds(null);
                                    }
                                } else if (request.getResponse() == EventRSVPResponse.YES && eventRSVP.getResponse() == request.getResponse()) {
                                    refreshRsvpStatus();
                                    updateRsvpButtons();
                                    return;
                                }
                                // Copy the user's new response into the existing rsvp
                                eventRSVP.setResponse(request.getResponse());
                                eventRSVP.setGuests(request.getGuests());
                                eventRSVP.setAnswers(request.getAnswers());
                                eventRSVP.setOrganizationIds(request.getOrganizationIds());
                            }

                        } else {
                            // Create a YES rsvp request and go to questions
                            if (request.getResponse() == null || request.getResponse() != EventRSVPResponse.YES || (!allowGuests && !questions && !representOrganization)) {
                                eventRSVP = request;
                            } else {
                                // Open questions
                                startRsvpFlow();
                                return;
                            }

                        }

                        // The full validation runs before sending; a failure shows its first
                        // message and sends nothing.
                        if (validateRsvp(eventRSVP)) {
                            submitRsvp(eventRSVP);
                        }
                    } else {
                        if(validationResult.getErrors() != null && !validationResult.getErrors().isEmpty()) {
                            ValidationMessage message = validationResult.getErrors().get(0);
                            DialogHelper.showInfoDialog(getContext(), message.getTitle(), message.getMessage());
                        }
                    }
                } else {
                    showEventDetails();
                }
            }
        }
    }

    /**
     * Update Rsvp Request
     * @param request A partially constructed EventRSVP request with user changes
     */
    private void updateRsvp(final EventRSVP request) {

        // Compares against the saved rsvp before sending, since a successful update leads to
        // refreshRsvpSettings, which replaces the settings holding it.
        detectRsvpChanges(rsvpSettings, request);

        beginLoadingNow();
        rsvpSubscription = eventService.updateRsvp(event.getId(), request, institutionStore.getInstitution())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AcceptRSVPResponse>() {

                    @Override
                    public void onNext(AcceptRSVPResponse response) {
                        if ( response.getErrors() != null ) {
                            DialogHelper.showInfoDialog(getContext(),null, response.getErrors()[0]);
                            hideLoadingNow();
                            updateRsvpButtons();
                            updateRsvpView(true);
                        } else {
                            // Records the update; trackRsvp reads and then clears the change flags
                            // set above.
                            trackRsvp(request, false);
                            // Fetch latest response and rsvp settings
                            refreshRsvpSettings();
                            // Send out notification
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                Intent intent = new Intent("corq-user-changed-event-rsvp");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {
                        hideLoadingNow();
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.d(tag, "API: Update event rsvp failed: " + error.getLocalizedMessage());
                        DialogHelper.showInfoDialog(getContext(),getResources().getString(R.string.event_detail_rsvp_failed_title), error.getLocalizedMessage());
                        hideLoadingNow();
                        updateRsvpButtons();
                        updateRsvpView(true);
                    }
                });
    }

    /**
     * Post an accessibility notification
     * @param message message to announce
     */
    private void announceForAccessibility(String message)
    {
        // Needs an attached activity; showEventDetails calls this only when isAdded is true.
        AccessibilityManager accessibilityManager  = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Posts the message only when an accessibility service is on; TYPE_ANNOUNCEMENT makes
        // screen readers speak the text.
        if (accessibilityManager.isEnabled())
        {
            AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain();
            accessibilityEvent.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            accessibilityEvent.setClassName(getClass().getName());
            accessibilityEvent.setPackageName(getActivity().getPackageName());
            accessibilityEvent.getText().add(message);
            accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
        }
    }
    /**
     * Record analytics event
     * @param request Event RSVP
     * @param firstRsvp bool
     */
    private void trackRsvp(EventRSVP request, boolean firstRsvp) {
        HashMap<String, String> attributes = new HashMap<>();
        if (request != null) {

            // Attributes mark guests when the count is above zero and answers when any are
            // present, and add the institution and region when the event's community has an
            // institution id.
            if (request.getGuests() != null && request.getGuests() > 0) {
                attributes.put("withGuests","1");
            }

            if (request.getAnswers() != null) {
                attributes.put("withQuestionAnswers", "1");
            }

            if ( event != null && event.getCommunity() != null && event.getCommunity().getInstitutionId() != null) {
                attributes.put(AnalyticsProperty.InstitutionId.toString(), event.getCommunity().getInstitutionId().toString());
                attributes.put(AnalyticsProperty.RegionName.toString(), event.getRegion().toString());
            }

            boolean attending = false;
            if ( request.getResponse() != null ) {
                // A missing response counts as not attending.
                attending = request.getResponse() == EventRSVPResponse.YES;
            }

            // A first RSVP is tracked as one event; an update is tracked as a change, plus
            // separate guest and answer events when the user is attending and detectRsvpChanges
            // flagged a difference.
            if ( firstRsvp ) {
                // Send analytics
                AnalyticsService.getInstance().trackEventWithProperties(AnalyticsEvent.RsvpedToEvent, attributes);
            } else {
                // This rsvp represents an update with guest or answers
                AnalyticsService.getInstance().trackEventWithProperties(AnalyticsEvent.ChangedEventRsvp, attributes);

                if (attending && guestCountChanged) {
                    AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ChangedRsvpGuestCount);
                }

                // creating a universal event for rsvpQuestionAnswers updates
                if (attending && answersChanged) {
                    AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ChangedRsvpQuestionAnswers);
                }
            }
        }

        // Both flags are reset even when no request was given, so the next update starts clean.
        answersChanged = false;
        guestCountChanged = false;
    }

    /**
     * Supplies the best available rsvp feedback to the user. Note: the feedback order will change based
     * on how the user interacts with the rsvp options. For example, we need to take action based
     * on spot full and questions required.
     */
    private void refreshRsvpStatus() {
        // Redraws without the error state, so the radio listener handles the programmatic checks
        // as usual.
        updateRsvpView(false);
    }

    /**
     * Update the rsvp UI elements. Note: gets called from mulitple locations
     *
     * @param isShowingError indicates that we are already showing an error and should not display it
     */
    private void updateRsvpView(boolean isShowingError) {
        // Stays set for the whole redraw and is cleared at the end, so only check changes made
        // during this call see it.
        showingError = isShowingError;

        rsvpTitleView.setVisibility(View.VISIBLE);
        String rsvpStatusText = "";

        Institution selectedInstitution = institutionStore.getInstitution();
        Integer selectedInstitutionId = selectedInstitution == null ? -1 : selectedInstitution.getId();
        // The questions layout starts hidden and the branches below show it where answers can be
        // edited.
        questionsLayout.setVisibility(View.GONE);

        // Start with control visibility for all states
        if (!isLoggedIn) {

            rsvpTitleView.setVisibility(View.VISIBLE);
            spotsAvailableView.setVisibility(View.GONE);
            responseLayout.setVisibility(View.GONE);

            if(event != null && event.getCommunity() != null) {
                // If a user is signed into a different institution than where the event is
                // suggest they log in
                if(selectedInstitutionId.equals(event.getCommunity().getInstitutionId())) {
                    rsvpStatusView.setVisibility(View.GONE);
                } else {
                    signInLayout.setVisibility(View.GONE);
                    rsvpStatusView.setVisibility(View.VISIBLE);

                    String message = getResources().getString(R.string.event_detail_rsvp_log_in_other_message);
                    rsvpStatusView.setText(String.format(message, event.getCommunity().getName()));
                }
            }
        } else if (!selectedInstitutionId.equals(event.getCommunity().getInstitutionId())) {
            // If a user is logged in but their institution does not match the institution where the event is
            // suggest they log in
            signInLayout.setVisibility(View.GONE);
            spotsAvailableView.setVisibility(View.GONE);
            responseLayout.setVisibility(View.GONE);
            rsvpStatusView.setVisibility(View.VISIBLE);

            String message = getResources().getString(R.string.event_detail_rsvp_log_in_other_message);
            rsvpStatusView.setText(String.format(message, event.getCommunity().getName()));
        } else {

            // User is logged in and at the same institution as the event
            signInLayout.setVisibility(View.GONE);
            rsvpStatusView.setVisibility(View.GONE);
            responseLayout.setVisibility(View.VISIBLE);

            if (rsvpSettings != null ) {
                boolean allowsGuests = rsvpSettings.getShouldAllowGuests() != null ? rsvpSettings.getShouldAllowGuests() : false;
                boolean includeGuestsTowardsRsvpCap = rsvpSettings.getIncludeGuestsTowardsRsvpCap() != null ? rsvpSettings.getIncludeGuestsTowardsRsvpCap() : false;
                boolean organizationRepresentationEnabled = rsvpSettings.getOrganizationRepresentationEnabled() != null ? rsvpSettings.getOrganizationRepresentationEnabled() : false;
                boolean organizationRepresentationRequired = rsvpSettings.getOrganizationRepresentationRequired() != null ? rsvpSettings.getOrganizationRepresentationRequired() : false;
                // Unlike startRsvpFlow, whitespace-only questions do not count here.
                boolean hasQuestions = rsvpSettings.getQuestions() != null && !rsvpSettings.getQuestions().trim().isEmpty();

                // Any of guests, representation or questions means the rsvp has more than Yes/No,
                // so the update-answers layout replaces the radio group.
                boolean canOpenRsvpRequest = allowsGuests || organizationRepresentationEnabled || hasQuestions;

                // -1 marks an unknown count when the server sends none.
                int spotsAvailable = -1;
                if(rsvpSettings.getSpotsAvailable() != null){
                    spotsAvailable = rsvpSettings.getSpotsAvailable();
                }

                // Priority order: RSVP not allowed, then a required membership that is missing,
                // then the capacity and saved-rsvp rules.
                if (!rsvpAllowed) {

                    // show not required message
                    rsvpStatusText = getResources().getString(R.string.event_detail_rsvp_not_required);
                    spotsAvailableView.setVisibility(View.GONE);
                    responseLayout.setVisibility(View.GONE);

                } else if( organizationRepresentationEnabled && organizationRepresentationRequired && organizations.isEmpty()) {

                    // show must be a member message
                    rsvpStatusText = getResources().getString(R.string.rsvp_represented_org_must_be_member);
                    spotsAvailableView.setVisibility(View.GONE);
                    responseLayout.setVisibility(View.GONE);

                } else {

                    // Full message precedes space available
                    if (rsvpSettings.getShouldShowRemainingRsvpCount()) {

                        // With a waitlist or exactly zero spots, the count is not shown here;
                        // waitlist text is shown in the rsvp options section instead.
                        if (this.rsvpSettings.getWaitlistCount() > 0 || spotsAvailable == 0) {
                            // Some of the spot available messaging is shown in the user rsvp option sections for waitlist policies
                            spotsAvailableView.setVisibility(View.GONE);
                        } else if(spotsAvailable > 0) {
                            // The suffix "s" is passed for any count other than one. Example: 1
                            // gives "" and 3 gives "s".
                            String spots = "s";
                            if (spotsAvailable == 1) {
                                spots = "";
                            }
                            String spotsAvailableText = String.format(getResources().getString(R.string.rsvp_spots_available), spotsAvailable, spots );
                            String includeGuestsText = " ";
                            if (allowsGuests) {
                                // When guests are allowed, a note says whether they count toward
                                // the cap.
                                includeGuestsText = includeGuestsTowardsRsvpCap ? getResources().getString(R.string.event_detail_rsvp_dialog_including_guests) : getResources().getString(R.string.event_detail_rsvp_dialog_not_including_guests);
                                spotsAvailableText = spotsAvailableText + " " + includeGuestsText ;
                            }

                            spotsAvailableView.setText(spotsAvailableText);
                            spotsAvailableView.setVisibility(View.VISIBLE);

                        } else {
                            String spotsAvailableText = getResources().getString(R.string.no_rsvp_spots_available);
                            String includeGuestsText = " ";
                            if (allowsGuests) {
                                includeGuestsText = includeGuestsTowardsRsvpCap ? getResources().getString(R.string.event_detail_rsvp_dialog_including_guests) : getResources().getString(R.string.event_detail_rsvp_dialog_not_including_guests);
                                spotsAvailableText = spotsAvailableText + " " + includeGuestsText ;
                            }

                            spotsAvailableView.setText(spotsAvailableText);
                            spotsAvailableView.setVisibility(View.VISIBLE);

                            responseLayout.setVisibility(View.GONE);
                        }
                    } else {
                        spotsAvailableView.setVisibility(View.GONE);
                    }

                    // Check if the user has previously rsvped
                    EventRSVP eventRSVP = rsvpSettings.getRsvp();
                    if (eventRSVP != null) {
                        // A waitlisted rsvp relabels the button for updating the rsvp, and the
                        // waitlist check in the else branch below hides the response label.
                        boolean waitlisted = eventRSVP.getWaitlisted();
                        if(waitlisted) {


                            updateAnswersButton.setText(getResources().getString(R.string.event_detail_options_update_rsvp));
                        }
                        if (eventRSVP.getResponse() != null) {
                            EventRSVPResponse rsvpResponse = eventRSVP.getResponse();

                            // Indicate that the rsvp is finalized
                            rsvpResponseLabel.setText(getResources().getString(R.string.event_detail_rsvp_attending));

                            // Event is full: rsvped, no response, check rsvp api call
                            if ((rsvpResponse == EventRSVPResponse.NO) && RsvpMessages.isFull(rsvpSettings)) {
                                rsvpStatusText = getResources().getString(R.string.rsvp_event_full_new);

                                responseLayout.setVisibility(View.VISIBLE);
                                rsvpResponseGroup.setVisibility(View.VISIBLE);
                                rsvpResponseLabel.setVisibility(View.VISIBLE);
                                questionsLayout.setVisibility(View.GONE);
                                noButton.toggle();

                                // accessibility
                                yesButton.setContentDescription(getResources().getString(R.string.rsvp_yes_button));
                                noButton.setContentDescription(getResources().getString(R.string.rsvp_no_selected));
                            } else {
                                rsvpStatusView.setVisibility(View.GONE);
                                responseLayout.setVisibility(View.VISIBLE);
                                // Keeps a copy of the saved rsvp in the field, which the waitlist
                                // text builders below read.
                                rsvp = new EventRSVP(eventRSVP);

                                // Waitlisted rsvps show the waitlist status instead of the response label
                                if (waitlisted) {
                                    rsvpResponseLabel.setVisibility(View.GONE);
                                    rsvpStatusView.setVisibility(View.VISIBLE);
                                    rsvpStatusText = RsvpMessages.buildWaitlistStatusText(rsvpSettings, rsvp);
                                }

                                // Rsvps with extras show the update-answers layout instead of the
                                // radios.
                                if (canOpenRsvpRequest) {
                                    questionsLayout.setVisibility(View.VISIBLE);
                                    rsvpResponseGroup.setVisibility(View.GONE);

                                } else {
                                    rsvpResponseLabel.setText(getResources().getString(R.string.event_detail_rsvp_attending));
                                    rsvpResponseLabel.setVisibility(View.VISIBLE);
                                    questionsLayout.setVisibility(View.GONE);
                                    rsvpResponseGroup.setVisibility(View.VISIBLE);
                                }

                                // A YES without extras checks Yes; with extras the label shows the
                                // waitlist text from RsvpMessages instead.
                                if (eventRSVP.getResponse() == EventRSVPResponse.YES) {
                                    if (!canOpenRsvpRequest) {
                                        yesButton.toggle();

                                        // accessibility
                                        yesButton.setContentDescription(getResources().getString(R.string.rsvp_yes_selected));
                                        noButton.setContentDescription(getResources().getString(R.string.rsvp_no_button));
                                    } else {
                                        rsvpResponseLabel.setText(RsvpMessages.buildWaitlistStatusText(rsvpSettings, rsvp));
                                    }
                                } else if (eventRSVP.getResponse() == EventRSVPResponse.NO) {
                                    questionsLayout.setVisibility(View.GONE);
                                    rsvpResponseLabel.setText(getResources().getString(R.string.event_detail_rsvp_attending));
                                    rsvpResponseLabel.setVisibility(View.VISIBLE);
                                    rsvpResponseGroup.setVisibility(View.VISIBLE);
                                    // Checks No; the listener sees the saved NO and sends nothing.
                                    noButton.toggle();

                                    // accessibility
                                    yesButton.setContentDescription(getResources().getString(R.string.rsvp_yes_button));
                                    noButton.setContentDescription(getResources().getString(R.string.rsvp_no_selected));
                                } else {
                                    rsvpResponseGroup.setVisibility(View.VISIBLE);

                                    // accessibility
                                    yesButton.setContentDescription(getResources().getString(R.string.rsvp_yes_button));
                                    noButton.setContentDescription(getResources().getString(R.string.rsvp_no_button));
                                }
                            }
                        } else {
                            // A saved rsvp with no response gets the invited status, filled with
                            // the no-response text.
                            String rsvpInviteRequest = getResources().getString(R.string.event_detail_rsvp_no_response);
                            rsvpStatusText = String.format(getResources().getString(R.string.event_detail_rsvp_invited), rsvpInviteRequest);
                        }
                    } else {
                        // Organization communities must represent an organization
                        if (organizationRepresentationEnabled && organizationRepresentationRequired && organizations.isEmpty() ) {
                            rsvpStatusText = getResources().getString(R.string.rsvp_represented_org_must_be_member);
                            responseLayout.setVisibility(View.GONE);
                        } else if (RsvpMessages.isFull(rsvpSettings)) {
                            rsvpStatusText = getResources().getString(R.string.rsvp_event_full_new);
                            responseLayout.setVisibility(View.VISIBLE);
                            questionsLayout.setVisibility(View.GONE);
                        } else {
                            rsvpStatusText = "";
                        }
                        // Clears any check; the listener receives -1 and ignores it.
                        rsvpResponseGroup.clearCheck();
                    }
                }

                // An empty text leaves the status view as the branch above set it.
                if(!rsvpStatusText.isEmpty()) {
                    rsvpStatusView.setVisibility(View.VISIBLE);
                    rsvpStatusView.setText(rsvpStatusText);
                }
            }

        }

        // this is used to allow determine the state of the the display. Needs to be cleaned up later
        showingError = false;

    }
    private void announceAccessibilityDelayed() {
        Handler handler = new Handler(Looper.getMainLooper());

        // After 800 ms on the main thread, focus is reported on the title so a screen reader
        // starts reading there; the title view may not be bound when the delay ends, hence the
        // null check.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if(titleView != null) {
                    titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        }, 800);
    }

    private void shareEvent() {
        // Shares plain text: the name as subject, and a body with the name, the dates, the
        // description and the share URL separated by blank lines.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        StringBuilder stringBuilder = new StringBuilder(event.getName()).append("\n\n");
        intent.putExtra(Intent.EXTRA_SUBJECT, event.getName());

        // Two date strings mean the first is the whole date text; otherwise start and end are
        // joined with a space.
        String dateText = dateStrings.length == 2 ? dateStrings[0] : dateStrings[0] +" " + dateStrings[1];
        intent.putExtra(Intent.EXTRA_TEXT, stringBuilder.append(dateText).append("\n\n").append(eventFormatter.formatDescription(event)).append("\n\n").append(event.getShareUrl()).toString());

        AnalyticsService.getInstance().trackEvent(AnalyticsEvent.SharedEvent);
        // The chooser lets the user pick the app to share with.
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.event_detail_action_share_event)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the questions screen's request code 3000 is handled here.
        switch (requestCode) {

            case 3000:
                // Clears the open flag so the next tap can launch the questions screen again.
                questionsOpened = false;
                loginPending = false;
                if (resultCode == Activity.RESULT_OK) {
                    // Submit the rsvp returned by the questions screen
                    EventRSVP rsvpRequest = data.getParcelableExtra("EventRSVPRequest");
                    if (rsvpRequest != null && rsvpSettings != null) {
                        submitRsvp(rsvpRequest);
                    }
                }
                else {
                    // On cancel the section is redrawn in error mode, so the radios go back to the
                    // saved answer without submitting.
                    updateRsvpView(true);
                }

                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // navigation interaction listener - handles navigation
        if (context instanceof NavigationListener) {
            navigationListener = (NavigationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement NavigationListener");
        }

        // Registered on each attach and unregistered in onDetach, so the pair stays balanced.
        registerLoginReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            // The event identifiers come from the bundle built by newInstance.
            eventArgs = getArguments().getParcelable("corq-event-args");
        }

        setHasOptionsMenu(true);

        // Login state is read before onCreateView starts the fetch, which uses it to decide
        // whether settings are needed.
        isLoggedIn = userStore.isAuthenticated();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the items already in the menu before inflating this screen's share menu.
        menu.clear();
        inflater.inflate(R.menu.fragment_event_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state replaces the arguments and brings back the flyer path for onResume to
        // reload.
        if(savedInstanceState != null) {
            eventArgs = savedInstanceState.getParcelable("corq-event-args");
            flyerImagePath = savedInstanceState.getString("eventImagePath");
        }
        View view = inflater.inflate(R.layout.fragment_event_detail, container, false);

        eventImage = view.findViewById(R.id.event_detail_image);

        // Capture all of the views
        themeIcon = view.findViewById(R.id.event_detail_theme_icon);
        institutionNameView = view.findViewById(R.id.event_detail_institution_name);
        titleView = view.findViewById(R.id.event_detail_title);
        startDateView = view.findViewById(R.id.event_detail_start_date);
        endDateView = view.findViewById(R.id.event_detail_end_date);
        locationTitleView = view.findViewById(R.id.event_detail_location_title);
        // Section titles start INVISIBLE, keeping their space, until showEventDetails makes them
        // visible.
        locationTitleView.setVisibility(View.INVISIBLE);
        locationView = view.findViewById(R.id.event_detail_location);

        hostTitleView = view.findViewById(R.id.event_detail_host_title);
        hostTitleView.setVisibility(View.INVISIBLE);
        hostNameView = view.findViewById(R.id.event_detail_org_name);
        perksTitleView = view.findViewById(R.id.event_detail_perks_title);

        detailsLayout = view.findViewById(R.id.event_details);
        locationLayout = view.findViewById(R.id.event_detail_location_layout);
        benefitsLayout = view.findViewById(R.id.event_detail_benefits_layout);
        categoriesLayout = view.findViewById(R.id.event_detail_categories_layout);

        signInButton = view.findViewById(R.id.rsvp_sign_in_button);
        rsvpResponseLabel = view.findViewById(R.id.event_detail_rsvp_response_label);
        rsvpResponseGroup = view.findViewById(R.id.radio_group_rsvp_response);

        yesButton = view.findViewById(R.id.radio_rsvp_response_yes);
        // A transparent button drawable removes the radio circle so only the button's own
        // background shows.
        yesButton.setButtonDrawable(android.R.color.transparent);

        noButton = view.findViewById(R.id.radio_rsvp_response_no);
        noButton.setButtonDrawable(android.R.color.transparent);

        updateAnswersButton = view.findViewById(R.id.button_rsvp_update_answers);
        signInLayout = view.findViewById(R.id.event_detail_rsvp_sign_in_layout);
        responseLayout = view.findViewById(R.id.event_detail_rsvp_response_layout);
        questionsLayout = view.findViewById(R.id.event_detail_rsvp_questions_layout);

        spotsAvailableView = view.findViewById(R.id.event_detail_rsvp_spots_available);


        addToCalendarButton = view.findViewById(R.id.add_to_calendar_button);
        Typeface typeface = FontService.getInstance().getTypeface(FontService.AppFont.FONT_AWESOME);
        addToCalendarButton.setTypeface(typeface);
        // An icon-font glyph is shown in place of text.
        addToCalendarButton.setText("\uF271");
        addToCalendarButton.setTextColor(ContextCompat.getColor(getContext(), R.color.corq_blue));
        addToCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar button goes through the permission request first; the grant leads
                // to addToCalendar.
                requestCalendarPermission();
            }
        });

        showMapButton = view.findViewById(R.id.show_map_button);

        Typeface solidTypeface = FontService.getInstance().getTypeface(FontService.AppFont.FONT_AWESOME_SOLID);
        showMapButton.setTypeface(solidTypeface);
        showMapButton.setText("\uf3c5");
        showMapButton.setTextColor(ContextCompat.getColor(getContext(), R.color.corq_blue));
        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(event != null && navigationListener != null) {
                    navigationListener.navigateTo("ShowEventDetailMap", event);
                }
            }
        });

        perksView = view.findViewById(R.id.event_detail_perks);
        perksTitleView = view.findViewById(R.id.event_detail_perks_title);
        descriptionTitleView = view.findViewById(R.id.event_detail_description_title);
        descriptionTitleView.setVisibility(View.INVISIBLE);
        descriptionView = view.findViewById(R.id.event_detail_description);
        categoriesTitleView = view.findViewById(R.id.event_detail_categories_title);
        categoriesTitleView.setVisibility(View.INVISIBLE);
        categoriesView = view.findViewById(R.id.event_detail_categories);
        rsvpTitleView = view.findViewById(R.id.event_detail_rsvp_title);
        rsvpTitleView.setVisibility(View.INVISIBLE);

        rsvpStatusView = view.findViewById(R.id.event_detail_rsvp_status);

        onlineLocationLayout = view.findViewById(R.id.event_detail_online_location_layout);

        onlineLocationTitleView = view.findViewById(R.id.event_detail_online_location_title);
        onlineLocationTitleView.setVisibility(View.INVISIBLE);

        onlineInstructionsView = view.findViewById(R.id.event_detail_online_instructions);
        onlineInstitutionNameView = view.findViewById(R.id.event_detail_online_loc_institution_name);

        joinOnlineButton = view.findViewById(R.id.event_join_online_location_button);
        joinOnlineButton.setTypeface(solidTypeface);
        joinOnlineButton.setText("\uf0c1");
        joinOnlineButton.setTextColor(ContextCompat.getColor(getContext(), R.color.corq_blue));
        joinOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(event != null) {
                    // Passing null makes openOnlineLocation use the event's own URL.
                    openOnlineLocation(null);
                }
            }
        });

        // The whole details section stays invisible until showEventDetails shows it; onResume uses
        // that visibility to decide whether to fetch again.
        detailsLayout.setVisibility(View.INVISIBLE);

        // Start fetching event details
        if (eventArgs != null) {
            fetchEvent();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Re-enables navigation so the host is not left disabled by a call still in flight, then
        // drops the reference.
        if (navigationListener != null) {
            navigationListener.enableNavigation();
            navigationListener = null;
        }

        unregisterLoginReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is handled when the base class's canHandleOptions check fails or before the
        // event has loaded.
        if (!canHandleOptions()) {
            return false;
        }

        if(event == null) {
            return false;
        }

        if(item.getItemId() == R.id.menu_item_share) {
            shareEvent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode) {
            case 2: {

                // Both permissions must be granted, in request order write then read, before the
                // calendar flow starts.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    addToCalendar();
                } else {
                    // On denial the dialog offers a button that opens this app's settings page,
                    // where the user can grant the permissions.
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.user_permission_calendar_denied_title))
                            .setMessage(getResources().getString(R.string.user_permission_calendar_denied_message))
                            .setNegativeButton(android.R.string.ok, null)
                            .setPositiveButton(getString(R.string.action_settings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // Builds a package URI for this app, which the app-details
                                    // settings screen needs.
                                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .create();

                    alert.show();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the flyer that onSaveInstanceState or onStop cleared from the image view.
        if (event != null && flyerImagePath != null) {
            loadFlyer(flyerImagePath);
        }

        // Fetches again when onStop cancelled the load before the details showed. On the first
        // resume the fetch from onCreateView is still running, so fetchEvent skips this one.
        if (eventArgs != null && detailsLayout.getVisibility() != View.VISIBLE) {
            fetchEvent();
        }

        // Moves screen reader focus to the title after each resume.
        announceAccessibilityDelayed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The arguments are always saved, since onCreateView reads them back; the flyer path only
        // when one is set. The drawable is dropped here and loaded again in onResume.
        outState.putParcelable("corq-event-args", eventArgs);
        if (flyerImagePath != null) {
            outState.putString("eventImagePath", flyerImagePath);
            // Clears the image from the view; onResume loads it again from the saved path.
            eventImage.setImageDrawable(null);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancel any http calls that are inflight
        if (eventSubscription != null) {
            eventSubscription.unsubscribe();
        }

        if (settingsSubscription != null) {
            settingsSubscription.unsubscribe();
        }

        if (rsvpSubscription != null) {
            rsvpSubscription.unsubscribe();
        }

        if ( organizationSubscription != null ) {
            organizationSubscription.unsubscribe();
        }

        // reset the rsvp progress flag, and free the navigation and rsvp buttons that the
        // cancelled calls held
        hideLoading();
        // Re-enables Yes, No and the update button, since the cancelled calls will not release
        // them.
        updateRsvpButtons();

        // Cancels any pending flyer load and frees the image; onResume loads it again.
        Glide.with(this).clear(eventImage);
    }

    /**
     * A callback to respond to the completion of an async method.
     */
    public interface RsvpCallback {
        /**
         * Run on the main thread once the settings, and the memberships when needed, have arrived;
         * fetchRsvpSettings does not run it when the settings request fails.
         */
        public void run();
    }
}
