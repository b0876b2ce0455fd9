/*
 * Builds a GlideRequestManager by hand, with a lifecycle that starts each listener at once and a
 * supplier of an empty set. It then sets default options of override 30x20 plus centerCrop, and
 * checks that the typed GlideRequestBuilder from load(String) carries both the override size and a
 * transformation.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.RequestOptions;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideRequestManagerTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void defaultOptionsReachTheTypedBuilders() {
        Context context = RuntimeEnvironment.getApplication();
        Lifecycle lifecycle = new Lifecycle() {
            // Calling onStart immediately puts the manager in its started state without an
            // Activity or Fragment driving it.
            @Override public void addListener(LifecycleListener listener) { listener.onStart(); }
            @Override public void removeListener(LifecycleListener listener) { }
        };
        GlideRequestManager manager = new GlideRequestManager(Glide.get(context), Collections::emptySet, lifecycle, context);
        manager.setDefaultRequestOptions(new RequestOptions().override(30, 20).centerCrop());

        // load must copy the manager's default options into the builder it returns; the getters
        // read them back.
        GlideRequestBuilder<Drawable> builder = manager.load("http://127.0.0.1/a.png");
        assertEquals(30, builder.getOverrideWidth());
        assertEquals(20, builder.getOverrideHeight());
        assertTrue(builder.isTransformationSet());
    }
}
