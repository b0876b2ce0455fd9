/*
 * Every override calls the RequestOptions method and casts its result to this final class, so
 * option chains stay typed. GlideRequestManager.setRequestOptions tests for this class with
 * instanceof and wraps anything else. A cast fails with ClassCastException only if the superclass
 * returns options of another class.
 */
package app.network;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

// Request options whose chained calls keep returning this type
public final class GlideRequestOptions extends RequestOptions {
	/**
	 * Optional variant, skipped for resource types with no matching transformation.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions optionalCenterInside() {
		return (GlideRequestOptions) super.optionalCenterInside();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions optionalFitCenter() {
		return (GlideRequestOptions) super.optionalFitCenter();
	}

	/**
	 * Sets the target size in pixels, used in place of the view's measured size.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions override(int width, int height) {
		return (GlideRequestOptions) super.override(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions priority(@NonNull Priority priority) {
		return (GlideRequestOptions) super.priority(priority);
	}

	@Override
	@CheckResult
	@NonNull
	public <Y> GlideRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
		return (GlideRequestOptions) super.set(option, value);
	}

	/**
	 * The key joins the cache key, so changing it makes old cache entries miss.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions signature(@NonNull Key key) {
		return (GlideRequestOptions) super.signature(key);
	}

	/**
	 * A fraction of the target size between 0 and 1: 0.25 on 400x400 loads 100x100.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
		return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions skipMemoryCache(boolean enabled) {
		return (GlideRequestOptions) super.skipMemoryCache(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
		return (GlideRequestOptions) super.transform(transformation);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean enabled) {
		return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(enabled);
	}

	/**
	 * Merges another options object into this one, and GlideRequestManager relies on this to
	 * convert plain options.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions apply(@NonNull BaseRequestOptions<?> options) {
		return (GlideRequestOptions) super.apply(options);
	}

	@Override
	@NonNull
	public GlideRequestOptions autoClone() {
		return (GlideRequestOptions) super.autoClone();
	}

	/**
	 * Required center crop, unlike optionalCenterCrop below.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions centerCrop() {
		return (GlideRequestOptions) super.centerCrop();
	}

	/**
	 * Makes a copy that can be changed without touching this options object.
	 */
	@Override
	@CheckResult
	public GlideRequestOptions clone() {
		return (GlideRequestOptions) super.clone();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions decode(@NonNull Class<?> resourceClass) {
		return (GlideRequestOptions) super.decode(resourceClass);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy cacheStrategy) {
		return (GlideRequestOptions) super.diskCacheStrategy(cacheStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
		return (GlideRequestOptions) super.downsample(strategy);
	}

	@Override
	@NonNull
	public GlideRequestOptions lock() {
		return (GlideRequestOptions) super.lock();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions optionalCenterCrop() {
		return (GlideRequestOptions) super.optionalCenterCrop();
	}
}
