/*
 * Builds a scrolling RSVP form: a list of header rows (message or error summary, yes/no response,
 * guest count, represented organization, instructions) followed by one row per question from a
 * form schema. The constructor derives the starting RSVP, the restored answers, the capacity flags
 * and the banner message from the settings, then builds the organization names, the header row
 * list and the guest choices in that order. Row holders report edits back through the
 * AnswerListener callbacks, which update the working RSVP or responses, compare them again with
 * the saved copies and tell the RsvpListener whether submit is allowed; a response change also
 * rebuilds the header rows. setRsvpListener must be called before any row reports an edit, because
 * every callback path reaches that listener, and validation results set later rebuild the rows to
 * show a summary row and field errors.
 */
package com.telbelio.corq.mobile.event;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.EventRSVP;
import com.telbelio.corq.dao.model.EventRSVPResponse;
import com.telbelio.corq.dao.model.RSVPSettings;
import com.telbelio.corq.dao.model.rsvp.Form;
import com.telbelio.corq.dao.model.rsvp.FormProperty;
import com.telbelio.corq.dao.model.rsvp.FormPropertyItem;
import com.telbelio.corq.dao.model.rsvp.FormResponses;
import com.telbelio.corq.dao.model.rsvp.FormSchema;
import com.telbelio.corq.dao.model.rsvp.UISchemaItem;
import com.telbelio.corq.dao.model.validation.FormValidationResult;
import com.telbelio.corq.dao.model.validation.RsvpValidationResult;
import com.telbelio.corq.dao.model.validation.RsvpValidationType;
import com.telbelio.corq.dao.model.validation.ValidationMessage;

import app.events.ui.RsvpMessages;

import app.rsvp.form.AnswerListener;
import app.rsvp.form.DropdownHolder;
import app.rsvp.form.EditHolder;
import app.rsvp.form.MessageHolder;
import app.rsvp.form.QuestionHolder;
import app.rsvp.form.RsvpListener;
import app.rsvp.form.SummaryHolder;
import app.rsvp.form.TextAreaHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Lists the RSVP header rows followed by one row per form question. Answer and RSVP edits coming
 * back from the rows are tracked against the original RSVP, so the RSVP listener knows whether
 * anything changed.
 */
public class RsvpFormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AnswerListener {

    // View types for question widgets and header rows
    private static final int ITEM_TYPE_TEXT = 0;
    private static final int ITEM_TYPE_TEXTAREA = 1;
    private static final int ITEM_TYPE_RADIO = 2;
    private static final int ITEM_TYPE_CHECKBOX = 3;
    private static final int ITEM_TYPE_SELECT = 4;
    private static final int ITEM_TYPE_SUMMARY = 5;
    private static final int ITEM_TYPE_INSTRUCTIONS = 6;
    private static final int ITEM_TYPE_MESSAGE = 7;
    /**
     * Values 5 through 10 are header rows, which getItemViewType returns straight from itemTypes;
     * values 0 through 4 are chosen per question from its UI widget.
     */
    private static final int ITEM_TYPE_GUESTS = 8;
    private static final int ITEM_TYPE_RESPONSE = 9;
    private static final int ITEM_TYPE_ORGANIZATIONS = 10;

    /**
     * Supplies the question schema; when null, only header rows are shown and the question-related
     * fields below stay null.
     */
    private Form form;
    /**
     * Working answers edited by the rows; never null after the constructor, which creates an empty
     * set when none is passed, and getResponses hands out this same object.
     */
    private FormResponses responses;
    /**
     * Saved answers kept only for comparison in updateChangedState; stays null when there is no
     * saved RSVP with answers or the settings have no questions.
     */
    private FormResponses originalResponses;

    private Context context;
    /**
     * Working RSVP that the rows edit; it starts as a new YES RSVP, or as a copy of the saved one
     * with a NO turned into YES.
     */
    private EventRSVP rsvp;
    /**
     * Saved RSVP from the settings, left unedited so that edits can be detected; null when the
     * settings carry none.
     */
    private EventRSVP originalRsvp;
    private RSVPSettings settings;
    private List<AbridgedOrganization> organizations;
    private FormValidationResult formValidation;
    private RsvpValidationResult rsvpValidation;
    /**
     * Header row view types in display order, rebuilt by buildItemTypes; its size is the list
     * position where question rows begin.
     */
    private List<Integer> itemTypes;
    /**
     * Copy of itemTypes.size() taken in getItemCount and used to turn a list position into a
     * question index.
     */
    private int headerCount;

    /**
     * -1 means not computed; it is set from the settings only when the remaining count is shown,
     * with a null count taken as 0.
     */
    private int spotsAvailable = -1;
    private boolean showRemainingCount = false;
    private boolean notGoing = false;
    private boolean includeGuestsInCap = false;
    private boolean orgRepresentationRequired;
    private boolean orgRepresentationEnabled;
    private ArrayList<String> guestOptions;
    private ArrayList<String> organizationNames;
    /**
     * Index into organizations, not into organizationNames, of the chosen organization, or -1 for
     * none; the picker adds its offset for the none entry.
     */
    private int selectedOrgIndex = -1;
    /**
     * Banner text for the message row, chosen once in the constructor.
     */
    private String rsvpMessage = "";

    private RecyclerView recyclerView;

    private RsvpListener rsvpListener;

    /**
     * Question ids in display order; a question row reads the id at its position minus
     * headerCount.
     */
    private List<String> questionOrder;
    private Map<String, FormProperty> properties;
    private List<String> requiredQuestions;
    private Map<String, UISchemaItem> uiItems;

    /**
     * Upper bound of the guest choices when the settings give no per-RSVP limit; the spinner
     * offers every count from 0 up to this value.
     */
    private int maxGuests = 25;
    
    /**
     * Settings, responses, form and organizations may each be null; a non-null form must carry
     * both its UI schema and its form schema, since their parts are read without checks.
     */
    RsvpFormAdapter(Context context, Form form, RSVPSettings settings, FormResponses responses,
                    List<AbridgedOrganization> organizations) {

        this.context = context;
        this.form = form;
        this.responses = responses;
        this.settings = settings;
        this.organizations = organizations;

        organizationNames = new ArrayList<>();

        // A null argument is replaced so the answer callbacks can write into responses without
        // null checks.
        if (this.responses == null) {
            this.responses = new FormResponses();
        }

        // Each schema part is copied only when present; an absent part leaves its field null,
        // which the binding and view type code check.
        if (form != null) {
            if (form.getUiSchema().getOrder() != null) {
                questionOrder = form.getUiSchema().getOrder();
            }

            if (form.getFormSchema().getProperties() != null) {
                properties = form.getFormSchema().getProperties();
            }

            if (form.getFormSchema().getRequired() != null) {
                requiredQuestions = form.getFormSchema().getRequired();
            }

            if (form.getUiSchema().getItems() != null) {
                uiItems = form.getUiSchema().getItems();
            }
        }

        // Default for a first-time RSVP: the form opens with the yes answer chosen.
        rsvp = new EventRSVP();
        rsvp.setResponse(EventRSVPResponse.YES);

        if (settings != null) {
            // The not-going mode changes which header rows appear, where the spots line is shown
            // and how the guest limit is checked.
            notGoing = RsvpMessages.isNotGoing(settings);

            if (settings.getRsvp() != null) {
                originalRsvp = settings.getRsvp();
                // A saved RSVP with no response keeps the new YES RSVP, but it is still kept as
                // originalRsvp for the comparisons.
                if (originalRsvp.getResponse() != null) {
                    rsvp = new EventRSVP(originalRsvp);
                    // A saved NO is shown as YES, so the form opens on yes; since originalRsvp
                    // still holds NO, updateChangedState sees a differing response and reports a
                    // change.
                    if (rsvp.getResponse() == EventRSVPResponse.NO) {
                        rsvp.setResponse(EventRSVPResponse.YES);
                    }
                }
            }

            // Saved answers are restored twice, into a separate comparison copy and into the
            // working responses, and only when the settings define questions.
            if (settings.getQuestions() != null) {
                if (originalRsvp != null && originalRsvp.getAnswers() != null) {

                    originalResponses = new FormResponses();
                    originalResponses.restore(originalRsvp.getAnswers());

                    this.responses.restore(originalRsvp.getAnswers());
                }
            }

            // The remaining count is shown only when the settings ask for it and nobody is
            // waitlisted; for example, a waitlist count of 2 forces the flag back to false.
            if (settings.getShouldShowRemainingRsvpCount() != null) {
                showRemainingCount = settings.getShouldShowRemainingRsvpCount();

                if (settings.getWaitlistCount() > 0) {
                    showRemainingCount = false;
                }
            }

            if (showRemainingCount) {
                // When the count is shown but the settings give no spot number, 0 is stored, and
                // the rows then hide the spots line because they require more than 0.
                spotsAvailable = settings.getSpotsAvailable() != null ? settings.getSpotsAvailable() : 0;
            }

            // Decides the wording that follows the spots count in the response and guest rows.
            includeGuestsInCap = settings.getIncludeGuestsTowardsRsvpCap() != null ?
                    settings.getIncludeGuestsTowardsRsvpCap() : false;
        }

        // Local copies used only for the default message count, because the fields set by
        // buildOrganizationOptions are not filled yet at this point.
        boolean shouldAllowGuests = settings != null && settings.getShouldAllowGuests() != null ?
                settings.getShouldAllowGuests() : false;
        boolean orgEnabled = settings != null && settings.getOrganizationRepresentationEnabled() != null ?
                settings.getOrganizationRepresentationEnabled() : false;

        // Counts the rows for the default message: one for the response row when the user is
        // going, one each for guests and organizations, plus one per UI schema item. A user going,
        // with guests and 3 items, gives 1 + 1 + 0 + 3 = 5.
        int count = !notGoing ? 1 : 0;
        if (shouldAllowGuests) count++;
        if (orgEnabled) count++;
        if (form != null) count += form.getUiSchema().getItems().size();

        // Both flags come from RsvpMessages; with null settings both are false and notGoing stays
        // false, so the default count message is used.
        boolean nearlyFull = settings != null && RsvpMessages.exceedsSpotsWithGuests(settings);
        boolean isFull = settings != null && RsvpMessages.isFull(settings);

            // Message precedence is nearly full, then full, then the status text for a user going,
            // and only then the default count message.
            if (nearlyFull) {
                rsvpMessage = RsvpMessages.buildNearlyFullMessage(settings, originalRsvp);
            } else if (isFull) {
                rsvpMessage = RsvpMessages.buildFullMessage(settings, originalRsvp);
            } else if (!notGoing && settings != null) {
                rsvpMessage = RsvpMessages.buildStatusText(settings);
            }
            else {
                rsvpMessage = RsvpMessages.buildDefaultMessage(count);
            }

        // Order matters: buildItemTypes reads orgRepresentationEnabled, which
        // buildOrganizationOptions sets, and the guest choices are independent of both.
        buildOrganizationOptions();
        buildItemTypes();
        buildGuestOptions();
    }

    /**
     * Runs only after a guest selection that counts as a change; its result goes to the listener
     * as onWithinGuestLimit or onWaitlistRequired.
     */
    private void updateGuestLimit(int selectedGuests) {
        // onWithinGuestLimit is always called first, so every early return below leaves the
        // listener in that state unless onWaitlistRequired follows.
        rsvpListener.onWithinGuestLimit();

        // There is no check when the RSVP is already waitlisted or the settings give no total cap,
        // so the listener is left at within-limit.
        if(settings != null && !rsvp.getWaitlisted() && settings.getTotalRsvpsAllowed() != null) {
            int allowance = 0;
            // A null spot count is taken as 0, which sends a not-going user straight to the
            // waitlist below.
            int spotsLeft = settings.getSpotsAvailable() != null ? settings.getSpotsAvailable() : 0;

            // For a user not going, no spots left or any waitlist ends the check with
            // onWaitlistRequired before any counting.
            if(notGoing && (spotsLeft == 0 || settings.getWaitlistCount() > 0)) {
                rsvpListener.onWaitlistRequired();
                return;
            }

            boolean shouldAllowGuests = settings.getShouldAllowGuests() != null ?
                    settings.getShouldAllowGuests() : false;
            boolean includeGuestsInRsvpCap = settings.getIncludeGuestsTowardsRsvpCap() != null ?
                    settings.getIncludeGuestsTowardsRsvpCap() : false;

            // The cap check applies only when guests are allowed and count toward the cap. The
            // allowance is the spots left, plus one for the attendee, plus any guests already held
            // by the original RSVP. With 2 spots left and 3 original guests the allowance is 6:
            // 5 guests (5 + 1 = 6) call onWithinGuestLimit, and 6 guests call onWaitlistRequired.
            if (shouldAllowGuests && includeGuestsInRsvpCap) {
                if(!(notGoing && settings.getWaitlistCount() > 0)) {
                    allowance = spotsLeft + 1;
                    if(originalRsvp != null) {
                        allowance += originalRsvp.getGuests() != null ? originalRsvp.getGuests() : 0;
                    }
                }

                if(selectedGuests + 1 <= allowance)
                    rsvpListener.onWithinGuestLimit();
                else
                    rsvpListener.onWaitlistRequired();
            }

        }
    }

    /**
     * Fills the spinner choices as strings from "0" up to maxGuests, so a spinner position equals
     * the guest count; a limit of 3 gives 0, 1, 2, 3.
     */
    private void buildGuestOptions() {
        // The settings limit replaces the default 25 only when present.
        if (settings != null && settings.getTotalGuestsAllowedPerRsvp() != null)
            maxGuests = settings.getTotalGuestsAllowedPerRsvp();
        
        guestOptions = new ArrayList<>();
        guestOptions.add("0");

        for(int i = 1; i < maxGuests+1; i++){
            guestOptions.add(String.valueOf(i));
        }
    }

    /**
     * Builds the picker labels and finds the saved organization's index. When representation is
     * optional, a leading none entry shifts every name one place past its organization;
     * organizations A and B give none, A, B, with B at picker index 2 and selectedOrgIndex 1.
     */
    private void buildOrganizationOptions() {
        if (settings != null && organizations != null) {
            orgRepresentationEnabled = settings.getOrganizationRepresentationEnabled() != null ?
                    settings.getOrganizationRepresentationEnabled() : false;
            orgRepresentationRequired = settings.getOrganizationRepresentationRequired() != null ?
                    settings.getOrganizationRepresentationRequired() : false;

            if (orgRepresentationEnabled) {
                organizationNames = new ArrayList<>();

                // With representation required the list has no none entry, so the picker offers
                // only real organizations.
                if (!orgRepresentationRequired)
                    organizationNames.add(context.getResources().getString(R.string.rsvp_org_option_none));

                for (int i = 0; i < organizations.size(); i++) {
                    AbridgedOrganization organization = organizations.get(i);

                    organizationNames.add(organization.getName());

                    // Only the first saved organization id is matched against each organization in
                    // turn.
                    if(rsvp != null && rsvp.getOrganizationIds() != null && !rsvp.getOrganizationIds().isEmpty()) {
                        int selectedId = rsvp.getOrganizationIds().get(0);
                        if (organization.getId().equals(selectedId)) {
                            selectedOrgIndex = i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the header rows from the settings, the current response, the validation state and
     * whether the form has instructions. The successive passes below add each of guests,
     * organizations and instructions at most once and in that order; with no settings the list
     * stays empty and only question rows follow.
     */
    private void buildItemTypes() {
        // Add things that can be part of the list prior to the schema
        itemTypes = new ArrayList<>();
        if (settings != null) {
            boolean shouldAllowGuests = settings.getShouldAllowGuests() != null ?
                    settings.getShouldAllowGuests() : false;

            // Instructions count only when the form schema has a non-empty instructions string.
            boolean hasDescription = form != null && form.getFormSchema() != null && form.getFormSchema().getInstructions() != null &&
                    !form.getFormSchema().getInstructions().isEmpty();

            // Any stored validation result, even a passing one, replaces the message row with the
            // summary row.
            if (rsvpValidation != null || formValidation != null)
                itemTypes.add(ITEM_TYPE_SUMMARY);
            else
                itemTypes.add(ITEM_TYPE_MESSAGE);

            // For a user not going the first enabled of guests, organizations and instructions
            // goes here, and no response row is added. A user going gets the yes/no response row
            // instead.
            if (notGoing) {
                if (shouldAllowGuests) {
                    itemTypes.add(ITEM_TYPE_GUESTS);
                }
                    else if(orgRepresentationEnabled) {
                        itemTypes.add(ITEM_TYPE_ORGANIZATIONS);
                    }
                    else if(hasDescription)
                        itemTypes.add(ITEM_TYPE_INSTRUCTIONS);

            }
            else {
                itemTypes.add(ITEM_TYPE_RESPONSE);
            }

            // This pass adds the second row after the one placed above. For a user going the guest,
            // organization and instruction rows appear only while the answer is YES, so a NO
            // leaves just the message and response rows.
            if(notGoing) {
                // Ordering is with guests, then orgs, then instructions
                if(shouldAllowGuests) {
                    if (orgRepresentationEnabled) {
                        itemTypes.add(ITEM_TYPE_ORGANIZATIONS);
                    } else if(hasDescription)
                        itemTypes.add(ITEM_TYPE_INSTRUCTIONS);
                }
                else {
                    if(orgRepresentationEnabled && hasDescription)
                        itemTypes.add(ITEM_TYPE_INSTRUCTIONS);

                }
            }
            else {
                // Ordering is with guests, then orgs, then instructions
                if(rsvp.getResponse() != null && rsvp.getResponse() == EventRSVPResponse.YES) {
                    if(shouldAllowGuests) {

                        itemTypes.add(ITEM_TYPE_GUESTS);

                    } else if (orgRepresentationEnabled) {
                        itemTypes.add(ITEM_TYPE_ORGANIZATIONS);
                    } else if(hasDescription)
                        itemTypes.add(ITEM_TYPE_INSTRUCTIONS);
                }
            }

            // Control placement of org and instructions if not yet on list
            if(notGoing) {
                    if(shouldAllowGuests) {
                        if (orgRepresentationEnabled && hasDescription) {
                            itemTypes.add(ITEM_TYPE_INSTRUCTIONS);
                        }
                    }
            }
            else {
                if(rsvp.getResponse() != null && rsvp.getResponse() == EventRSVPResponse.YES) {
                    if(shouldAllowGuests) {
                        if (orgRepresentationEnabled) {
                            itemTypes.add(ITEM_TYPE_ORGANIZATIONS);
                        } else if(hasDescription)
                            itemTypes.add(ITEM_TYPE_INSTRUCTIONS);
                    }
                    else if(orgRepresentationEnabled && hasDescription)
                        itemTypes.add(ITEM_TYPE_INSTRUCTIONS);
                }
            }

            // Only a going user's YES with guests and organizations can still be missing the
            // instructions row at this point.
            if(!notGoing) {
                if(rsvp.getResponse() != null && rsvp.getResponse() == EventRSVPResponse.YES) {
                    if(shouldAllowGuests) {
                        if (orgRepresentationEnabled && hasDescription) {
                            itemTypes.add(ITEM_TYPE_INSTRUCTIONS);
                        }
                    }
                }
            }

        }

    }

    /**
     * Compares the current RSVP with the original and reports the result through onAllowSubmit (changed)
     * or onUnchanged. Without an original RSVP everything counts as changed. Guests are
     * compared with null taken as 0, and organizations only by their first id.
     */
    private boolean updateChangedState() {

        // A response change alone is enough; the checks that follow can only turn changed on,
        // never off.
        boolean changed = originalRsvp == null || originalRsvp.getResponse() != rsvp.getResponse();

        boolean shouldAllowGuests = settings.getShouldAllowGuests() != null ?
                settings.getShouldAllowGuests() : false;

        boolean orgEnabled = settings.getOrganizationRepresentationEnabled() != null ?
                settings.getOrganizationRepresentationEnabled() : false;

        // Answers are compared only when the settings define questions, which matches when the
        // constructor restored them.
        boolean hasQuestions = settings.getQuestions() != null;

        if (shouldAllowGuests) {
            if (originalRsvp != null) {
                // Saved 2 guests against a working 3 sets changed, while a saved null against a
                // working 0 does not.
                if (!Integer.valueOf(originalRsvp.getGuests() != null ? originalRsvp.getGuests() : 0)
                        .equals(Integer.valueOf(rsvp.getGuests() != null ? rsvp.getGuests() : 0)))
                    changed = true;
            } else if (rsvp.getGuests() != null)
                changed = true;
        }

        if (orgEnabled) {
            List<Integer> originalIds;
            List<Integer> modifiedIds;
            if (originalRsvp != null) {
                originalIds = originalRsvp.getOrganizationIds() != null ?
                        originalRsvp.getOrganizationIds() : new ArrayList<Integer>();
                modifiedIds = rsvp.getOrganizationIds() != null ?
                        rsvp.getOrganizationIds() : new ArrayList<Integer>();

                // An empty list against a non-empty one is a change either way round; when both
                // have ids only their first entries are compared.
                if (originalIds.isEmpty() && !modifiedIds.isEmpty())
                    changed = true;
                else if (!originalIds.isEmpty() && modifiedIds.isEmpty())
                    changed = true;
                else if (!originalIds.isEmpty()) {
                    if (!modifiedIds.get(0).equals(originalIds.get(0)))
                        changed = true;
                }


            } else {
                List<Integer> ids = rsvp.getOrganizationIds();
                if (ids != null && !ids.isEmpty()) {
                    changed = true;
                }
            }
        }

        boolean foundDiff = false;
        if(hasQuestions) {
            // With no saved answers, any working answer counts as a difference.
            if(originalResponses == null || originalResponses.isEmpty()){
                if(responses != null && !responses.isEmpty()) {
                    foundDiff = true;
                }
            } else if(responses != null && !responses.isEmpty()){

                // Walks the saved questions and stops at the first one whose working answer is not
                // equal to the saved one.
                for(String key: originalResponses.getResponseKeys()) {
                    Object originalAnswer = originalResponses.getResponseForQuestion(key);
                    Object newAnswer = responses.getResponseForQuestion(key);

                    if (!originalAnswer.equals(newAnswer)) {
                        foundDiff = true;
                        break;
                    }
                }
            }
        }

        // Same result as changed || foundDiff.
        changed = changed ? changed : foundDiff;

        if(changed)
            rsvpListener.onAllowSubmit();
        else
            rsvpListener.onUnchanged();

        return changed;
    }

    /**
     * The cap check runs only when the RSVP counts as changed, so going back to the saved guest
     * count leaves the listener at onUnchanged.
     */
    @Override
    public void onGuestsSelected(Integer numGuests) {
        rsvp.setGuests(numGuests);
        if (updateChangedState())
            updateGuestLimit(numGuests);
    }

    @Override
    public void onAnswerCleared(String questionId) {
        // Removing the answer, rather than storing an empty one, lets the empty-response checks in
        // updateChangedState apply.
        responses.removeResponseForQuestion(questionId);
        updateChangedState();
    }

    /**
     * Header rows depend on the response, so the list is rebuilt and a NO hides every row after
     * the response row and all question rows.
     */
    @Override
    public void onResponseReceived(EventRSVPResponse response) {
        rsvp.setResponse(response);
        updateChangedState();

        // RecyclerView does not allow a data change notice during a layout pass, which can be
        // under way when bind toggles the radio button; recyclerView is set in
        // onAttachedToRecyclerView, so the adapter must be attached before this callback runs.
        if (!recyclerView.isComputingLayout()) {
            buildItemTypes();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onOrganizationSelected(Integer organizationId) {
        // A chosen id replaces the list with a new single-entry list; a null id clears the
        // representation.
        if (organizationId != null)
            rsvp.setOrganizationIds(new ArrayList<>(Arrays.asList(organizationId)));
        else
            rsvp.setOrganizationIds(null);

        updateChangedState();
    }

    @Override
    public void onAnswerChanged(String questionId, Object answer) {
        // Stores or replaces the answer for this question, then reports whether the form differs
        // from the saved state.
        responses.updateResponseForQuestion(questionId, answer);
        updateChangedState();
    }

    @Override
    public int getItemCount() {
        // Also refreshes headerCount, which the later position lookups in getItemViewType and
        // onBindViewHolder subtract from positions.
        headerCount = itemTypes.size();

        // Question rows appear only for a YES answer with a form; 3 header rows and 4 properties
        // give 7 rows, while a NO gives just the header rows.
        if (rsvp.getResponse() != null &&
                rsvp.getResponse() == EventRSVPResponse.YES &&
                form != null) {
            return form.getFormSchema().getProperties() != null ?
                    headerCount + form.getFormSchema().getProperties().size() : headerCount;
        }

        return headerCount;
    }

    @Override
    public int getItemViewType(int position) {

        // With 3 header rows, position 4 reads the question at index 1 of questionOrder.
        if (position < itemTypes.size()) {
            return itemTypes.get(position);
        }
        else {
            // Without an order list every question row falls back to a text row.
            if (questionOrder != null) {
                String questionId = questionOrder.get(position - headerCount);
                // Default type for a question whose UI item or widget does not pick another one.
                int type = ITEM_TYPE_TEXT;

                if (questionId != null && uiItems != null) {
                    UISchemaItem item = uiItems.get(questionId);
                    if (item != null && item.getWidget() != null) {
                        // Widgets not listed here, items with no widget, and questions with no UI
                        // item fall back to a text row.
                        switch (item.getWidget()) {
                            case SELECT:
                                type = ITEM_TYPE_SELECT;
                                break;
                            case RADIO:
                                type = ITEM_TYPE_RADIO;
                                break;
                            case CHECKBOX:
                                type = ITEM_TYPE_CHECKBOX;
                                break;
                            case TEXTAREA:
                                type = ITEM_TYPE_TEXTAREA;
                                break;
                        }
                    }
                }

                return type;

            }
        }

        return ITEM_TYPE_TEXT;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so onResponseReceived can ask whether a layout pass is running before it notifies.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Question data is gathered first and stays null for header rows; the holder's class then
        // picks which bind call runs.
        String questionId = null;
        FormProperty formProperty = null;
        UISchemaItem uiItem = null;
        Object answer = null;
        boolean isRequired = false;

        if (position < itemTypes.size()) {
            // Header rows carry no question data
        }

        else if(questionOrder != null && questionOrder.size() > 0) {
            // Same index rule as in getItemViewType, so a row's data and its view type come from
            // the same question.
            questionId = questionOrder.get(position - headerCount);
            if (questionId != null) {

                if (properties != null)
                    formProperty = properties.get(questionId);

                if (uiItems != null)
                    uiItem = uiItems.get(questionId);
                    // Required status comes from the schema's required list, apart from the UI
                    // item lookup above.
                    if (requiredQuestions != null && requiredQuestions.contains(questionId))
                        isRequired = true;

                if (responses != null)
                    answer = responses.getResponseForQuestion(questionId);
                
            }
        }
        
        if (holder instanceof QuestionHolder) {
            QuestionHolder questionHolder = (QuestionHolder) holder;
            // A question missing its property or its UI item keeps whatever the holder showed
            // before.
            if (formProperty != null && uiItem != null) {
                questionHolder.bind(context, questionId, formProperty, uiItem, isRequired, answer,
                        formValidation);
            }
        }
        else if (holder instanceof SummaryHolder) {
            ((SummaryHolder) holder).showSummary(form, formValidation,
                    rsvpValidation,
                    context.getResources().getString(R.string.rsvp_questions_err_message));
        }
        else if (holder instanceof GuestsViewHolder) {
            ((GuestsViewHolder) holder).bind(rsvp.getGuests(),
                    spotsAvailable, showRemainingCount, notGoing, guestOptions);
        }
        else if (holder instanceof RsvpResponseViewHolder) {
            ((RsvpResponseViewHolder) holder).bind(rsvp.getResponse(),
                    spotsAvailable, showRemainingCount);
        }
        else if (holder instanceof OrganizationViewHolder) {
            ((OrganizationViewHolder) holder).bind(rsvp.getOrganizationIds());
        }
        else if (holder instanceof InstructionsViewHolder) {
            ((InstructionsViewHolder) holder).bind(form);
        }
        else if (holder instanceof MessageHolder) {
            ((MessageHolder) holder).showMessage(formValidation, rsvpValidation, rsvpMessage);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // SELECT and RADIO share one dropdown row, and any type not listed falls through to a text
        // row.
        switch (viewType) {
            case ITEM_TYPE_SELECT:
            case ITEM_TYPE_RADIO:
                View dropDownView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_question_item_dropdown, parent, false);
                // Question and RSVP rows get this adapter as their AnswerListener, so their edits
                // come back through the callbacks above.
                return new DropdownHolder(context, dropDownView, this);

            case ITEM_TYPE_CHECKBOX:
                View checkboxView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_question_item_checkbox, parent, false);
                return new CheckboxViewHolder(checkboxView, this);

            case ITEM_TYPE_TEXTAREA:
                View textAreaView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_question_item_textarea, parent, false);
                return new TextAreaHolder(textAreaView, this);

            case ITEM_TYPE_SUMMARY:
                View summaryView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_item_error_summary, parent, false);
                // Summary and message rows report to the RSVP listener, while question and RSVP
                // rows report back to this adapter.
                return new SummaryHolder(summaryView, rsvpListener);

            case ITEM_TYPE_RESPONSE:
                View rsvpResponseView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_item_rsvp_response, parent, false);
                return new RsvpResponseViewHolder(rsvpResponseView, this);

            case ITEM_TYPE_GUESTS:
                View guestsView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_item_number_guests, parent, false);
                return new GuestsViewHolder(guestsView, this);

            case ITEM_TYPE_ORGANIZATIONS:
                View orgsView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_item_represented_orgs, parent, false);
                return new OrganizationViewHolder(orgsView, this);


            case ITEM_TYPE_INSTRUCTIONS:
                View instructionView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_question_instructions, parent, false);
                return new InstructionsViewHolder(instructionView);

            case ITEM_TYPE_MESSAGE:
                View messageView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_item_rsvp_message, parent, false);
                return new MessageHolder(messageView, rsvpListener);

            case ITEM_TYPE_TEXT:
            default:
                View textView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.form_question_item_text, parent, false);
                return new EditHolder(textView, this);
        }
    }

    /**
     * Returns the live working object, so edits made after this call are seen by the caller.
     */
    public FormResponses getResponses() {
        return responses;
    }

    public EventRSVP getRsvp() {
        return rsvp;
    }

    /**
     * Header rows are rebuilt before the notice so the top row switches between message and
     * summary in the same redraw, and question rows are bound again with the new result.
     */
    public void setFormValidation(FormValidationResult validation) {

        formValidation = validation;

        buildItemTypes();

        notifyDataSetChanged();
    }

    public void setRsvpListener(RsvpListener listener){ rsvpListener = listener;}

    /**
     * Follows the same flow as setFormValidation; the guest and organization rows read this result
     * when bound to show their errors.
     */
    public void setRsvpValidation(final RsvpValidationResult validation) {

        rsvpValidation = validation;

        buildItemTypes();

        notifyDataSetChanged();
    }

    /**
     * Yes/no row: radio changes go to the AnswerListener, and bind sets the checked state, the
     * accessibility descriptions and the spots line.
     */
    public class RsvpResponseViewHolder extends RecyclerView.ViewHolder {
        private final TextView spotsText;
        private final RadioGroup radioGroup;
        private final RadioButton radioYes;
        private final RadioButton radioNo;

        TextView errorLabel;

        AnswerListener listener;

        RsvpResponseViewHolder(View view, final AnswerListener listener) {
            super(view);

            this.spotsText = view.findViewById(R.id.rsvp_spots_available);
            this.radioGroup = view.findViewById(R.id.radio_group_rsvp_response);
            this.radioYes = view.findViewById(R.id.radio_rsvp_response_yes);
            this.radioNo = view.findViewById(R.id.radio_rsvp_response_no);

            this.errorLabel = view.findViewById(R.id.error_label);
            errorLabel.setVisibility(View.GONE);

            this.listener = listener;
            // The listener is attached once here, so a change of check made later by bind also
            // reports onResponseReceived.
            this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.radio_rsvp_response_yes) {
                        listener.onResponseReceived(EventRSVPResponse.YES);
                    }
                    else if (checkedId == R.id.radio_rsvp_response_no) {
                        listener.onResponseReceived(EventRSVPResponse.NO);
                    }
                }
            });
        }

        void bind(EventRSVPResponse selectedOption, int spotsAvailable, boolean showSpots) {
            if(selectedOption != null) {
                if (selectedOption == EventRSVPResponse.YES) {
                    // Toggling an unchecked radio button checks it, and toggling one that is
                    // already checked does nothing, so binding the same answer again causes no
                    // callback.
                    radioYes.toggle();
                    radioYes.setContentDescription(context.getResources().getString(R.string.rsvp_yes_selected));
                    radioNo.setContentDescription(context.getResources().getString(R.string.rsvp_no_button));
                } else {
                    radioNo.toggle();
                    radioYes.setContentDescription(context.getResources().getString(R.string.rsvp_yes_button));
                    radioNo.setContentDescription(context.getResources().getString(R.string.rsvp_no_selected));
                }
            }
            else {
                radioYes.setContentDescription(context.getResources().getString(R.string.rsvp_yes_button));
                radioNo.setContentDescription(context.getResources().getString(R.string.rsvp_no_button));
            }

            // The second format argument is "" for exactly one spot and "s" for any other count.
            if (showSpots && spotsAvailable > 0) {
                String availableString = String.format(context.getResources().getString(R.string.rsvp_spots_available),
                        spotsAvailable, spotsAvailable == 1 ? "" : "s");
                String includeString = includeGuestsInCap ?
                        context.getResources().getString(R.string.event_detail_rsvp_dialog_including_guests) :
                        context.getResources().getString(R.string.event_detail_rsvp_dialog_not_including_guests);
                // The availability text and the cap wording are joined with a space into one line.
                spotsText.setText(availableString + " " + includeString);
            }
            else {
                spotsText.setVisibility(View.GONE);
            }

            // The response row has no validation errors of its own, so its error label is always
            // hidden when bound.
            hideError();
        }

        void hideError() {
            errorLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Guest count row: a spinner of counts from guestOptions, an optional spots line for a user
     * not going, and the guest validation error.
     */
    public class GuestsViewHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener {
        private final TextView spotsText;
        private final Spinner guestsSpinner;

        private Integer selectedGuests;

        TextView errorLabel;

        AnswerListener listener;

        GuestsViewHolder(View view, AnswerListener listener) {
            super(view);

            this.spotsText = view.findViewById(R.id.rsvp_spots_available);
            this.guestsSpinner = view.findViewById(R.id.num_guests_spinner);

            this.errorLabel = view.findViewById(R.id.error_label);
            errorLabel.setVisibility(View.GONE);

            this.listener = listener;
        }

        void bind(Integer selectedGuests, int spotsAvailable, boolean showSpots, boolean notGoing, List<String> values) {
            // The count is stored on the holder, but the adapter reads guests from the working
            // RSVP, which onGuestsSelected updates.
            this.selectedGuests = selectedGuests;

            // Spots are shown here only for a user not going; a user going sees them in the
            // response row instead.
            if (notGoing && showSpots && spotsAvailable > 0) {
                String availableString = String.format(context.getResources().getString(R.string.rsvp_spots_available),
                        spotsAvailable, spotsAvailable == 1 ? "" : "s");
                String includeString = includeGuestsInCap ?
                        context.getResources().getString(R.string.event_detail_rsvp_dialog_including_guests) :
                        context.getResources().getString(R.string.event_detail_rsvp_dialog_not_including_guests);
                spotsText.setText(availableString + " " + includeString);
            }
            else {
                spotsText.setVisibility(View.GONE);
            }

            // A new ArrayAdapter is made on every bind from the shared guestOptions list.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // The listener is set before the adapter and selection. A selection is turned into a
            // guest count by position, and it reports through onGuestsSelected.
            guestsSpinner.setOnItemSelectedListener(this);
            guestsSpinner.setAdapter(adapter);

            // Position equals guest count because the options start at "0", and a null count is
            // shown as 0 guests.
            int pos = selectedGuests != null ? selectedGuests : 0;
            // Setting the selection can trigger onItemSelected, since the listener was set above,
            // and that sends the count back through onGuestsSelected.
            guestsSpinner.setSelection(pos);

            showError();
        }

        /**
         * Shows the text of guest-type validation messages; if several match, the last one's text
         * remains, and without a failing result or a match the label is hidden.
         */
        void showError() {
            boolean hasError = false;

            if (rsvpValidation != null && !rsvpValidation.isValid()) {
                if (!rsvpValidation.getErrors().isEmpty()) {

                    List<ValidationMessage> messages = rsvpValidation.getErrors();

                    if (!messages.isEmpty()) {

                        for (ValidationMessage message : messages) {

                            if (message.getType().equals(RsvpValidationType.GUESTS)) {
                                if (message.getMessage() != null && !message.getMessage().isEmpty()) {
                                    errorLabel.setVisibility(View.VISIBLE);
                                    errorLabel.setText(message.getMessage());
                                    hasError = true;
                                }
                            }
                        }
                    }
                }
            }

            if (!hasError) {
                errorLabel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is used as the guest count.
            selectedGuests = position;
            listener.onGuestsSelected(selectedGuests);
        }

        /**
         * Nothing to report when the selection is cleared; the RSVP keeps its last guest count.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Organization row showing the chosen name; a click opens a single-choice dialog built from
     * organizationNames.
     */
    public class OrganizationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView selectedOrgLabel;
        private TextView requiredLabel;
        /**
         * Holder-local index, reset from selectedOrgIndex at the start of each click.
         */
        private int selectedIndex = -1;

        TextView errorLabel;

        AnswerListener listener;

        OrganizationViewHolder(View view, AnswerListener listener) {
            super(view);

            this.listener = listener;

            this.selectedOrgLabel = view.findViewById(R.id.selected_org_label);
            this.requiredLabel = view.findViewById(R.id.required_label);

            this.errorLabel = view.findViewById(R.id.error_label);
            errorLabel.setVisibility(View.GONE);

            requiredLabel.setVisibility(View.GONE);
        }

        /**
         * Linear search by id over organizations; a null id or list, or no match, gives null.
         */
        private AbridgedOrganization findOrganization(Integer orgId) {

            if (orgId == null)
                return null;

            if (organizations != null) {
                for (AbridgedOrganization org : organizations) {
                    if (org.getId().equals(orgId)) {
                        return org;
                    }
                }
            }

            return null;
        }

        /**
         * Only the first id is shown, and an id not found in organizations shows the same default
         * label as no selection.
         */
        void bind(List<Integer> selectedIds) {
            selectedOrgLabel.setOnClickListener(this);

            if (orgRepresentationRequired)
                requiredLabel.setVisibility(View.VISIBLE);

            // The click listener is set on every bind, which covers a holder that was reused.
            if (selectedIds != null && selectedIds.size() > 0) {
                AbridgedOrganization org = findOrganization(selectedIds.get(0));
                if (org != null) {
                    // indexOf finds the organization just returned by findOrganization, so the
                    // index matches that entry in organizations.
                    selectedIndex = organizations.indexOf(org);
                    selectedOrgLabel.setText(org.getName());
                    selectedOrgLabel.setContentDescription(String.format(
                            context.getResources().getString(R.string.rsvp_represented_org_dropdown),org.getName()));
                }
                else {
                    selectedOrgLabel.setText(context.getResources().getString(R.string.rsvp_represented_org_default_value));
                    selectedOrgLabel.setContentDescription(
                            context.getResources().getString(R.string.rsvp_represented_org_dropdown_no_selection));
                }
            }
            else {
                selectedOrgLabel.setText(context.getResources().getString(R.string.rsvp_represented_org_default_value));
                selectedOrgLabel.setContentDescription(
                        context.getResources().getString(R.string.rsvp_represented_org_dropdown_no_selection));
            }

            showError();
        }

        void showError() {
            boolean hasError = false;

            if (rsvpValidation != null && !rsvpValidation.isValid()) {
                if (!rsvpValidation.getErrors().isEmpty()) {

                    List<ValidationMessage> messages = rsvpValidation.getErrors();

                    if (!messages.isEmpty()) {

                        for (ValidationMessage message : messages) {

                            if (message.getType().equals(RsvpValidationType.ORG)) {
                                if (message.getMessage() != null && !message.getMessage().isEmpty()) {
                                    errorLabel.setVisibility(View.VISIBLE);
                                    errorLabel.setText(message.getMessage());
                                    hasError = true;
                                }
                            }
                        }
                    }
                }
            }


            if (!hasError) {
                errorLabel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // When representation is optional, the none entry takes picker index 0, so a picker
            // index is the organization index plus this offset; selectedOrgIndex 1 checks position
            // 2, and -1 checks the none entry. When required, -1 plus 0 leaves no item checked.
            final int offset = orgRepresentationRequired ? 0 : 1;
            // Starts from the adapter-wide selection, so the dialog reflects a choice made in an
            // earlier dialog or the saved RSVP.
            selectedIndex = selectedOrgIndex;

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.rsvp_org_picker_title))
                    .setSingleChoiceItems(organizationNames.toArray(new String[0]), selectedIndex + offset,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    final int offset = orgRepresentationRequired ? 0 : 1;
                                    // Picking none clears the adapter selection and the RSVP's
                                    // organization ids, and restores the default label.
                                    if (!orgRepresentationRequired && i == 0) {
                                        selectedOrgIndex = -1;
                                        listener.onOrganizationSelected(null);
                                        selectedOrgLabel.setText(context.getResources().getString(R.string.rsvp_represented_org_default_value));
                                        selectedOrgLabel.setContentDescription(
                                                context.getResources().getString(R.string.rsvp_represented_org_dropdown_no_selection));
                                    }
                                    else {
                                        // With optional representation, picker index 2 maps to
                                        // organization index 1.
                                        int orgIndex = i - offset;

                                        AbridgedOrganization organization = organizations.get(orgIndex);
                                        if (organization != null) {
                                            // The adapter-wide index is updated so the next dialog
                                            // opens on this choice.
                                            selectedOrgIndex = organizations.indexOf(organization);
                                            listener.onOrganizationSelected(organization.getId());
                                            selectedOrgLabel.setText(organization.getName());
                                            selectedOrgLabel.setContentDescription(String.format(
                                                    context.getResources().getString(R.string.rsvp_represented_org_dropdown),organization.getName()));
                                        }
                                    }

                                    // Each pick closes the dialog at once, so the list behaves as
                                    // a single tap chooser.
                                    dialogInterface.dismiss();
                                }
                            })
                    .create();
            // A touch outside closes the dialog without calling the item listener, so the
            // selection stays as it was.
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

            // Dialog height is estimated at 50 dp per counted item plus 60 dp of margins and
            // capped at 80% of the screen height. At density 2 with 10 items: 1000 + 120 = 1120
            // px; on a 1280 px screen the cap is 1024, so the window is set to 1024 px, while a
            // dialog under the cap keeps its own height.
            final int numItems = organizationNames.size() + (orgRepresentationRequired ? 0 : 1);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int height = dm.heightPixels;
            final float scale = dm.density;

            int itemHeight = (int)(numItems * (50 * scale));
            int margins = (int)(60 * scale);
            int alertHeight = itemHeight + margins;
            int maxHeight = (int) (height * 0.8);
            int newHeight = Math.min(alertHeight, maxHeight);

            if(alertHeight > maxHeight) {

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // The new height is applied to a copy of the current window attributes, so the
                // other attributes stay as they were.
                lp.copyFrom(alertDialog.getWindow().getAttributes());
                lp.height = newHeight;
                alertDialog.getWindow().setAttributes(lp);

            }

        }
    }

    /**
     * Shows the form schema's instructions text in the instructions header row.
     */
    public class InstructionsViewHolder extends RecyclerView.ViewHolder {
        private final TextView instructions;

        InstructionsViewHolder(View view) {
            super(view);
            this.instructions = view.findViewById(R.id.rsvp_question_instructions);
        }

        /**
         * With no form or empty instructions the text view is left unchanged.
         */
        void bind(Form form) {
            if (form != null) {
                FormSchema schema = form.getFormSchema();
                if (schema != null && schema.getInstructions() != null && !schema.getInstructions().isEmpty()) {
                    instructions.setText(schema.getInstructions());
                }
            }
        }
    }

    /**
     * Multi-choice question row: one CheckBox per allowed value, with the selected values list
     * sent to the AnswerListener on each click.
     */
    public class CheckboxViewHolder extends QuestionHolder implements View.OnClickListener {

        private LinearLayout checkboxLayout;
        /**
         * Selection for the bound question, replaced on every bind by the stored answer or a new
         * empty list.
         */
        private List<String> selectedValues;
        private List<String> optionValues;

        CheckboxViewHolder(View view, AnswerListener listener) {
            super(view, listener);

            checkboxLayout = view.findViewById(R.id.checkbox_layout);
            selectedValues = new ArrayList<>();
            optionValues = new ArrayList<>();
        }

        @Override
        public void bind(Context context, String questionId, FormProperty property, UISchemaItem item, boolean isRequired, Object answer, FormValidationResult formValidation) {
            super.bind(context, questionId, property, item, isRequired, answer, formValidation);

            // Holders are reused, so boxes and option values from the previous question are removed
            // before new ones are added.
            checkboxLayout.removeAllViews();
            optionValues.clear();

            // The checkbox hint is set on every bind, whatever the stored answer.
            titleLabel.setHint(context.getString(R.string.rsvp_question_checkbox));

            if (property != null && item != null) {
                // A list answer is used as the selection without a copy being made here, and
                // clicks then add to or remove from that same list.
                if (answer instanceof List) {
                    selectedValues = (List<String>) answer;
                } else {
                    selectedValues = new ArrayList<>();
                }

                FormPropertyItem formPropertyItem = property.getItem();
                if (formPropertyItem != null) {

                    final List<String> values = formPropertyItem.getValues();
                    if (values != null && values.size() > 0) {
                        for (int i = 0; i < values.size(); i++) {
                            final String optionValue = values.get(i);
                            optionValues.add(optionValue);

                            CheckBox box = new CheckBox(context);
                            // The view id equals the option index, which onClick compares to find
                            // the clicked box.
                            box.setId(i);
                            box.setTag("cbox_option_" + i);
                            box.setText(optionValue);

                            checkboxLayout.addView(box);

                            box.setPadding(10, 12, 8, 12);

                            // Reset first, since the box is checked only when its value is in the
                            // current selection.
                            box.setChecked(false);
                            if (selectedValues != null && selectedValues.contains(optionValue)) {
                                box.setChecked(true);
                            }

                            box.setGravity(Gravity.TOP);
                            box.setOnClickListener(this);
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Walks the boxes in the parent layout; child i lines up with optionValues at i
            // because both were filled in the same loop in bind.
            LinearLayout lin = (LinearLayout) v.getParent();
            for(int i = 0; i < lin.getChildCount(); i++) {
                CheckBox cb = (CheckBox) lin.getChildAt(i);
                String optionValue = optionValues.get(i);

                // A click flips the clicked box's value in the selection, adding it when absent
                // and removing it when present, and keeps the box's check in step.
                if(v.getId() == cb.getId()) {
                    if (!selectedValues.contains(optionValue)) {
                        selectedValues.add(optionValue);
                        cb.setChecked(true);
                    }
                    else
                    {
                        selectedValues.remove(optionValue);
                        cb.setChecked(false);
                    }

                    break;
                }
            }

            // Unchecking the last box clears the answer instead of storing an empty list, so the
            // empty-response rules in updateChangedState apply.
            if (selectedValues.isEmpty()) {
                callback.onAnswerCleared(questionId);
            }
            else {
                callback.onAnswerChanged(questionId, selectedValues);
            }
        }
    }

}
