package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import w.m_2;

public class GlideRequestManager extends com.bumptech.glide.g_2 {
	public GlideRequestManager(@NonNull com.bumptech.glide.c_2 glide,
							   @NonNull w.h_2 treeNode,
							   @NonNull m_2 lifecycle,
							   @NonNull Context context) {
		super(glide, treeNode, lifecycle, context);
	}

	/**
	 * Returns the typed builder. The casts in l, m, s and t hold only if the superclass obtains
	 * its builders through this method.
	 */
	@NonNull
	@Override
	@CheckResult
	public <ResourceType> GlideRequestBuilder<ResourceType> k(
			@NonNull Class<ResourceType> resourceClass) {
		return new GlideRequestBuilder<>(a, this, resourceClass, b);
	}

	@NonNull
	@Override
	@CheckResult
	public GlideRequestBuilder<Bitmap> l() {
		return (GlideRequestBuilder<Bitmap>) super.l();
	}

	@NonNull
	@Override
	@CheckResult
	public GlideRequestBuilder<Drawable> m() {
		return (GlideRequestBuilder<Drawable>) super.m();
	}

	@CheckResult
	@Override
	@NonNull
	public GlideRequestBuilder<Drawable> s(@DrawableRes @Nullable @RawRes Integer resourceId) {
		return (GlideRequestBuilder<Drawable>) super.s(resourceId);
	}

	@CheckResult
	@Override
	@NonNull
	public GlideRequestBuilder<Drawable> t(@Nullable String url) {
		return (GlideRequestBuilder<Drawable>) super.t(url);
	}

	// Wraps plain request options so that builders always see the typed options class
	@Override
	protected void x(@NonNull z.e_2 requestOptions) {
		// An options object that is already typed is passed on as is; anything else is first
		// applied onto a new GlideRequestOptions.
		if (requestOptions instanceof GlideRequestOptions)
			super.x(requestOptions);
		else
			super.x(new GlideRequestOptions().a(requestOptions));
	}
}
