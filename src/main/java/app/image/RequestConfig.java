package app.image;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DecodeFormat;

import loader.ImageLoader;

import callback.RequestCallback;

/**
 * Holds a callback, loader and decode format for an image request, along with a handler tied to
 * the main looper.
 */
public final class RequestConfig {
    private final RequestCallback callback;
    private final ImageLoader loader;
    private final DecodeFormat decodeFormat;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread built the config.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RequestConfig(RequestCallback callback, ImageLoader loader, DecodeFormat decodeFormat) {
        this.callback = callback;
        this.loader = loader;
        this.decodeFormat = decodeFormat;
    }
}
