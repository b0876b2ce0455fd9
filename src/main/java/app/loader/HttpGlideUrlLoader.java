package app.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fetch.UrlFetcher;

import java.io.InputStream;

import load.Option;
import load.Options;
import models.ModelCache;
import models.ModelLoader;
import models.ModelLoaderFactory;
import models.ModelLoaderRegistry;
import models.UrlModel;

/**
 * A simple {@link ModelLoader} for translating {@link UrlModel} to {@link InputStream}.
 */
public class HttpGlideUrlLoader implements ModelLoader<UrlModel, InputStream> {
    /**
     * An integer option that is used by this class as a timeout to apply to network requests, for
     * image loading.
     */

    public static final Option<Integer> TIMEOUT =
            Option.of("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    /**
     * When null, no caching happens and each request uses the model exactly as passed in.
     */
    @Nullable
    private final ModelCache<UrlModel, UrlModel> modelCache;

    @Override
    public LoadData<InputStream> buildLoadData(
            @NonNull UrlModel model, int width, int height, @NonNull Options options) {
        // Avoid re-parsing and re-allocation of the URL in many places.
        UrlModel url = model;
        // Entries are keyed by the model alone, with 0 for both sizes. On a miss, the incoming
        // model is stored, so later equal models resolve to this first instance.
        if (modelCache != null) {
            url = modelCache.get(model,  0, 0);
            if (url == null) {
                modelCache.put(model, 0, 0, model);
                url = model;
            }
        }

        // TIMEOUT declares 2500 as its default value. This value goes unchanged to the fetcher.
        int timeout = options.get(TIMEOUT);
        return new LoadData<InputStream>(url, new UrlFetcher(url, timeout));
    }

    /**
     * Constructor for a HttpGlideUrlLoader that uses the given {@link ModelCache} to avoid re-parsing
     * URLs unnecessarily.
     *
     * @param modelCache An in memory cache for URL models, may be null.
     */
    public HttpGlideUrlLoader(@Nullable ModelCache<UrlModel, UrlModel> modelCache) {
        this.modelCache = modelCache;
    }

    /**
     * Every UrlModel is accepted. No scheme or host check happens here.
     */
    @Override
    public boolean handles(@NonNull UrlModel model) {
        return true;
    }

    /**
     * The default factory for {@link HttpGlideUrlLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<UrlModel, InputStream> {
        /**
         * Every loader this factory builds shares this single cache, created with a size of 500.
         */
        private final ModelCache<UrlModel, UrlModel> modelCache = new ModelCache<>(500L /* size */);

        @NonNull
        @Override
        public ModelLoader<UrlModel, InputStream> build(ModelLoaderRegistry multiFactory) {
            return new HttpGlideUrlLoader(modelCache);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
