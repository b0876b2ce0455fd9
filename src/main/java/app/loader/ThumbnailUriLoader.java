package app.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

import keys.UriFetcher;
import load.Options;
import mediastore.MediaFetchers;
import mediastore.UriChecks;
import models.ModelLoader;
import models.ModelLoaderFactory;

import thumbnail.ThumbnailOptions;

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
     * This is true only when THUMB_MAX_SIZE is set explicitly to -1. An unset option (null) or any
     * other value counts as limited.
     */
    private boolean isUnlimited(Options options) {
        Long maxSize = options.get(ThumbnailOptions.THUMB_MAX_SIZE);
        return maxSize != null && maxSize == -1;
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull Uri model, int width, int height,
                                               @NonNull Options options) {
        LoadData<InputStream> result = null;
        // Both a valid size and an unlimited thumbnail size are required. Otherwise this returns
        // null, as the @Nullable annotation allows.
        if (UriChecks.isValidSize(width, height) && isUnlimited(options)) {
            result = new LoadData<>(new UriFetcher(model), MediaFetchers.openThumbnailStream(context, model));
        }
        return result;
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // Only URIs accepted by UriChecks.isThumbnailUri are handled.
        return UriChecks.isThumbnailUri(model);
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
        public ModelLoader<Uri, InputStream> build(models.ModelLoaderRegistry multiFactory) {
            return new ThumbnailUriLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
