package app.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;

import keys.UriFetcher;
import load.Options;
import mediastore.MediaFetchers;
import mediastore.UriChecks;
import models.ModelLoader;
import models.ModelLoaderFactory;
import models.ModelLoaderRegistry;

/**
 * Loads data from a content {@link Uri}.
 *
 */
public class ContentUriLoader implements ModelLoader<Uri, InputStream> {

    private final Context  context;

    public ContentUriLoader(Context context) {
        // Only the application context is kept, so a loader never holds on to the Context it was
        // built with.
        this.context = context.getApplicationContext();
    }
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull Uri model, int width, int height,
                                               @NonNull Options options) {
        LoadData<InputStream> result = null;
        // When the size is not valid, this returns null instead of LoadData, and callers must
        // accept null.
        if (UriChecks.isValidSize(width, height)) {
            result = new LoadData<InputStream>(new UriFetcher(model), MediaFetchers.openContentStream(context, model));
        }
        return result;
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // Only URIs accepted by UriChecks.isContentUri reach buildLoadData.
        return UriChecks.isContentUri(model);
    }

    /**
     * The default factory for {@link ContentUriLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {

        private final Context context;

        public Factory(Context context) {
            // The context is stored exactly as passed in. Each loader reduces it to the
            // application context.
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(ModelLoaderRegistry multiFactory) {
            return new ContentUriLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
