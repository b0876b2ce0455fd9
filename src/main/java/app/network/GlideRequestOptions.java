package app.network;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

// Request options whose chained calls keep returning this type
public final class GlideRequestOptions extends z.e_2 {
	/**
	 * Each override only narrows the return type so chained calls keep this class. A cast fails
	 * with ClassCastException if the superclass ever returns a different options type.
	 */
	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions Q() {
		return (GlideRequestOptions) super.Q();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions R() {
		return (GlideRequestOptions) super.R();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions U(int width, int height) {
		return (GlideRequestOptions) super.U(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions V(@NonNull Priority priority) {
		return (GlideRequestOptions) super.V(priority);
	}

	@Override
	@CheckResult
	@NonNull
	public <Y> GlideRequestOptions a0(@NonNull f.c_2<Y> option, @NonNull Y value) {
		return (GlideRequestOptions) super.a0(option, value);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions b0(@NonNull f.b_2 key) {
		return (GlideRequestOptions) super.b0(key);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions d0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
		return (GlideRequestOptions) super.d0(sizeMultiplier);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions f0(boolean enabled) {
		return (GlideRequestOptions) super.f0(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions h0(@NonNull f.g_2<Bitmap> transformation) {
		return (GlideRequestOptions) super.h0(transformation);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions k0(boolean enabled) {
		return (GlideRequestOptions) super.k0(enabled);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(@NonNull com.bumptech.glide.request.a_2<?> options) {
		// Accepts options of any type but still returns this class.
		return (GlideRequestOptions) super.a(options);
	}

	@Override
	@NonNull
	public GlideRequestOptions b() {
		return (GlideRequestOptions) super.b();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions c() {
		return (GlideRequestOptions) super.c();
	}

	/**
	 * The cast relies on the copy keeping the runtime class GlideRequestOptions.
	 */
	@Override
	@CheckResult
	public GlideRequestOptions clone() {
		return (GlideRequestOptions) super.clone();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions e(@NonNull Class<?> resourceClass) {
		return (GlideRequestOptions) super.e(resourceClass);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions f(@NonNull i.a_2 cacheStrategy) {
		return (GlideRequestOptions) super.f(cacheStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions g(@NonNull DownsampleStrategy strategy) {
		return (GlideRequestOptions) super.g(strategy);
	}

	@Override
	@NonNull
	public GlideRequestOptions O() {
		return (GlideRequestOptions) super.O();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions P() {
		return (GlideRequestOptions) super.P();
	}
}
