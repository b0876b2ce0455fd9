package app.loader;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.net.URL;

import load.Options;
import models.ModelLoader;
import models.ModelLoaderFactory;
import models.ModelLoaderRegistry;
import models.UrlModel;

/**
 * A wrapper class that uses a wrapped loader for {@link UrlModel UrlModels} to load data for {@link URL URLs}.
 */
public class UrlLoader implements ModelLoader<URL, InputStream> {
    private final ModelLoader<UrlModel, InputStream> loader;

    public UrlLoader(ModelLoader<UrlModel, InputStream> loader) {
        this.loader = loader;
    }

    @Override
    public LoadData<InputStream> buildLoadData(
            @NonNull URL model, int width, int height, @NonNull Options options) {
        // The URL is wrapped in a UrlModel, so loading, caching and timeout follow the wrapped
        // UrlModel loader.
        return loader.buildLoadData(new UrlModel(model), width, height, options);
    }

    @Override
    public boolean handles(@NonNull URL model) {
        // Every URL is accepted whatever its scheme. Any filtering is left to the wrapped loader.
        return true;
    }

    /**
     * The default factory for {@link UrlLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<URL, InputStream> {
        @NonNull
        @Override
        public ModelLoader<URL, InputStream> build(ModelLoaderRegistry multiFactory) {
            // The delegate comes from the registry for UrlModel to InputStream.
            return new UrlLoader(multiFactory.build(UrlModel.class, InputStream.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
