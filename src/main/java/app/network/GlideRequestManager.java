/*
 * Glide RequestManager subclass whose as method creates GlideRequestBuilder instances. Its
 * asBitmap, asDrawable and load methods only narrow the return type by casting the superclass
 * result. Its options override makes sure the stored default options are of the
 * GlideRequestOptions class.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends RequestManager {
	public GlideRequestManager(@NonNull Glide glide,
							   @NonNull RequestManagerTreeNode treeNode,
							   @NonNull Lifecycle lifecycle,
							   @NonNull Context context) {
		// The superclass takes lifecycle before treeNode, the reverse of this constructor's
		// parameter order.
		super(glide, lifecycle, treeNode, context);
	}

	/**
	 * Returns the typed builder. The casts in asBitmap, asDrawable and load hold only if the superclass obtains
	 * its builders through this method.
	 */
	@NonNull
	@Override
	@CheckResult
	public <ResourceType> GlideRequestBuilder<ResourceType> as(
			@NonNull Class<ResourceType> resourceClass) {
		// Makes a fresh builder on every call, bound to this manager and to the superclass's glide
		// and context fields.
		return new GlideRequestBuilder<>(glide, this, resourceClass, context);
	}

	@NonNull
	@Override
	@CheckResult
	public GlideRequestBuilder<Bitmap> asBitmap() {
		return (GlideRequestBuilder<Bitmap>) super.asBitmap();
	}

	@NonNull
	@Override
	@CheckResult
	public GlideRequestBuilder<Drawable> asDrawable() {
		return (GlideRequestBuilder<Drawable>) super.asDrawable();
	}

	@CheckResult
	@Override
	@NonNull
	public GlideRequestBuilder<Drawable> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
		return (GlideRequestBuilder<Drawable>) super.load(resourceId);
	}

	@CheckResult
	@Override
	@NonNull
	public GlideRequestBuilder<Drawable> load(@Nullable String url) {
		return (GlideRequestBuilder<Drawable>) super.load(url);
	}

	// Wraps plain request options so that builders always see the typed options class
	@Override
	protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
		// Options already of the typed class are stored as given. A plain RequestOptions has its
		// settings applied onto a new GlideRequestOptions instead.
		if (requestOptions instanceof GlideRequestOptions)
			super.setRequestOptions(requestOptions);
		else
			super.setRequestOptions(new GlideRequestOptions().apply(requestOptions));
	}
}
