/*
 * Registers this package's loader factories with Glide when Glide builds its registry. replace
 * drops every loader Glide already has for GlideUrl or URL to InputStream, so those models load
 * only through HttpGlideUrlLoader and UrlLoader.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;
import java.net.URL;

/**
 * Puts the loaders of this package in Glide's registry. Declared in the manifest as meta-data
 * with the value "GlideModule", so Glide finds it without an annotation processor.
 */
public class LoaderGlideModule implements GlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Glide's defaults are kept.
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.replace(GlideUrl.class, InputStream.class, new HttpGlideUrlLoader.Factory());
        registry.replace(URL.class, InputStream.class, new UrlLoader.Factory());
        // Prepended, so Glide's own Uri loaders (files, resources, assets) stay behind these.
        registry.prepend(Uri.class, InputStream.class, new ContentUriLoader.Factory(context));
        // Each prepend goes in front of the one before it, so Glide asks HttpUriLoader first, then
        // ThumbnailUriLoader, then ContentUriLoader.
        registry.prepend(Uri.class, InputStream.class, new ThumbnailUriLoader.Factory(context));
        registry.prepend(Uri.class, InputStream.class, new HttpUriLoader.Factory());
    }
}
