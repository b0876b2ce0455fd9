/*
 * Dialog fragment that shows one icon glyph from a bundled icon font above a message; the caller
 * sets status and message before show, and onCreateView reads them when the view is built.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.telbelio.collegiatelink.R;

public class OverlayDialogFragment extends DialogFragment {

    /**
     * Any value other than "waiting", compared case-insensitively, gets the success color and
     * glyph.
     */
    public String status = "success";
    public String message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_overlay, container, false);
        // The window is made transparent and untitled so only the inflated layout shows; the check
        // skips this when there is no dialog window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        TextView iconText = v.findViewById(R.id.overlay_icon);
        TextView messageText = v.findViewById(R.id.overlay_message);

        // The typeface is loaded from assets on each view creation, and the glyph codes below are
        // characters of this font.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font_awesome_pro_solid.otf");
        iconText.setTypeface(tf);
        iconText.setTextColor(status.equalsIgnoreCase("waiting") ?
                ResourcesCompat.getColor(getResources(), R.color.overlay_icon_waiting, null) :
                ResourcesCompat.getColor(getResources(), R.color.overlay_icon_success, null));
        // The same status test that chose the color chooses the glyph code.
        iconText.setText(status.equalsIgnoreCase("waiting") ? "\uf017" : "\uf058");
        messageText.setText(message);
        return v;
    }
}
