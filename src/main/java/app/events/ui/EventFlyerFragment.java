/*
 * Shows one event's flyer image on its own screen. newInstance stores the image URL in the
 * arguments, and onCreate reads it back. onCreateView asks Glide for a copy sized to the screen
 * width and shows the host's progress indicator until the request listener or onDetach hides it.
 * The host activity must implement NavigationListener; onAttach stores it and onDetach drops it,
 * which is why each use checks it for null. While this screen is shown the options menu is emptied
 * and the title blanked, and the image request is released when the view is destroyed.
 */
package app.events.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.mobile.navigation.NavigationListener;
import com.telbelio.corq.service.AnalyticsEvent;

import analytics.AnalyticsService;
import app.ui.DialogHelper;
import com.bumptech.glide.request.target.Target;
import app.base.BaseFragment;
import com.bumptech.glide.request.RequestListener;

public class EventFlyerFragment extends BaseFragment {
    private ImageView flyerImage;
    private String imageUrl;
    private NavigationListener navigationListener;

    public EventFlyerFragment() {

    }

    /**
     * The URL travels in the arguments bundle under the key "url", so it is still there when the
     * fragment is recreated; onCreate reads the same key.
     */
    public static EventFlyerFragment newInstance(String eventImageUrl) {
        EventFlyerFragment fragment = new EventFlyerFragment();

        Bundle args = new Bundle();
        args.putString("url", eventImageUrl);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every loading call below goes through this listener, so a host without it is rejected as
        // soon as the fragment attaches.
        if (context instanceof NavigationListener) {
            navigationListener = (NavigationListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageUrl = getArguments().getString("url");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_flyer_image, container, false);

        flyerImage = view.findViewById(R.id.event_flyer_image);
        // The whole display's pixel width is used because the view has not been measured yet. For
        // example, a 1080-pixel-wide display requests maxwidth=1080.
        int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        if (navigationListener != null) {
            // Progress is shown before the request starts. The listener hides it when the image
            // arrives or fails, and onDetach hides it whenever the fragment leaves.
            navigationListener.showLoading();
        }

        // The size preset and the width are appended to the stored URL as query parameters.
        Glide.with(this)
                .load(imageUrl + "?preset=med-h&maxwidth=" + deviceWidth)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e,
                                                Object model,
                                                Target<Drawable> target,
                                                boolean isFirstResource) {
                        Log.d("EVENT_FLYER", String.format("Unable to download image with url: %s", imageUrl));
                        if (navigationListener != null) {
                            navigationListener.hideLoading();
                        }
                        // The dialog is built on getContext(), which is the host activity while
                        // the fragment is attached.
                        DialogHelper.showInfoDialog(getContext(),
                                getString(R.string.err_fetching_iamge_title),
                                getString(R.string.err_fetching_image_message));
                        // Returning false in both callbacks lets Glide carry on with its default
                        // handling, so on success the image is still set into flyerImage.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource,
                                                   Object model,
                                                   Target<Drawable> target,
                                                   DataSource dataSource,
                                                   boolean isFirstResource) {
                        if (navigationListener != null) {
                            navigationListener.hideLoading();
                        }
                        return false;
                    }
                })
                .into(flyerImage);


        // The view is counted each time the view is created, whether or not the image later loads.
        AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewEventHeaderPhoto);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (navigationListener != null) {
            navigationListener.hideLoading();
            navigationListener = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            // Clearing drops items added by the activity or other fragments, so the flyer has an
            // empty toolbar.
            menu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty title leaves only the image on screen.
        getActivity().setTitle("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels any pending load and releases the image held for flyerImage. The image is loaded
        // only in onCreateView, so it is kept while the screen is merely stopped.
        Glide.with(this).clear(flyerImage);
    }
}
