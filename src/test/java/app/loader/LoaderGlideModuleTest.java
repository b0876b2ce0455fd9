/*
 * Checks the app's Glide loaders under Robolectric. A real loopback HTTP server serves a small
 * PNG, and the test confirms that the registry picks HttpUriLoader for the URL and that a single
 * request yields the drawable. HttpGlideUrlLoader is checked for reusing the first GlideUrl it
 * cached. ThumbnailUriLoader is checked for declining requests outside its default sizes and
 * frame. Each test builds Glide lazily through Glide.get or Glide.with on the application context,
 * and tearDown resets the singleton so that registrations and caches never carry over between
 * tests.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.request.FutureTarget;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoaderGlideModuleTest {
    /**
     * Bytes the server returns for /img.png; the first test expects a drawable of intrinsic width
     * 1 from them.
     */
    private static final byte[] PNG_1X1 = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void urlLoadsThroughTheRegisteredLoaders() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the OS choose a free port, which is read back through getAddress when the
        // URL is built; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", ex -> {
            // Counts the hits so the test can assert that Glide fetched the image exactly once.
            requests.incrementAndGet();
            ex.sendResponseHeaders(200, PNG_1X1.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(PNG_1X1); }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
            // The first loader registered for an http Uri must be HttpUriLoader; get(0) throws if
            // no loader handles the Uri at all.
            assertTrue(Glide.get(context).getRegistry().getModelLoaders(Uri.parse(url)).get(0) instanceof HttpUriLoader);
            FutureTarget<Drawable> future = Glide.with(context).load(url).submit();
            // Polls at most 250 times 20 ms, about 5 s. Idling the main looper runs main-thread
            // work Glide has posted, so the future can complete.
            for (int i = 0; i < 250 && !future.isDone(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // future.get() blocks, so if the loop ran out it still waits, or it throws with the
            // load's failure.
            assertEquals(1, future.get().getIntrinsicWidth());
            assertEquals(1, requests.get());
        } finally {
            // Stopping with zero delay inside finally frees the port even when an assertion above
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void equalUrlsShareTheFirstCachedModel() {
        // The second call passes a new but equal GlideUrl at a different size. assertSame requires
        // the loader to return the instance cached from the first call, so the lookup must not
        // depend on width and height.
        HttpGlideUrlLoader loader = new HttpGlideUrlLoader(new ModelCache<>(10));
        GlideUrl first = new GlideUrl("http://127.0.0.1/a.png");
        loader.buildLoadData(first, 10, 10, new Options());
        assertSame(first, loader.buildLoadData(new GlideUrl("http://127.0.0.1/a.png"), 20, 20, new Options()).sourceKey);
    }

    @Test
    public void videoThumbnailsOnlyForTheDefaultFrameAndThumbnailSizes() {
        ThumbnailUriLoader loader = new ThumbnailUriLoader(context);
        Uri video = Uri.parse("content://media/external/video/media/1");
        assertTrue(loader.handles(video));
        assertNotNull(loader.buildLoadData(video, 96, 96, new Options()));
        assertNull(loader.buildLoadData(video, 2000, 2000, new Options()));
        Options frame = new Options().set(VideoDecoder.TARGET_FRAME, 5L);
        assertNull(loader.buildLoadData(video, 96, 96, frame));
    }
}
