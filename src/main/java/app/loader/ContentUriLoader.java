/*
 * Supplies Glide with thumbnail input streams for media-store image URIs. handles admits only such
 * URIs. buildLoadData makes a fetcher only when the requested size counts as a thumbnail size, and
 * returns null for any other size. The nested Factory passes its context to each new loader, and
 * the loader keeps only the application context.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * Loads data from a content {@link Uri}.
 *
 */
public class ContentUriLoader implements ModelLoader<Uri, InputStream> {

    private final Context  context;

    public ContentUriLoader(Context context) {
        // Keeping the application context means a loader built from an Activity does not hold on
        // to that Activity.
        this.context = context.getApplicationContext();
    }
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull Uri model, int width, int height,
                                               @NonNull Options options) {
        LoadData<InputStream> result = null;
        // Both dimensions go to MediaStoreUtil.isThumbnailSize; for larger sizes no fetcher is
        // built and the method returns null.
        if (MediaStoreUtil.isThumbnailSize(width, height)) {
            // The cache key is the Uri itself, so two requests for the same Uri share a key.
            result = new LoadData<InputStream>(new ObjectKey(model), ThumbFetcher.buildImageFetcher(context, model));
        }
        return result;
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // Only URIs accepted by MediaStoreUtil.isMediaStoreImageUri reach buildLoadData.
        return MediaStoreUtil.isMediaStoreImageUri(model);
    }

    /**
     * The default factory for {@link ContentUriLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {

        private final Context context;

        /**
         * The context is stored as given; the loader's constructor is what switches to the
         * application context.
         */
        public Factory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Every build call creates a fresh loader; the factory holds no other state.
            return new ContentUriLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
