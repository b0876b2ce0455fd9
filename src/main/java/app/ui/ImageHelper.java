package app.ui;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.mobile.AppController;

import com.bumptech.glide.request.RequestOptions;

public class ImageHelper {

    /**
     * normalizeImageUrl
     *
     * Switches the URL to https and rewrites legacy image hosts to their current ones.
     *
     * @param url
     * @return fixed url
     */
    public static String normalizeImageUrl(String url) {
        // If the schema of this URL is http, change to https
        if (url != null && !url.isEmpty()) {
            // Every "http:" in the string is replaced, including ones inside query values. An
            // existing "https:" has no "http:" inside it and stays as it is.
            url = url.replace("http:", "https:");
            url = url.replace("images.old-host.example", "images.new-host.example");
            // Only the host directly after "//" is rewritten. "edge-images.cdn-host.example" has
            // "-" before the match, so a URL that was already rewritten is not rewritten again.
            if (url.contains("//images.cdn-host.example")) {
                url = url.replace("images.cdn-host.example", "edge-images.cdn-host.example");
            }
        }
        // A null or empty url is returned as it is.
        return url;
    }

    /**
     * Returns the URL unchanged.
     */
    public static String passThrough(String url) {
        return url;
    }

    /**
     * Set the placeholder to the low res placeholder, scaled to the size of the device display
     */
    public static void loadLowResPlaceholder(Context context, ImageView boundImageView) {
        // FIXME: hardcoded placeholder image and dimensions
        int displayWidth = (int) AppController.getScreenWidth();
        int displayHeight = (int) AppController.getScreenHeight();
        // These constants give the placeholder's aspect ratio of 3872:2592.
        int originalHeight = 2592;
        int originalWidth = 3872;
        // If the display is in portrait orientation, keep the height and scale width accordingly
        // If the display is in landscape orientation, keep the width and scale height accordingly
        if (displayHeight > displayWidth) {
            // In portrait, 1080x1920 becomes 1920/2592*3872 = 2868.1, truncated to 2868 wide. In
            // landscape, 1920x1080 becomes 1920/3872*2592 = 1285 high. A square display takes the
            // landscape branch.
            displayWidth = (int) (displayHeight / (double) originalHeight * originalWidth);
        } else {
            displayHeight = (int) (displayWidth / (double) originalWidth * originalHeight);
        }
        Glide.with(context)
                .load(R.drawable.path_low_res)
                .override(displayWidth, displayHeight)
                .apply(new RequestOptions().centerCrop())
                .into(boundImageView);
    }
}
