/*
 * Base view holder for one form question. bind stores the question key, resets the error label,
 * toggles the required marker, and fills the description and title from the FormProperty. It then
 * shows any validation errors for this key. Subclasses call super.bind first and then bind their
 * own input, so questionId is already set when their listeners fire.
 */
package app.rsvp.form;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.rsvp.FormProperty;
import com.telbelio.corq.dao.model.rsvp.UISchemaItem;
import com.telbelio.corq.dao.model.validation.FormValidationResult;

public class QuestionHolder extends RecyclerView.ViewHolder {
    /**
     * Receives the answers that subclasses report, keyed by questionId.
     */
    protected AnswerListener callback;
    protected String questionId;
    protected TextView titleLabel;
    TextView descriptionLabel;
    TextView requiredLabel;
    TextView errorLabel;
    protected QuestionHolder(View itemView, AnswerListener callback) {
        super(itemView);
        this.callback = callback;
        requiredLabel = itemView.findViewById(R.id.required_label);
        titleLabel = itemView.findViewById(R.id.title_label);
        descriptionLabel = itemView.findViewById(R.id.description_label);
        errorLabel = itemView.findViewById(R.id.error_label);
    }

    /**
     * property must be non-null here, because getDescription and getTitle are called on it
     * unguarded.
     */
    public void bind(Context context, String key, FormProperty property, UISchemaItem uiSchemaItem, boolean isRequired, Object data, FormValidationResult errors){
        questionId = key;
        // Clearing the error first stops a recycled holder from keeping the previous question's
        // error when the new one has none.
        errorLabel.setVisibility(View.GONE);
        errorLabel.setText("");
        requiredLabel.setVisibility(isRequired ? View.VISIBLE : View.GONE);
        if(property.getDescription() != null){
            descriptionLabel.setText(property.getDescription());
            descriptionLabel.setVisibility(View.VISIBLE);
        }else{
            descriptionLabel.setVisibility(View.GONE);
        }
        // A missing title shows the literal "No title".
        titleLabel.setText(property.getTitle() != null ? property.getTitle() : "No title");
        showErrors(errors);

    }
    /**
     * Shows an error only when the result has an entry for this questionId and that entry formats
     * to a non-empty message. Otherwise the label stays hidden, as bind left it.
     */
    void showErrors(FormValidationResult errors){
        if(errors != null && errors.getQuestionErrors() != null && !errors.getQuestionErrors().isEmpty()){
            if(errors.getQuestionErrors().containsKey(questionId)){
                String message = errors.formatQuestionErrors(questionId);
                if(!message.isEmpty()){
                    errorLabel.setVisibility(View.VISIBLE);
                    errorLabel.setText(message);
                }
            }
        }
    }
}
