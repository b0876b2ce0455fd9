package app.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

/**
 * Loads thumbnail {@link InputStream}s for {@link Uri}s.
 */
public class ThumbnailUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public ThumbnailUriLoader(Context context) {
        // Only the application context is kept, so the loader does not hold the caller's context.
        this.context = context.getApplicationContext();
    }

    /**
     * This is true only when TARGET_FRAME is DEFAULT_FRAME, its default when unset. Any other
     * frame that is set gives false.
     */
    private boolean isRequestingDefaultFrame(Options options) {
        Long targetFrame = options.get(VideoDecoder.TARGET_FRAME);
        return targetFrame != null && targetFrame == VideoDecoder.DEFAULT_FRAME;
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull Uri model, int width, int height,
                                               @NonNull Options options) {
        LoadData<InputStream> result = null;
        // Both a thumbnail size and the default frame are required. Otherwise this returns
        // null, as the @Nullable annotation allows.
        if (MediaStoreUtil.isThumbnailSize(width, height) && isRequestingDefaultFrame(options)) {
            result = new LoadData<>(new ObjectKey(model), ThumbFetcher.buildVideoFetcher(context, model));
        }
        return result;
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // Only URIs accepted by MediaStoreUtil.isMediaStoreVideoUri are handled.
        return MediaStoreUtil.isMediaStoreVideoUri(model);
    }

    /**
     * The default factory for {@link ThumbnailUriLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {

        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(com.bumptech.glide.load.model.MultiModelLoaderFactory multiFactory) {
            return new ThumbnailUriLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
