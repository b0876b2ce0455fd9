/*
 * Shows a message row and moves focus to it. The RsvpListener is told the message was shown only
 * when neither validation result is present.
 */
package app.rsvp.form;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.validation.FormValidationResult;
import com.telbelio.corq.dao.model.validation.RsvpValidationResult;

public class MessageHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    private RsvpListener callback;
    public MessageHolder(View itemView, RsvpListener callback) {
        super(itemView);
        this.callback = callback;
        titleView = itemView.findViewById(R.id.rsvp_message_title);
    }

    /**
     * A null message leaves the previous title text in place, but the view still takes focus.
     */
    public void showMessage(FormValidationResult responseErrors, RsvpValidationResult submitErrors, String message){
        if(message != null){
            titleView.setText(message);
        }
        titleView.requestFocus();
        // With either error object present, onMessageShown is not called.
        if(submitErrors == null && responseErrors == null){
            callback.onMessageShown(message);
        }
    }
}
