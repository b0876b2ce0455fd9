/*
 * Drives the event detail, flyer and RSVP screens of MainNavigationActivity under Robolectric
 * against TestBackend. Each test first calls start to boot the backend, pick a campus and set or
 * clear the session, then calls open to navigate to an event and wait for its detail view. RSVP
 * tests tap Yes, build the questions activity from the intent the host started, fill rows found by
 * id or title, submit, and hand the result back through returnToDetail. They then read what the
 * server stored through serverSettings. The instance helpers use the controller, host and
 * institution fields that start sets, and closeHost tears the controller down after every test.
 */
package app.events.ui;

import static app.TestBackend.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventRSVPResponse;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.mobile.event.EventRsvpOrgPickerActivity;
import com.telbelio.corq.mobile.event.EventRsvpQuestionsActivity;
import com.telbelio.corq.mobile.navigation.LoginActivity;
import com.telbelio.corq.mobile.navigation.MainNavigationActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.TestBackend;
import app.service.EventService;
import app.service.InstitutionService;
import app.service.UserSession;
import app.ui.SessionManager;

/** The event detail, flyer and RSVP jobs, each from the app's main screen against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EventDetailJobsTest {

    /**
     * Firebase Sessions cannot bind its service under Robolectric and fails on a background thread;
     * with no default handler, Crashlytics' handler then ends the JVM. Set before the app starts.
     */
    @BeforeClass
    public static void logBackgroundErrors() {
        // The handler only prints the thread name and error, so a background failure no longer
        // ends the run. It is static and set before any test, so it covers the whole class.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> System.err.println(thread.getName() + ": " + error));
    }

    /**
     * Set by start and kept across controller.recreate; closeHost winds down whatever activity it
     * last built.
     */
    private org.robolectric.android.controller.ActivityController<MainNavigationActivity> controller;
    /**
     * Tests set this again after controller.recreate, because the earlier instance is destroyed.
     */
    private MainNavigationActivity host;
    /**
     * The campus fetched in start; open and serverSettings pass its id and region, or the
     * institution itself, to the service calls.
     */
    private Institution institution;

    /** Campus picked, signed in with the token (or signed out), main screen up. */
    private void start(int locationId, int institutionId, ApiRegion region, String token) {
        // The backend must be up before the institution lookup and sign-in below reach it.
        TestBackend.start();
        // Blocks on the first emission, so the campus is known before the session and the activity
        // are set up.
        institution = new InstitutionService().getInstitution(locationId, institutionId, region).toBlocking().first();
        SessionManager.getInstance().setInstitution(institution);
        // Logout always runs, so no session from an earlier test carries over; a null token leaves
        // the user signed out.
        UserSession.getInstance().logout();
        if (token != null) {
            UserSession.getInstance().authenticate(institution, token).toBlocking().first();
        }
        // Robolectric's setup runs create, start, resume and visible, so the main screen is fully
        // up when start returns.
        controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        host = controller.get();
    }

    /** Opens an event by the "EventDetails" route, as the lists and map do, and waits for it. */
    private void open(int eventId) {
        // The event is fetched by id and handed to the route as its argument, so the detail screen
        // starts from a loaded event model.
        host.navigateTo("EventDetails", new EventService().getEvent(institution.getId(), eventId, institution.getRegion()).toBlocking().first());
        awaitDetails();
    }

    private void awaitDetails() {
        // The null check comes first because the detail view does not exist until its fragment is
        // inflated; await retries until both conditions hold.
        await(() -> host.findViewById(R.id.event_details) != null
                && host.findViewById(R.id.event_details).getVisibility() == View.VISIBLE);
    }

    /** Hosts left alive would still answer the app's broadcasts in later tests. */
    @After
    public void closeHost() {
        // Null when a test failed before start built the host.
        if (controller != null) {
            // Pause, stop, destroy is the order Android's lifecycle requires from a resumed
            // activity.
            controller.pause().stop().destroy();
        }
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // An id missing from the current layout throws a NullPointerException here, failing the
        // test rather than reading as hidden.
        View view = host.findViewById(id);
        return view.isShown();
    }

    private RSVPSettings serverSettings(int eventId) {
        // Reads back what the server stored, so assertions check the saved RSVP rather than only
        // the screen.
        return new EventService().getRsvpSettings(eventId, institution).toBlocking().first();
    }

    private String overlayMessage() {
        // Found by its tag; null when the overlay is not added or its dialog is not built yet,
        // which lets await poll until the message appears.
        androidx.fragment.app.DialogFragment overlay = (androidx.fragment.app.DialogFragment)
                host.getSupportFragmentManager().findFragmentByTag("OVERLAY_DIALOG");
        return overlay == null || overlay.getDialog() == null ? null
                : ((TextView) overlay.getDialog().findViewById(R.id.overlay_message)).getText().toString();
    }

    /** Taps Yes, expects the questions screen and opens it. */
    private EventRsvpQuestionsActivity yesToQuestions() {
        host.findViewById(R.id.radio_rsvp_response_yes).performClick();
        // Runs the work the click posted before the started activity is read.
        ShadowLooper.idleMainLooper();
        // This call consumes the recorded intent; if Yes saved directly instead of opening the
        // form, the value is null and the next line fails.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(EventRsvpQuestionsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The form is built from the very intent the host sent, so it sees the same event data the
        // host passed.
        return Robolectric.buildActivity(EventRsvpQuestionsActivity.class, started.intent).setup().get();
    }

    /** The first row of the questions screen holding the id. */
    private static View rowWith(EventRsvpQuestionsActivity form, int id) {
        // Lets pending layout finish, so the RecyclerView's children match the current data.
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView list = form.findViewById(R.id.event_rsvp_form_recycler_view);
        // Only attached children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                return list.getChildAt(i);
            }
        }
        // The resource entry name makes the failure say which id was missing.
        throw new AssertionError("no row with " + form.getResources().getResourceEntryName(id));
    }

    private static View row(EventRsvpQuestionsActivity form, int id) {
        // Returns the view with the id inside its row, not the row itself.
        return rowWith(form, id).findViewById(id);
    }

    /** The row of the question with the title, scrolling the form down until it shows. */
    private static View question(EventRsvpQuestionsActivity form, String title) {
        androidx.recyclerview.widget.RecyclerView list = form.findViewById(R.id.event_rsvp_form_recycler_view);
        // At most 60 steps of 50 pixels, about 3000 pixels of scrolling, before it gives up.
        for (int step = 0; step < 60; step++) {
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.title_label);
                // contentEquals compares against the label's CharSequence, which need not be a
                // String.
                if (label != null && title.contentEquals(label.getText())) {
                    return list.getChildAt(i);
                }
            }
            // Scrolling recycles rows, so a row returned earlier may later be bound to another
            // question; callers look a row up again each time they use it.
            list.scrollBy(0, 50);
        }
        throw new AssertionError("no question " + title);
    }

    private static void pick(int position) {
        // Uses the latest dialog shown, so it must follow the click that opened a list dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No row view is passed; the position also serves as the item id.
        dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Submits the form; returns the RSVP it hands back, or null when it stays open. */
    private static EventRSVP submit(EventRsvpQuestionsActivity form) {
        // Goes through the options menu, as the toolbar's Submit item would.
        shadowOf(form).clickMenuItem(R.id.menu_rsvp_form_submit);
        ShadowLooper.idleMainLooper();
        // A form that validation kept open has not called finish, so null signals it stayed.
        if (!form.isFinishing()) {
            return null;
        }
        // A finished form must report RESULT_OK and carry the RSVP as a parcelable under the
        // EventRSVPRequest extra.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        return shadowOf(form).getResultIntent().getParcelableExtra("EventRSVPRequest");
    }

    private void returnToDetail(EventRsvpQuestionsActivity form) {
        // Delivers the form's result to the host as if returning from startActivityForResult,
        // matched by the intent that started the form; the host then sends the RSVP.
        shadowOf(host).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    @Test
    public void viewsAnEventsDetails() {
        // Signed out, which the sign-in button check below depends on.
        start(1001, 101, ApiRegion.USA, null);
        open(2);
        assertEquals("Culture Night Dinner", text(host, R.id.event_detail_title));
        assertFalse(text(host, R.id.event_detail_start_date).isEmpty());
        assertEquals("Great Hall", text(host, R.id.event_detail_location));
        assertEquals("Chess Club, International Students Association", text(host, R.id.event_detail_org_name));
        // Several categories and perks are joined with newlines, one per line.
        assertEquals("Academic\nSocial", text(host, R.id.event_detail_categories));
        assertEquals("Free food\nFree stuff", text(host, R.id.event_detail_perks));
        assertEquals("Food from twenty countries.", text(host, R.id.event_detail_description));
        assertTrue(shown(R.id.rsvp_sign_in_button));
        assertFalse(shown(R.id.event_detail_online_location_layout));
        // Its flyer shows; a tap opens the flyer screen with the picture.
        ImageView flyer = host.findViewById(R.id.event_detail_image);
        // Waits until the flyer takes clicks, then checks it has a drawable, so the tap below
        // reaches a loaded image.
        await(() -> flyer.hasOnClickListeners());
        assertNotNull(flyer.getDrawable());
        flyer.performClick();
        ShadowLooper.idleMainLooper();
        ImageView full = host.findViewById(R.id.event_flyer_image);
        // Waiting for either outcome ends the wait at once on a failed load; the next line then
        // requires that no error dialog appeared.
        await(() -> full.getDrawable() != null || ShadowDialog.getLatestDialog() != null);
        assertNull(ShadowDialog.getLatestDialog());
        // Still there after a trip to the home screen.
        controller.pause().stop();
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(full.getDrawable());
        // Back leaves the flyer screen before the next event opens.
        host.onBackPressed();

        // Event 5 is online: its physical location is hidden, while its instructions and join
        // button show.
        open(5);
        assertFalse(shown(R.id.event_detail_location_layout));
        assertEquals("Join five minutes early.", text(host, R.id.event_detail_online_instructions));
        assertTrue(shown(R.id.event_join_online_location_button));
    }

    @Test
    public void rsvpsYesThenChangesToNo() {
        // Signed in, so the detail offers the Yes and No buttons.
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        open(4);
        host.findViewById(R.id.radio_rsvp_response_yes).performClick();
        // Event 4 saves Yes straight from the button, with no questions screen, and confirms it in
        // the overlay.
        await(() -> "Your RSVP was saved.".equals(overlayMessage()));
        assertEquals(EventRSVPResponse.YES, serverSettings(4).getRsvp().getResponse());

        host.findViewById(R.id.radio_rsvp_response_no).performClick();
        // No shows nothing to wait on here, so the test polls the server until it reports NO.
        await(() -> serverSettings(4).getRsvp().getResponse() == EventRSVPResponse.NO);
    }

    @Test
    public void signedOutUserLogsInAndComesBackToRsvp() {
        start(1001, 101, ApiRegion.USA, null);
        open(4);
        host.findViewById(R.id.rsvp_sign_in_button).performClick();
        // The sign-in button starts LoginActivity for a result.
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // What LoginActivity does on a sign-in: the session, then the broadcast.
        UserSession.getInstance().authenticate(institution, "tok-lake-sam").toBlocking().first();
        // On this broadcast the host sends the pending Yes, so the RSVP is saved with no second
        // tap and the sign-in button hides.
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("corq-user-logged-in"));
        await(() -> "Your RSVP was saved.".equals(overlayMessage()));
        assertEquals(EventRSVPResponse.YES, serverSettings(4).getRsvp().getResponse());
        assertFalse(shown(R.id.rsvp_sign_in_button));
    }

    @Test
    public void answersTheRsvpQuestions() {
        // A campus in the CAN region, whose event 21 has a questions form with a guest count.
        start(2001, 201, ApiRegion.CAN, "tok-harbour-luc");
        open(21);
        EventRsvpQuestionsActivity form = yesToQuestions();

        // Required meal unanswered: nothing is sent, the errors are summarised.
        assertNull(submit(form));
        // The summary counts errors: one required answer missing gives 1.
        assertEquals("Please fix 1 error below.", text(form, R.id.error_summary_list));
        assertEquals("Meal choice is required", ((TextView) rowWith(form, R.id.selected_value_label)
                .findViewById(R.id.error_label)).getText().toString().trim());

        // Opens the meal list and picks its second item, which the answers check below expects to
        // be Vegan.
        row(form, R.id.selected_value_label).performClick();
        pick(1);
        ((android.view.ViewGroup) row(form, R.id.checkbox_layout)).getChildAt(0).performClick();
        ((TextView) row(form, R.id.textarea_answer)).setText("No nuts");
        ((android.widget.Spinner) row(form, R.id.num_guests_spinner)).setSelection(2);
        // With every required answer filled in, the form finishes and hands back the request.
        EventRSVP request = submit(form);

        assertEquals(EventRSVPResponse.YES, request.getResponse());
        assertEquals(Integer.valueOf(2), request.getGuests());
        // Answers travel as one JSON string; passing it as the message prints it when the check
        // fails.
        assertTrue(request.getAnswers(), request.getAnswers().contains("\"meal\":\"Vegan\""));
        returnToDetail(form);
        await(() -> "Your RSVP was saved.".equals(overlayMessage()));
        EventRSVP saved = serverSettings(21).getRsvp();
        assertEquals(Integer.valueOf(2), saved.getGuests());
        // The first checkbox tapped above is stored as a one-element array under sessions.
        assertTrue(saved.getAnswers().contains("\"sessions\":[\"Talk\"]"));
        // The detail's label reflects the saved guest count of 2.
        assertEquals("You are going with 2 guests.", text(host, R.id.event_detail_rsvp_response_label));
    }

    @Test
    public void picksTheRepresentedOrganization() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        open(2);
        EventRsvpQuestionsActivity form = yesToQuestions();
        // The label is kept in a variable so its text can be read after the pick changes it.
        TextView orgLabel = (TextView) row(form, R.id.selected_org_label);
        orgLabel.performClick();
        // The second organization in the list, whose id 403 the request must then carry.
        pick(1);
        assertEquals("Habitat Volunteers", orgLabel.getText().toString());
        row(form, R.id.selected_value_label).performClick();
        pick(0);
        ((android.view.ViewGroup) row(form, R.id.checkbox_layout)).getChildAt(0).performClick();
        ((TextView) row(form, R.id.textarea_answer)).setText("None");
        // The request carries only the organization that was picked.
        assertEquals(Arrays.asList(403), submit(form).getOrganizationIds());

        // Built with no intent, only to check the picker's title and its Up button.
        EventRsvpOrgPickerActivity picker = Robolectric.buildActivity(EventRsvpOrgPickerActivity.class).setup().get();
        assertEquals("Organization you represent", picker.getTitle().toString());
        // Masks the display options to test the home-as-up bit alone.
        assertTrue((picker.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void reopensItsRsvpWithTheInstructionsAndSubmitAllowed() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        open(3);
        EventRsvpQuestionsActivity form = yesToQuestions();
        row(form, R.id.selected_org_label).performClick();
        pick(0);
        row(form, R.id.selected_value_label).performClick();
        pick(1);
        // An organization and a value are picked, which is enough for this form to submit.
        submit(form);
        returnToDetail(form);
        await(() -> "Your RSVP was saved.".equals(overlayMessage()));

        // Going, with spots left: the form opens with its instructions, and Submit is allowed.
        host.findViewById(R.id.button_rsvp_update_answers).performClick();
        // The update-answers button starts the form again for a result, which the next lines
        // build.
        ShadowLooper.idleMainLooper();
        form = Robolectric.buildActivity(EventRsvpQuestionsActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Volunteer details", text(form, R.id.rsvp_question_instructions));
        // The options menu is read from the shadow, since Submit's enabled state lives on the menu
        // item.
        assertTrue(shadowOf(form).getOptionsMenu().findItem(R.id.menu_rsvp_form_submit).isEnabled());
    }

    @Test
    @Config(qualifiers = "h480dp")
    public void answersALongFormWhoseRowsComeBackForOtherQuestions() {
        // At the h480dp height only a few rows fit, so question must scroll and the RecyclerView
        // rebinds row views to later questions.
        start(3001, 301, ApiRegion.SEA, "tok-marina-wei");
        open(31);
        EventRsvpQuestionsActivity form = yesToQuestions();
        ((TextView) question(form, "Nickname").findViewById(R.id.edit_answer)).setText("Bolt");
        question(form, "Slot 1").findViewById(R.id.selected_value_label).performClick();
        pick(2);
        ((android.view.ViewGroup) question(form, "Kit you bring").findViewById(R.id.checkbox_layout)).getChildAt(0).performClick();
        ((TextView) question(form, "Notes").findViewById(R.id.textarea_answer)).setText("Ramp");

        // Further down, the rows of those four come back for other questions, each shown as its own.
        View team = question(form, "Team name");
        // A recycled row must not keep the Nickname text or its hint, and must show this
        // question's own required and description labels.
        assertEquals("", ((TextView) team.findViewById(R.id.edit_answer)).getText().toString());
        assertNull(((TextView) team.findViewById(R.id.edit_answer)).getHint());
        assertEquals(View.VISIBLE, team.findViewById(R.id.required_label).getVisibility());
        assertEquals(View.VISIBLE, team.findViewById(R.id.description_label).getVisibility());
        ((TextView) team.findViewById(R.id.edit_answer)).setText("Rivets");
        question(form, "Slot 4").findViewById(R.id.selected_value_label).performClick();
        // Slot 4's list checks position 0, not the 2 picked for Slot 1, so the pick did not follow
        // the recycled row.
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        // Dismissed with no pick, so Slot 4 keeps its default.
        ShadowDialog.getLatestDialog().dismiss();
        android.view.ViewGroup parts = question(form, "Parts you need").findViewById(R.id.checkbox_layout);
        // Unchecked even though the Kit box was ticked in a row that may now be reused.
        assertFalse(((android.widget.CheckBox) parts.getChildAt(0)).isChecked());
        parts.getChildAt(0).performClick();
        // The Notes text must not show up in this recycled text area.
        assertEquals("", ((TextView) question(form, "About your robot").findViewById(R.id.textarea_answer)).getText().toString());

        // Each answer must sit under its own key; if recycled rows mixed them up, Bolt or Laptop
        // would land under a later question.
        String answers = submit(form).getAnswers();
        assertTrue(answers, answers.contains("\"parts\":[\"Motors\"]") && answers.contains("\"kit\":[\"Laptop\"]")
                && answers.contains("\"nickname\":\"Bolt\"") && answers.contains("\"team\":\"Rivets\""));
    }

    @Test
    public void answersAFormThatGivesNoQuestionOrder() {
        // This campus's form gives no question order, yet it must still open with its instructions
        // and submit.
        start(1002, 102, ApiRegion.USA, "tok-niagara-jo");
        open(11);
        EventRsvpQuestionsActivity form = yesToQuestions();
        assertEquals("Fair sign-up", text(form, R.id.rsvp_question_instructions));
        assertEquals(EventRSVPResponse.YES, submit(form).getResponse());
    }

    @Test
    public void joinsTheWaitlistWhenTheGuestOverflowsTheCap() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        open(1);
        EventRsvpQuestionsActivity form = yesToQuestions();
        // Event 1 is close to its cap, so the form warns before any guest is added.
        assertTrue(text(form, R.id.rsvp_message_title).startsWith("This event is nearly full."));
        ((android.widget.Spinner) row(form, R.id.num_guests_spinner)).setSelection(1);
        assertEquals(Integer.valueOf(1), submit(form).getGuests());
        returnToDetail(form);

        // One guest over the cap makes the server waitlist the RSVP rather than count it as going.
        await(() -> "You are on the waitlist.".equals(overlayMessage()));
        assertTrue(serverSettings(1).getRsvp().getWaitlisted());
        assertEquals("This event is full. You are on the waitlist with 1 guest. You will be told if a spot opens.",
                text(host, R.id.event_detail_rsvp_status));
    }

    @Test
    public void showsTheDetailsAgainAfterARecreationOrAStopWhileLoading() {
        start(1001, 101, ApiRegion.USA, null);
        open(6);
        // recreate destroys the activity and builds a new one, so host is fetched again and the
        // detail must come back from saved state.
        controller.recreate();
        host = controller.get();
        awaitDetails();
        assertEquals("Downtown Film Screening", text(host, R.id.event_detail_title));

        // Sent to the background while the next event loads, then back: it loads, and Back works.
        host.navigateTo("EventDetails", new EventService().getEvent(institution.getId(), 7, institution.getRegion()).toBlocking().first());
        // Commits the navigation now, so the stop below happens while the new detail is still
        // loading.
        host.getSupportFragmentManager().executePendingTransactions();
        controller.pause().stop();
        controller.restart().resume();
        awaitDetails();
        assertEquals("Intramural Soccer Final", text(host, R.id.event_detail_title));
        host.onBackPressed();
        // Back must return to the earlier event, so the back stack held through the stop.
        await(() -> "Downtown Film Screening".equals(text(host, R.id.event_detail_title)));
    }

    @Test
    public void aRejectedOrFailedRsvpKeepsTheSavedAnswerAndFreesTheButtons() {
        start(1001, 101, ApiRegion.USA, "tok-lake-alex");
        open(2);
        // The server rejects a note shorter than its form allows: Yes and No can be used again.
        EventRsvpQuestionsActivity form = yesToQuestions();
        row(form, R.id.selected_value_label).performClick();
        pick(0);
        ((android.view.ViewGroup) row(form, R.id.checkbox_layout)).getChildAt(0).performClick();
        ((TextView) row(form, R.id.textarea_answer)).setText("ok");
        // The form itself accepts it, so the request still goes out.
        assertNotNull(submit(form));
        returnToDetail(form);
        // An error dialog signals the rejection; the buttons must be enabled again after it.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.findViewById(R.id.radio_rsvp_response_yes).isEnabled());
        assertTrue(host.findViewById(R.id.radio_rsvp_response_no).isEnabled());
        host.onBackPressed();

        // Yes saved, then No fails (the session has ended): Yes still shows as the saved answer.
        open(4);
        host.findViewById(R.id.radio_rsvp_response_yes).performClick();
        // Waits for the server to hold Yes and for No to be enabled again, so the next tap is not
        // ignored.
        await(() -> serverSettings(4).getRsvp() != null && serverSettings(4).getRsvp().getResponse() == EventRSVPResponse.YES
                && host.findViewById(R.id.radio_rsvp_response_no).isEnabled());
        // Clears the recorded dialogs so the wait below sees only the error caused by No.
        ShadowDialog.reset();
        // Ending the session makes the No request fail.
        UserSession.getInstance().logout();
        host.findViewById(R.id.radio_rsvp_response_no).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((android.widget.RadioButton) host.findViewById(R.id.radio_rsvp_response_yes)).isChecked());
    }

    @Test
    public void opensTheFlyerAndHidesTheSpinnerWhenItFails() {
        start(1001, 101, ApiRegion.USA, null);
        // The base URL builds a flyer address the backend has no file for, so the image load
        // fails.
        host.navigateTo("ShowEventFlyerImage", TestBackend.start().baseUrl() + "no-such-flyer.png");
        ShadowLooper.idleMainLooper();
        assertTrue(host.findViewById(R.id.event_flyer_image) != null);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The title is read through appcompat's alert title id, since the dialog is an
        // AlertDialog.
        assertEquals("Image unavailable", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The progress spinner must be gone once the failure is shown.
        assertEquals(View.GONE, host.findViewById(R.id.main_progress_bar).getVisibility());
    }

    @Test
    public void sharesAddsToCalendarAndOpensTheMapOfAnEventWithoutEndTime() {
        start(3001, 301, ApiRegion.SEA, null);
        // Event 32 has no end time, which the calendar checks below rely on.
        open(32);

        shadowOf(host).clickMenuItem(R.id.menu_item_share);
        // Share starts a chooser; the actual share intent rides inside it as EXTRA_INTENT.
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mindful Mornings\n\n"));

        // Calendar permissions are granted first, so the button goes straight to the insert
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        host.findViewById(R.id.add_to_calendar_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent insert = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Mindful Mornings", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(insert.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
        // With no end time, the end extra is left out entirely.
        assertFalse(insert.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));

        host.findViewById(R.id.show_map_button).performClick();
        ShadowLooper.idleMainLooper();
        // Either the map screen shows, or the host has been asked for its route.
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass().getSimpleName().equals("EventMapFragment")
                || ShadowLog.getLogsForTag("MainNavigationActivity").stream().anyMatch(l -> l.msg.contains("ShowEventDetailMap")));
    }
}
