/*
 * Binds a multi-line free-text question to an EditText. Each change is reported through the
 * AnswerListener under the current questionId, and emptying the field reports the answer as
 * cleared. Saved answers must arrive as String data.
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

public class TextAreaHolder extends QuestionHolder {

    private EditText textArea;
    public TextAreaHolder(View itemView, AnswerListener callback) {
        super(itemView, callback);
        textArea = itemView.findViewById(R.id.textarea_answer);
        textArea.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The watcher looks up questionId each time it fires, so it follows whichever key the most
        // recent bind set.
        textArea.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null Editable is ignored, so no callback fires at all for it.
                if(editable != null){
                    String newValue = editable.toString();
                    if(newValue.isEmpty()){
                        callback.onAnswerCleared(questionId);
                    }else{
                        callback.onAnswerChanged(questionId, newValue);
                    }
                }
            }
        });
    }
    @Override
    public void bind(Context context, String key, FormProperty property, UISchemaItem uiSchemaItem, boolean isRequired, Object data, FormValidationResult errors){
        super.bind(context, key, property, uiSchemaItem, isRequired, data, errors);
        // setText fires the watcher above, so binding a saved answer reports it again through
        // onAnswerChanged, and an unanswered question through onAnswerCleared.
        if(property != null && uiSchemaItem != null){
            if(data != null){
                // The data is cast rather than converted, so a non-null answer of any type other
                // than String throws ClassCastException here.
                String text = (String)data;
                textArea.setText(text);
            }else{
                textArea.setText("");
                textArea.setHint(uiSchemaItem.getPlaceholder());
            }
        }
        // This hint is set outside the null guard, so it applies to every bound question.
        titleLabel.setHint((context.getString(R.string.rsvp_question_text)));
    }

}
