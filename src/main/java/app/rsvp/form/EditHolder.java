/*
 * Binds a single-line free-text question to an EditText. Every text change is reported back
 * through the AnswerListener, keyed by the current questionId. An empty field is reported as a
 * cleared answer, not an empty string.
 */
package app.rsvp.form;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.rsvp.FormProperty;
import com.telbelio.corq.dao.model.rsvp.UISchemaItem;
import com.telbelio.corq.dao.model.validation.FormValidationResult;

public class EditHolder extends QuestionHolder {
    private EditText editText;
    public EditHolder(View itemView, AnswerListener callback) {
        super(itemView, callback);
        editText = itemView.findViewById(R.id.edit_answer);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The watcher reads questionId when it fires, not when it is registered. A recycled holder
        // therefore reports under the key from its latest bind, provided super.bind has set that
        // key before setText runs.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newValue = editable.toString();
                // An empty field maps to onAnswerCleared, so an empty string is never stored as an
                // answer.
                if(newValue.isEmpty()){
                    callback.onAnswerCleared(questionId);
                }else{
                    callback.onAnswerChanged(questionId, newValue);
                }
            }
        });
    }
    @Override
    public void bind(Context context, String key, FormProperty property, UISchemaItem uiSchemaItem, boolean isRequired, Object data, FormValidationResult errors){
        super.bind(context, key, property, uiSchemaItem, isRequired, data, errors);
        if(property != null && uiSchemaItem != null){
            // setText fires the watcher, so a bound saved answer is reported again as a change, and
            // an unanswered question as cleared.
            if(data != null){
                editText.setText(data.toString());
            }else{
                editText.setText("");
                editText.setHint(uiSchemaItem.getPlaceholder());
            }
        }
        // Runs even when property or uiSchemaItem is null, so the title always carries the
        // text-question hint.
        titleLabel.setHint((context.getString(R.string.rsvp_question_text)));
    }

}
