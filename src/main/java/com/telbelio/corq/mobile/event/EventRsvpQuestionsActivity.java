/*
 * Screen where the user answers an event's RSVP questions and submits the RSVP. onCreate reads
 * RSVPSettings and member organizations from the launching intent, parses the questions JSON into
 * a Form and any earlier answers into FormResponses, and hands both to RsvpFormAdapter in a
 * RecyclerView. The adapter reports back through RsvpListener callbacks, which set flags and
 * rebuild the options menu. Submitting validates the form and, when enabled, the RSVP. On success
 * it returns the RSVP with serialized answers as RESULT_OK, and back or home ends with
 * RESULT_CANCELED.
 */
package com.telbelio.corq.mobile.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.dao.model.rsvp.Form;
import com.telbelio.corq.dao.model.rsvp.FormResponses;
import com.telbelio.corq.dao.model.rsvp.FormUISchema;
import com.telbelio.corq.dao.model.validation.FormValidationResult;
import com.telbelio.corq.dao.model.validation.RsvpValidationResult;
import com.telbelio.corq.mobile.serializer.FormUISchemaSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.rsvp.form.RsvpListener;
import app.events.ui.RsvpMessages;
import validation.FormValidator;
import validation.RsvpValidator;

public class EventRsvpQuestionsActivity extends AppCompatActivity implements RsvpListener {

    private RsvpFormAdapter adapter;
    /**
     * Set by onAllowSubmit and cleared by onUnchanged. Together with hasOpenSpots it decides
     * whether the submit item stays enabled.
     */
    private boolean allowSubmit = false;
    private Form form;
    private FormResponses formResponses;
    private Gson gson;
    private boolean hasOpenSpots;
    private boolean isLoaded = true;
    private final String logTag = getClass().getSimpleName();
    private ArrayList<AbridgedOrganization> memberOrgs;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private EventRSVP rsvp;
    private RSVPSettings rsvpSettings;
    /**
     * Chooses which menu resource is inflated and which content description the submit item gets.
     */
    private boolean showJoinWaitlist;

    /**
     * The announcement is sent only while accessibility is enabled, so screen readers speak msg
     * and nothing happens otherwise.
     */
    private void announceForAccessibility(String msg) {
        AccessibilityManager acc = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (acc.isEnabled()) {
            // Build an announcement event and send it through the accessibility manager
            final AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setClassName(getClass().getName());
            event.setPackageName(getPackageName());
            event.getText().add(msg);

            acc.sendAccessibilityEvent(event);
        }
    }

    /**
     * Checks the adapter's current responses, not those loaded in onCreate. The caller must ensure
     * form is non-null, as submitForm does.
     */
    private FormValidationResult validateForm() {
        FormValidator fv = new FormValidator();
        FormResponses responses = this.adapter.getResponses();

        return fv.validate(this.form, responses);
    }

    /**
     * Checks the RSVP the adapter holds, which reflects the user's edits, rather than the rsvp
     * field copied from settings.
     */
    private RsvpValidationResult validateRsvp() {
        EventRSVP rsvp = this.adapter.getRsvp();

        return RsvpValidator.validate(this.rsvpSettings, rsvp);
    }

    @Override
    public void onAllowSubmit() {
        this.allowSubmit = true;
        // Invalidating makes the system run onCreateOptionsMenu and onPrepareOptionsMenu again, so
        // the new flag shows up in the menu.
        this.invalidateOptionsMenu();
    }

    @Override
    public void onWaitlistRequired() {
        this.showJoinWaitlist = true;
        this.invalidateOptionsMenu();
    }

    /**
     * The adapter's error summary is spoken aloud to screen-reader users.
     */
    @Override
    public void onErrorSummary(String summary) {
        announceForAccessibility(summary);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_rsvp_questions);

        // The TypeToken keeps the List<String> type so Gson can decode array answers into string
        // lists despite generic erasure.
        final Type stringListType = new TypeToken<List<String>>() {
        }.getType();

        this.memberOrgs = new ArrayList<AbridgedOrganization>();

        RSVPSettings rs = null;
        Intent i = this.getIntent();
        // Without RSVPSettings in the intent, rsvpSettings stays null and onCreate builds no form,
        // adapter or list.
        if(i != null) {
            rs = i.getParcelableExtra("RSVPSettings");
            this.memberOrgs = i.getParcelableArrayListExtra("RSVPMemberOrgs");
        }

        if(rs != null) {
            this.rsvpSettings = rs;
        }

        // Toolbar
        Toolbar mToolbar = this.findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle(this.getString(R.string.event_detail_rsvp_dialog_title));
            mToolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(mToolbar);

            // A clear (X) icon replaces the usual up arrow and is tinted white to match the title.
            Drawable upArrow = ResourcesCompat.getDrawable(getResources(),
                androidx.appcompat.R.drawable.abc_ic_clear_material, null);
            if (upArrow != null) {
                upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Gson
        this.gson = new GsonBuilder().serializeNulls().registerTypeAdapter(FormUISchema.class,
            new FormUISchemaSerializer()).create();
        this.progressBar = this.findViewById(R.id.form_progress_bar);

        // Retrieve form data
        if (this.rsvpSettings != null) {
            // Form
            if (this.rsvpSettings.getQuestions() != null) {
                this.form = this.gson.fromJson(this.rsvpSettings.getQuestions(), Form.class);
            }

            // RSVP answers
            if (this.rsvpSettings.getRsvp() != null) {
                EventRSVP rsvp = this.rsvpSettings.getRsvp();

                // Saved answers are a JSON object keyed by question. Array values become string
                // lists and every other value is read as a string; for example
                // {"q1":"Yes","q2":["a","b"]} gives q1 → "Yes" and q2 → [a, b].
                if (rsvp.getAnswers() != null && !rsvp.getAnswers().isEmpty()) {
                    final JsonObject answers =
                        this.gson.fromJson(rsvp.getAnswers(), JsonObject.class);
                    Set<String> questions = answers.keySet();
                    FormResponses fr = new FormResponses();

                    for (final String question : questions) {
                        JsonElement answer = answers.get(question);

                        if (answer.isJsonArray()) {
                            List<String> choices = this.gson.fromJson(answer, stringListType);
                            fr.updateResponseForQuestion(question, choices);
                        } else {
                            fr.updateResponseForQuestion(question, answer.getAsString());
                        }
                    }

                    this.formResponses = fr;
                }
            }

            // Check for Open spaces
            this.hasOpenSpots = !RsvpMessages.isFull(this.rsvpSettings);

            // form and formResponses may still be null here when the settings carry no questions
            // or no answers; the adapter receives them as they are.
            this.adapter =
                new RsvpFormAdapter(this, this.form, this.rsvpSettings, this.formResponses, this.memberOrgs);
            this.adapter.setRsvpListener(this);

            this.recyclerView = this.findViewById(R.id.event_rsvp_form_recycler_view);
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setHasFixedSize(false);
            this.recyclerView.setAdapter(this.adapter);
        }

        // Menu
        if (this.rsvpSettings != null) {
            final boolean isNotGoing = RsvpMessages.isNotGoing(this.rsvpSettings);

            // The waitlist menu is chosen up front when the event already has a waitlist and
            // RsvpMessages.isNotGoing holds for these settings.
            if (this.rsvpSettings.getWaitlistCount() > 0 && isNotGoing) {
                this.showJoinWaitlist = true;
            }

            this.rsvp = this.rsvpSettings.getRsvp();
        }

        // The progress bar is hidden unconditionally once setup finishes.
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            // Clearing first keeps items from piling up, because this method runs again after
            // every invalidateOptionsMenu.
            menu.clear();
        }

        if (this.showJoinWaitlist) {
            this.getMenuInflater().inflate(R.menu.activity_event_rsvp_join_waitlist, menu);
        } else {
            this.getMenuInflater().inflate(R.menu.activity_event_rsvp_questions, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (the X icon) behaves like back and cancels, while the submit item runs validation
        // and may finish the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;

            case R.id.menu_rsvp_form_submit:
                Log.d(this.logTag, "Submit button tapped");

                this.submitForm();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_rsvp_form_submit);

        if (item != null) {
            if (this.showJoinWaitlist) {
                MenuItemCompat.setContentDescription(item,
                    this.getString(R.string.event_rsvp_form_menu_join_waitlist_desc));
            } else {
                MenuItemCompat.setContentDescription(item,
                    this.getString(R.string.event_rsvp_form_menu_submit_desc));

                // The item is only ever disabled here, never re-enabled. Each invalidation
                // re-inflates a fresh, enabled item, so the state is recomputed from the current
                // flags every time.
                if (!this.hasOpenSpots && !this.allowSubmit) {
                    item.setEnabled(false);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onWithinGuestLimit() {
        this.isLoaded = true;
        this.invalidateOptionsMenu();
    }

    @Override
    public void onMessageShown(String message) {
        String msg = message;

        if (msg == null) {
            // A null message falls back to the default questions text, and the spoken result is
            // the dialog title, a period, then the message.
            msg = this.getString(R.string.rsvp_questions_message);
        }

        msg = this.getString(R.string.event_detail_rsvp_dialog_title) + ". " + msg;
        this.announceForAccessibility(msg);
    }

    @Override
    public void onUnchanged() {
        // Resetting both flags brings back the plain submit menu, which is disabled again when
        // there are no open spots.
        this.showJoinWaitlist = false;
        this.allowSubmit = false;
        this.invalidateOptionsMenu();
    }

    public void submitForm() {
        // With no form there is nothing to validate, and a null fvr counts as valid below.
        final FormValidationResult fvr = (this.form != null) ? this.validateForm() : null;
        RsvpValidationResult rvr = null;

        if (this.rsvpSettings != null) {
            boolean hasGuests = false;
            boolean hasOrgRepEnabled = false;

            if (this.rsvpSettings.getShouldAllowGuests() != null) {
                hasGuests = this.rsvpSettings.getShouldAllowGuests();
            }

            if (this.rsvpSettings.getOrganizationRepresentationEnabled() != null) {
                hasOrgRepEnabled = this.rsvpSettings.getOrganizationRepresentationEnabled();
            }

            // RSVP-level checks run only if guests or organization representation is enabled. Null
            // Boolean settings count as false, and a null rvr counts as valid.
            if (hasGuests || hasOrgRepEnabled) {
                rvr = this.validateRsvp();
            }
        }

        boolean isFormValid = true;

        // A failing result is handed to the adapter and the list scrolls to the top. A passing one
        // clears earlier errors with null, so old messages go away on resubmit.
        if (fvr != null && !fvr.isValid()) {
            this.adapter.setFormValidation(fvr);
            this.recyclerView.scrollToPosition(0);
            isFormValid = false;
        } else {
            this.adapter.setFormValidation(null);
        }

        boolean isRsvpValid = true;

        if (rvr != null && !rvr.isValid()) {
            this.adapter.setRsvpValidation(rvr);
            this.recyclerView.scrollToPosition(0);
            isRsvpValid = false;
        } else {
            this.adapter.setRsvpValidation(null);
        }

        // The result is returned only when both checks pass: the adapter's answers are stringified
        // into its RSVP, which goes back under "EventRSVPRequest". If either check fails, the
        // screen stays open.
        if (isFormValid && isRsvpValid) {
            Intent i = new Intent();
            FormResponses formResponses = this.adapter.getResponses();
            EventRSVP rsvp = this.adapter.getRsvp();
            rsvp.setAnswers(formResponses.stringify());
            i.putExtra("EventRSVPRequest", rsvp);
            this.setResult(RESULT_OK, i);
            this.finish();
        }
    }

}
