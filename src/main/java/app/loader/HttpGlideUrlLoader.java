package app.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import java.io.InputStream;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;

/**
 * A simple {@link ModelLoader} for translating {@link GlideUrl} to {@link InputStream}.
 */
public class HttpGlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * An integer option that is used by this class as a timeout to apply to network requests, for
     * image loading.
     */

    public static final Option<Integer> TIMEOUT =
            Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    /**
     * When null, no caching happens and each request uses the model exactly as passed in.
     */
    @Nullable
    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    @Override
    public LoadData<InputStream> buildLoadData(
            @NonNull GlideUrl model, int width, int height, @NonNull Options options) {
        // Avoid re-parsing and re-allocation of the URL in many places.
        GlideUrl url = model;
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
        return new LoadData<InputStream>(url, new HttpUrlFetcher(url, timeout));
    }

    /**
     * Constructor for a HttpGlideUrlLoader that uses the given {@link ModelCache} to avoid re-parsing
     * URLs unnecessarily.
     *
     * @param modelCache An in memory cache for URL models, may be null.
     */
    public HttpGlideUrlLoader(@Nullable ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    /**
     * Every GlideUrl is accepted. No scheme or host check happens here.
     */
    @Override
    public boolean handles(@NonNull GlideUrl model) {
        return true;
    }

    /**
     * The default factory for {@link HttpGlideUrlLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Every loader this factory builds shares this single cache, created with a size of 500.
         */
        private final ModelCache<GlideUrl, GlideUrl> modelCache = new ModelCache<>(500L /* size */);

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpGlideUrlLoader(modelCache);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
