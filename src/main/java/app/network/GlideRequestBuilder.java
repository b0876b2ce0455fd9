/*
 * Subclass of Glide's RequestBuilder whose overrides each call the superclass method and cast the
 * result back, so fluent chains keep returning this type. GlideRequestManager.as constructs it,
 * and GlideRequestManager's asBitmap, asDrawable and load methods cast to it, so the two classes
 * must stay paired. A cast fails with ClassCastException if the superclass returns a builder of
 * another class. Object.clone keeps the runtime class, so clones pass.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
	/**
	 * Package-private: within this package only GlideRequestManager.as creates instances.
	 */
	GlideRequestBuilder(@NonNull Glide glide,
						@NonNull RequestManager requestManager,
						@NonNull Class<TranscodeType> transcodeClass,
						@NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener) {
		return (GlideRequestBuilder<TranscodeType>) super.addListener(listener);
	}

	/**
	 * Merges the given options in, and settings made by those options win over earlier ones.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
		return (GlideRequestBuilder<TranscodeType>) super.apply(options);
	}

	@Override
	@CheckResult
	public GlideRequestBuilder<TranscodeType> clone() {
		return (GlideRequestBuilder<TranscodeType>) super.clone();
	}

	/**
	 * Sets the resource class that the request decodes into.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
		return (GlideRequestBuilder<TranscodeType>) super.decode(resourceClass);
	}

	/**
	 * Chooses which data, if any, goes to the disk cache.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy cacheStrategy) {
		return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(cacheStrategy);
	}

	/**
	 * Selects how the source image is scaled down while decoding.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
		return (GlideRequestBuilder<TranscodeType>) super.downsample(strategy);
	}

	/**
	 * Sets the only listener, discarding any added earlier.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
		return (GlideRequestBuilder<TranscodeType>) super.listener(listener);
	}

	/**
	 * Loads an Android drawable or raw resource by its id.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
		return (GlideRequestBuilder<TranscodeType>) super.load(resourceId);
	}

	/**
	 * Accepts any model type that Glide has a loader for, such as a File or a Uri.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
		return (GlideRequestBuilder<TranscodeType>) super.load(model);
	}

	/**
	 * String overload, typically a URL or a file path.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> load(@Nullable String url) {
		return (GlideRequestBuilder<TranscodeType>) super.load(url);
	}

	/**
	 * The optional transforms apply only when the resource type has a matching transformation and
	 * are skipped otherwise.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalCenterCrop();
	}

	/**
	 * Follows the same optional rule, centering the image inside the target bounds.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalCenterInside();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalFitCenter();
	}

	/**
	 * Fixes the target size in pixels instead of taking it from the view, for example
	 * override(200, 100).
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> override(int width, int height) {
		return (GlideRequestBuilder<TranscodeType>) super.override(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
		return (GlideRequestBuilder<TranscodeType>) super.priority(priority);
	}

	/**
	 * Stores a typed option value, keyed by the Option object.
	 */
	@Override
	@CheckResult
	@NonNull
	public <Y> GlideRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
		return (GlideRequestBuilder<TranscodeType>) super.set(option, value);
	}

	/**
	 * The key becomes part of the cache key, so a new signature makes earlier cached results miss.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> signature(@NonNull Key key) {
		return (GlideRequestBuilder<TranscodeType>) super.signature(key);
	}

	/**
	 * Scales the target size: 0.5 on a 200x100 target decodes at 100x50.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
		return (GlideRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
	}

	/**
	 * Passing true bypasses the memory cache for this load only.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean enabled) {
		return (GlideRequestBuilder<TranscodeType>) super.skipMemoryCache(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
		return (GlideRequestBuilder<TranscodeType>) super.transform(transformation);
	}

	/**
	 * When true, lets source fetches run on an unbounded thread pool.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean enabled) {
		return (GlideRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(enabled);
	}
}
