/*
 * Screen for a single institution passed in at creation, offering two ways forward: a button that
 * opens the events map and a button that pops the back stack to the previous screen. newInstance
 * stores the institution as a Parcelable argument, onCreate reads it back, and onCreateView shows
 * its name. The view also sets up the icon glyphs and accessibility text, and records an analytics
 * view event. Both buttons, and pausing, close the soft keyboard first.
 */
package app.campus.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.mobile.navigation.NavigationListener;
import com.telbelio.corq.mobile.utility.FontService;
import com.telbelio.corq.service.AnalyticsEvent;

import analytics.AnalyticsService;
import app.base.BaseFragment;
import app.ui.ImageHelper;

public class NotPartnerFragment extends BaseFragment {
    public final String logTag = getClass().getSimpleName();

    private ImageView backgroundImage;

    private TextView partnerNameText;
    private TextView partnerTitleText;

    private TextView findEventsIcon;
    private TextView findEventsText;
    private Button findEventsButton;

    private TextView findNearbyIcon;
    private TextView findNearbyText;
    private Button findNearbyButton;

    private Institution institution;

    private NavigationListener navigationListener;

    private void hideKeyboard() {
        // With nothing focused there is no keyboard to hide; getActivity must be non-null, so the
        // fragment must be attached.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

    public static NotPartnerFragment newInstance(Institution institution) {
        NotPartnerFragment fragment = new NotPartnerFragment();
        Bundle bundle = new Bundle();
        // The "Institution" key must match the one read in onCreate.
        bundle.putParcelable("Institution", institution);
        fragment.setArguments(bundle);
        return fragment;
    }

    public NotPartnerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same host contract as the campus screens: the activity must implement
        // NavigationListener.
        if (context instanceof NavigationListener) {
            navigationListener = (NavigationListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the institution stays null, so the fragment must be built through
        // newInstance before onCreateView runs.
        if (getArguments() != null) {
            institution = getArguments().getParcelable("Institution");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_not_apartner, container, false);

        backgroundImage = view.findViewById(R.id.campus_background);
        ImageHelper.loadLowResPlaceholder(getContext(), backgroundImage);

        partnerNameText = view.findViewById(R.id.not_campus_partner_name);
        partnerTitleText = view.findViewById(R.id.not_campus_partner_title);

        findEventsIcon = view.findViewById(R.id.not_campus_partner_find_events_icon);
        findEventsText = view.findViewById(R.id.not_campus_partner_find_events_text);
        findEventsButton = view.findViewById(R.id.not_campus_partner_find_events);

        findNearbyIcon = view.findViewById(R.id.not_campus_partner_find_nearby_icon);
        findNearbyText = view.findViewById(R.id.not_campus_partner_find_nearby_text);
        findNearbyButton = view.findViewById(R.id.not_campus_partner_find_nearby);

        partnerNameText.setText(institution.getName());
        // The name view speaks the name and title together, and the title is hidden from
        // accessibility so screen readers do not read it twice.
        partnerNameText.setContentDescription(institution.getName() + " " + partnerTitleText.getText());
        partnerTitleText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        FontService fs = FontService.getInstance();

        // Each icon is a character from an icon font and is paired with the typeface that contains
        // it.
        findEventsIcon.setText("\uf3c5");
        findEventsIcon.setTypeface(fs.getTypeface(FontService.AppFont.FONT_AWESOME_SOLID));

        findNearbyIcon.setText("\uf21f");
        findNearbyIcon.setTypeface(fs.getTypeface(FontService.AppFont.ION_ICONS));

        // Each button takes its spoken description from the label text beside it.
        findEventsButton.setContentDescription(findEventsText.getText());
        findEventsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                navigationListener.navigateTo("EventMap");
            }
        });

        findNearbyButton.setContentDescription(findNearbyText.getText());
        findNearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Returns to whichever screen added this one to the back stack.
                getFragmentManager().popBackStack();
            }
        });

        // Recorded each time the view is built, including on return from the back stack.
        AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewNotACampus);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes a keyboard left open by an earlier text field when the screen is paused.
        hideKeyboard();
    }

}
