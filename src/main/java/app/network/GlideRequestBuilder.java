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
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Request builder whose chained calls keep returning this type, matching GlideRequestOptions.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.f_2<TranscodeType> {
	/**
	 * Package-private: within this package only GlideRequestManager.k creates instances.
	 */
	GlideRequestBuilder(@NonNull com.bumptech.glide.c_2 glide,
						@NonNull com.bumptech.glide.g_2 requestManager,
						@NonNull Class<TranscodeType> transcodeClass,
						@NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	/**
	 * Every override casts the superclass result. That holds only while the superclass returns
	 * this builder or another GlideRequestBuilder.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> l0(@Nullable z.d_2<TranscodeType> listener) {
		return (GlideRequestBuilder<TranscodeType>) super.l0(listener);
	}

	/**
	 * Takes options of any type while keeping this builder type for the chain.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> a(@NonNull com.bumptech.glide.request.a_2<?> options) {
		return (GlideRequestBuilder<TranscodeType>) super.a(options);
	}

	/**
	 * The generic part of the cast is unchecked; only the raw class is verified at runtime.
	 */
	@Override
	@CheckResult
	public GlideRequestBuilder<TranscodeType> clone() {
		return (GlideRequestBuilder<TranscodeType>) super.clone();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> e(@NonNull Class<?> resourceClass) {
		return (GlideRequestBuilder<TranscodeType>) super.e(resourceClass);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> f(@NonNull i.a_2 cacheStrategy) {
		return (GlideRequestBuilder<TranscodeType>) super.f(cacheStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> g(@NonNull DownsampleStrategy strategy) {
		return (GlideRequestBuilder<TranscodeType>) super.g(strategy);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> B0(@Nullable z.d_2<TranscodeType> listener) {
		return (GlideRequestBuilder<TranscodeType>) super.B0(listener);
	}

	/**
	 * resourceId may be null and is annotated as either a drawable or a raw resource.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> C0(@DrawableRes @Nullable @RawRes Integer resourceId) {
		return (GlideRequestBuilder<TranscodeType>) super.C0(resourceId);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> D0(@Nullable Object model) {
		return (GlideRequestBuilder<TranscodeType>) super.D0(model);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> E0(@Nullable String url) {
		return (GlideRequestBuilder<TranscodeType>) super.E0(url);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> P() {
		return (GlideRequestBuilder<TranscodeType>) super.P();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> Q() {
		return (GlideRequestBuilder<TranscodeType>) super.Q();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> R() {
		return (GlideRequestBuilder<TranscodeType>) super.R();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> U(int width, int height) {
		return (GlideRequestBuilder<TranscodeType>) super.U(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> V(@NonNull Priority priority) {
		return (GlideRequestBuilder<TranscodeType>) super.V(priority);
	}

	@Override
	@CheckResult
	@NonNull
	public <Y> GlideRequestBuilder<TranscodeType> a0(@NonNull f.c_2<Y> option, @NonNull Y value) {
		return (GlideRequestBuilder<TranscodeType>) super.a0(option, value);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> b0(@NonNull f.b_2 key) {
		return (GlideRequestBuilder<TranscodeType>) super.b0(key);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> d0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
		return (GlideRequestBuilder<TranscodeType>) super.d0(sizeMultiplier);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> f0(boolean enabled) {
		return (GlideRequestBuilder<TranscodeType>) super.f0(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> h0(@NonNull f.g_2<Bitmap> transformation) {
		return (GlideRequestBuilder<TranscodeType>) super.h0(transformation);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestBuilder<TranscodeType> k0(boolean enabled) {
		return (GlideRequestBuilder<TranscodeType>) super.k0(enabled);
	}
}
