/*
 * Shows an error-count banner with an icon glyph drawn in a font loaded from assets. It counts
 * submit errors plus per-question errors, renders the count into a localized string, and passes
 * that text, prefixed with the status, to the RsvpListener.
 */
package app.rsvp.form;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.rsvp.Form;
import com.telbelio.corq.dao.model.validation.FormValidationResult;
import com.telbelio.corq.dao.model.validation.RsvpValidationResult;

public class SummaryHolder extends RecyclerView.ViewHolder {
    private final TextView summaryList;
    private final TextView summaryIcon;
    private final RsvpListener callback;
    public SummaryHolder(View itemView, RsvpListener callback) {
        super(itemView);
        this.callback = callback;
        summaryList = itemView.findViewById(R.id.error_summary_list);
        summaryIcon = itemView.findViewById(R.id.error_summary_icon);
        Typeface solid = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/font_awesome_pro_solid.otf");
        summaryIcon.setTypeface(solid);

    }

    /**
     * Each result adds to the count only when it is present and reports itself invalid. For
     * example, 2 submit errors plus 1 question entry give 3.
     */
    public void showSummary(Form form, FormValidationResult formErrors, RsvpValidationResult errors, String status){
        int errorCount = 0;
        if(errors != null && !errors.isValid()){
            errorCount += errors.getErrors().size();
        }
        if(formErrors != null && !formErrors.isValid()){
            errorCount += formErrors.getQuestionErrors().size();
        }
        summaryIcon.setText("\uf071");
        // The second format argument is the plural suffix: a count of 1 gives "", and 0 or 3 give
        // "s".
        String summary = String.format(itemView.getContext().getString(R.string.rsvp_error_summary), errorCount, errorCount ==1 ? "" : "s");
        summaryList.setText(summary);
        // status is concatenated directly in front of the summary, with no separator added.
        callback.onErrorSummary(status + summary);
    }
}
