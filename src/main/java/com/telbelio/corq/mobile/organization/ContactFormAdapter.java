/*
 * Feeds a RecyclerView with an optional header row followed by one row per question of a parsed
 * Form. The question order, properties, required ids and UI widgets all come from the form's
 * schemas. The header is either a message about the organization or, once setValidationResult
 * supplies a result, an error summary; updateItemTypes rebuilds that choice, and every question
 * position is shifted by the header count. Question holders report edits back through the
 * AnswerListener methods, which write into one FormResponses that getFormResponses hands to the
 * caller for validation and submission.
 */
package com.telbelio.corq.mobile.organization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.EventRSVPResponse;
import com.telbelio.corq.dao.model.Organization;
import com.telbelio.corq.dao.model.rsvp.Form;
import com.telbelio.corq.dao.model.rsvp.FormProperty;
import com.telbelio.corq.dao.model.rsvp.FormResponses;
import com.telbelio.corq.dao.model.rsvp.UISchemaItem;
import com.telbelio.corq.dao.model.validation.FormValidationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.rsvp.form.DropdownHolder;
import app.rsvp.form.SummaryHolder;
import app.rsvp.form.RsvpListener;
import app.rsvp.form.MessageHolder;
import app.rsvp.form.TextAreaHolder;
import app.rsvp.form.EditHolder;
import app.rsvp.form.AnswerListener;
import app.rsvp.form.QuestionHolder;

// View types: 0 text, 1 text area, 2 dropdown, 3 error summary, 4 message
class ContactFormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AnswerListener {

    /**
     * Number of header rows, refreshed only inside getItemCount; getItemViewType and
     * onBindViewHolder subtract it from a position to find the question index, so they use the
     * value from the last count.
     */
    private int headerCount = 0;
    /**
     * True while the organization message should head the list; set in the constructor and turned
     * off for good once a validation result is shown.
     */
    private boolean showMessage = false;
    private String messageText;

    private Context context;
    private Organization organization;
    private Form form;
    private FormResponses formResponses;
    private FormValidationResult validationResult;

    private List<String> questionOrder;
    private Map<String, FormProperty> properties;
    private Map<String, UISchemaItem> uiItems;
    private List<String> requiredQuestions;
    private List<Integer> headerTypes;

    private RsvpListener listener;

    public ContactFormAdapter(
            Context context, Organization organization, Form form, FormResponses formResponses) {

        this.context = context;
        this.form = form;
        this.formResponses = formResponses;
        this.organization = organization;

        // A null FormResponses is replaced so the answer callbacks always have a target; otherwise
        // the caller's instance is kept, so the caller sees every answer.
        if (formResponses == null) {
            this.formResponses = new FormResponses();
        }

        // Each schema part is copied into a field only when present; a missing part leaves its
        // field null, and the lookups in getItemViewType and onBindViewHolder check for null
        // before use.
        if (form != null) {
            if (form.getUiSchema().getOrder() != null) {
                this.questionOrder = form.getUiSchema().getOrder();
            }
            if (form.getFormSchema().getProperties() != null) {
                this.properties = form.getFormSchema().getProperties();
            }
            if (form.getFormSchema().getRequired() != null) {
                this.requiredQuestions = form.getFormSchema().getRequired();
            }
            if (form.getUiSchema().getItems() != null) {
                this.uiItems = form.getUiSchema().getItems();
            }
        }

        // The message is the resource string, a space and the organization name, for example the
        // resource text followed by " Chess Club"; without an organization the words "this
        // organization" are used.
        messageText = context.getString(R.string.contact_org_message);
        messageText += " ";
        messageText += organization != null ? organization.getName() : "this organization";
        showMessage = true;

        updateItemTypes();
    }

    /**
     * A validation result wins over the message: with a result the single header is the error
     * summary (3); otherwise the message (4) shows only while showMessage is true. Because a
     * result clears showMessage, a later null result leaves no header row, and every question
     * moves up one position.
     */
    private void updateItemTypes() {
        headerTypes = new ArrayList<>();
        if (validationResult != null) {
            showMessage = false;
            headerTypes.add(3);
        } else if (showMessage) {
            headerTypes.add(4);
        }
    }

    /**
     * Called by the question holders created in onCreateViewHolder when an answer is emptied;
     * drops the stored answer for that question id.
     */
    @Override
    public void onAnswerCleared(String questionId) {
        formResponses.removeResponseForQuestion(questionId);
    }

    /**
     * Records a holder's new answer under its question id; the activity later reads it through
     * getFormResponses.
     */
    @Override
    public void onAnswerChanged(String questionId, Object answer) {
        formResponses.updateResponseForQuestion(questionId, answer);
    }

    public FormResponses getFormResponses() {
        return this.formResponses;
    }

    @Override
    public int getItemCount() {
        // Rows are counted from questionOrder, one per question. With a form but no properties
        // there are 0 rows, including headers; with no form or no order there is only the header
        // row.
        int count = headerTypes.size();
        headerCount = count;
        if (form != null) {
            if (form.getFormSchema().getProperties() != null) {
                // Example: one header and an order of three questions gives 4 rows, with positions
                // 1 to 3 mapping to questions 0 to 2.
                count = (questionOrder != null ? questionOrder.size() : 0) + headerCount;
            } else {
                count = 0;
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerTypes.size()) {
            return headerTypes.get(position);
        } else {
            String questionId = null;
            if (questionOrder != null) {
                // Position minus header count gives the question index; for example, position 2
                // with one header reads questionOrder[1].
                questionId = questionOrder.get(position - headerCount);
            }
            if (questionId != null && uiItems != null) {
                UISchemaItem uiItem = uiItems.get(questionId);
                if (uiItem != null && uiItem.getWidget() != null) {
                    // The widget picks the row layout: SELECT becomes the dropdown type 2,
                    // TEXTAREA type 1, and any other widget the text type 0.
                    switch(uiItem.getWidget()) {
                        case SELECT:
                            return 2;
                        case TEXTAREA:
                            return 1;
                        default:
                            return 0;
                    }
                }
            }
        }
        // With no order, UI item or widget, the question falls back to a plain text row.
        return 0;
    }

    /**
     * A result shows the error summary header and null removes it; the whole list is redrawn
     * because the header count can change and shift every question.
     */
    public void setValidationResult(FormValidationResult result) {
        this.validationResult = result;
        updateItemTypes();
        notifyDataSetChanged();
    }

    /**
     * Summary and message holders receive this listener when they are created, so it must be set
     * before the first header row is built.
     */
    public void setListener(RsvpListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String questionId = null;
        boolean required = false;
        Object answer = null;
        UISchemaItem uiItem = null;
        FormProperty property = null;

        // Header rows skip the lookup, leaving every question value null.
        if (position >= headerTypes.size() && questionOrder != null && questionOrder.size() > 0) {
            questionId = questionOrder.get(position - headerCount);
            if (questionId != null) {
                property = properties != null ? properties.get(questionId) : null;
                uiItem = uiItems != null ? uiItems.get(questionId) : null;
                required = requiredQuestions != null && requiredQuestions.contains(questionId);
                answer = formResponses != null ? formResponses.getResponseForQuestion(questionId) : null;
            }
        }

        // A question row binds only when both its property and UI item exist; otherwise the holder
        // is left unbound.
        if (holder instanceof QuestionHolder) {
            QuestionHolder qHolder = (QuestionHolder)holder;
            if (property != null && uiItem != null) {
                qHolder.bind(context, questionId, property, uiItem, required, answer, validationResult);
            }
        } else if (holder instanceof SummaryHolder) {
            String errorMessage = context.getResources().getString(R.string.contact_org_err_message);
            SummaryHolder summaryHolder = (SummaryHolder)holder;
            summaryHolder.showSummary(form, validationResult, null, errorMessage);
        } else if (holder instanceof MessageHolder) {
            MessageHolder messageHolder = (MessageHolder)holder;
            messageHolder.showMessage(validationResult, null, messageText);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        // Question holders get this adapter as their AnswerListener so edits reach formResponses;
        // the summary and message holders get the RsvpListener instead.
        switch(viewType) {
            case 1: {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.form_question_item_textarea, parent, false);
                viewHolder = new TextAreaHolder(v, this);
                break;
            }
            case 2: {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.form_question_item_dropdown, parent, false);
                viewHolder = new DropdownHolder(this.context, v, this);
                break;
            }
            case 3: {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.form_item_error_summary, parent, false);
                viewHolder = new SummaryHolder(v, listener);
                break;
            }
            case 4: {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.form_item_rsvp_message, parent, false);
                viewHolder = new MessageHolder(v, listener);
                break;
            }
            default: {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.form_question_item_text, parent, false);
                viewHolder = new EditHolder(v, this);
                break;
            }
        }
        return viewHolder;
    } // onCreateViewHolder

    /**
     * This callback and the two below are left empty; the adapter acts only on onAnswerChanged and
     * onAnswerCleared.
     */
    @Override
    public void onResponseReceived(EventRSVPResponse rsvpResponse) {
    }

    @Override
    public void onGuestsSelected(Integer guests) {
    }

    @Override
    public void onOrganizationSelected(Integer organizationId) {
    }

} // End of ContactFormAdapter
