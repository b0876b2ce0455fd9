/*
 * Shows a single-choice question as a tappable label that opens a list dialog. bind records the
 * saved answer and the required flag, and it wires the click listener only when the property lists
 * values. onClick builds an AlertDialog from those values. For optional questions it first inserts
 * a "No value selected" entry, and picking that entry clears the answer through the callback. Any
 * other pick reports the new value and updates the label. selectedValue, options and required are
 * shared by bind, onClick and the dialog's item listener.
 */
package app.rsvp.form;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.rsvp.FormProperty;
import com.telbelio.corq.dao.model.rsvp.UISchemaItem;
import com.telbelio.corq.dao.model.validation.FormValidationResult;

import java.util.ArrayList;
import java.util.List;

public class DropdownHolder extends QuestionHolder implements View.OnClickListener{
    private Context context;
    private List<String> options;
    private TextView selectedValueLabel;
    private LinearLayout questionLayout;
    /**
     * Null means no answer is chosen. The dialog listener keeps it in step with the label so that
     * the next click pre-checks the right item.
     */
    private String selectedValue;
    /**
     * Set on every bind. It decides the initial checked index, whether the clearing entry is
     * offered, and whether picking it clears the answer.
     */
    private boolean required = false;
    public DropdownHolder(Context context, View itemView, AnswerListener callback) {
        super(itemView, callback);
        this.context = context;
        questionLayout = itemView.findViewById(R.id.question_layout);
        selectedValueLabel = itemView.findViewById(R.id.selected_value_label);
        options = new ArrayList<>();
    }
    @Override
    public void bind(Context context, String key, FormProperty property, UISchemaItem uiSchemaItem, boolean isRequired, Object data, FormValidationResult errors){
        super.bind(context, key, property, uiSchemaItem, isRequired, data, errors);
        this.required = isRequired;
        titleLabel.setHint((context.getString(R.string.rsvp_question_dropdown)));
        if(property == null || uiSchemaItem == null){
            return;
        }
        // Only String data counts as a saved answer; null or any other type shows the prompt
        // instead.
        if(data instanceof String){
            selectedValue = (String) data;
            selectedValueLabel.setText(selectedValue);
        }else{
            selectedValue = null;
            selectedValueLabel.setText("Please select a value");
        }

        // The click listener is attached only when the property has at least one value, so a null
        // or empty value list leaves the label inert.
        if(property.getValues() != null && property.getValues().size() > 0){
            options = property.getValues();
            selectedValueLabel.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if(options != null) {
            // With no saved answer, a required question starts with nothing checked (-1), and an
            // optional one checks index 0, which becomes the inserted clearing entry.
            int checkedIndex = required ? -1 : 0;
            if(selectedValue != null){
                checkedIndex = options.indexOf(selectedValue);
            }
            // The contains check keeps later clicks from inserting the entry again. The +1 covers
            // the shift from the insert: with [A, B, C] and "B" saved, indexOf gives 1, and after
            // the insert "B" sits at 2.
            if(!required && !options.contains("No value selected")) {
                options.add(0, "No value selected");
                if(selectedValue != null){
                    checkedIndex+=1;
                }
            }
            Dialog dialog = new AlertDialog.Builder(context)
                .setTitle("Select a value:")
                .setSingleChoiceItems(options.toArray(new String[0]), checkedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // i indexes the list as shown, so for optional questions index 0 is the
                    // clearing entry.
                    String newValue = options.get(i);
                    if(!required && newValue.equalsIgnoreCase("No value selected")) {
                        callback.onAnswerCleared(questionId);
                        selectedValue = null;
                        selectedValueLabel.setText("Please select a value");
                    } else {
                        callback.onAnswerChanged(questionId, newValue);
                        selectedValue = newValue;
                        selectedValueLabel.setText(newValue);
                    }
                    dialogInterface.dismiss();
                }
            }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // Example: a required question with 5 options at density 2.0 gives 5 × 100 px of items
            // plus 120 px of padding, so 620 px. On a 2000 px screen the cap is 1600 px, and the
            // window is left at its own size.
            int count = options.size() + (required ? 0 : 1);
            // Get the display metrics
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenHeight = displayMetrics.heightPixels;

            // Define an estimated height for each list item (in pixels)
            float itemHeight = 50 * displayMetrics.density; // 50dp converted to pixels
            float padding = 30 * displayMetrics.density * 2; // 30dp padding on top and bottom

            // Calculate the total desired height
            int desiredHeight = (int) (itemHeight * count) + (int) padding;
            int maxHeight = (int) (screenHeight * 0.8); // 80% of screen height

            // Set the window height within the bounds
            int dialogHeight = Math.min(desiredHeight, maxHeight);
            // The window height is overridden only when the estimate exceeds the 80% cap;
            // otherwise the dialog sizes itself.
            if(desiredHeight > maxHeight) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.height = dialogHeight;
                dialog.getWindow().setAttributes(layoutParams);
            }
        }
    }

}
