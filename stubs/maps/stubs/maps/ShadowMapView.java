// Stand-in for Google's map renderer (Play services), which these machines lack: a Robolectric shadow
// of play-services-maps' MapView that hands the app a GoogleMap drawing nothing (see ShadowGoogleMap)
// where Play services would hand it the real one. Registered for every Robolectric run of the app in
// src/test/resources/robolectric.properties. Not the real map.
package stubs.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowViewGroup {
    @RealObject
    private MapView mapView;
    private GoogleMap map;

    /** The real one starts the renderer: nothing to start here. */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Empty too, where the real view resumes its renderer.
     */
    @Implementation
    protected void onResume() {
    }

    /** The real ones pause and release the renderer: nothing to pause or release here. */
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onDestroy() {
    }

    @Implementation
    protected void onLowMemory() {
    }

    /** As Play services does, the map comes later, on the main thread. */
    @Implementation
    protected void getMapAsync(final OnMapReadyCallback callback) {
        // The real method throws unless it is called on the main thread; this one posts from any
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(getMap()));
    }

    /** This view's map (the same one each time). */
    public GoogleMap getMap() {
        if (map == null) {
            map = ShadowGoogleMap.create(mapView);
        }
        return map;
    }
}
