// Stand-in for Google's map renderer (Play services), which these machines lack: a Robolectric shadow
// of play-services-maps' GoogleMap that draws nothing. It records what the app asks (markers, camera,
// listeners, settings), hands back markers (ShadowMarker), works out the visible region from the
// camera and the view's size, and lets a test act as the user (drag or zoom, tap a marker or the map).
// Registered in src/test/resources/robolectric.properties. Not the real map.
package stubs.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = GoogleMap.class, isInAndroidSdk = false)
public class ShadowGoogleMap {
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final List<Marker> markers = new ArrayList<>();
    private final Map<String, Object> uiSettings = new HashMap<>();
    private boolean myLocationEnabled;
    private GoogleMap.OnCameraMoveListener moveListener;
    private GoogleMap.OnCameraIdleListener idleListener;
    private GoogleMap.OnMarkerClickListener markerListener;
    private GoogleMap.OnMapClickListener mapClickListener;

    static GoogleMap create(View view) {
        GoogleMap map = new GoogleMap(null);
        ShadowGoogleMap shadow = Shadow.extract(map);
        shadow.view = view;
        return map;
    }

    /** The real one keeps the renderer's delegate: there is none. */
    @Implementation
    protected void __constructor__(IGoogleMapDelegate delegate) {
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = ShadowMarker.create(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Only the recorded markers are emptied; the real GoogleMap.clear also removes polylines,
     * polygons, circles and overlays, none of which this stub records.
     */
    @Implementation
    protected void clear() {
        markers.clear();
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    /** A camera move set by the app: the listeners hear of it afterwards, as from the real map. */
    @Implementation
    protected void moveCamera(CameraUpdate update) {
        camera = (CameraPosition) ObjectWrapper.unwrap(update.zza());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (moveListener != null) {
                moveListener.onCameraMove();
            }
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        });
    }

    /**
     * Answers only getVisibleRegion; every other Projection query reaches a delegate that returns
     * null, where the real map converts between screen points and coordinates.
     */
    @Implementation
    protected Projection getProjection() {
        IProjectionDelegate delegate = delegate(IProjectionDelegate.class, (name, args) ->
                "getVisibleRegion".equals(name) ? visibleRegion() : null);
        return ReflectionHelpers.callConstructor(Projection.class, ClassParameter.from(IProjectionDelegate.class, delegate));
    }

    /** Settings the app changes are kept by name (setMapToolbarEnabled -> false...). */
    @Implementation
    protected UiSettings getUiSettings() {
        IUiSettingsDelegate delegate = delegate(IUiSettingsDelegate.class, (name, args) -> {
            if (args != null && args.length == 1) {
                uiSettings.put(name, args[0]);
            }
            return null;
        });
        return ReflectionHelpers.callConstructor(UiSettings.class, ClassParameter.from(IUiSettingsDelegate.class, delegate));
    }

    /**
     * Always returns true and ignores the argument, whereas the real map reports whether indoor
     * maps could be enabled.
     */
    @Implementation
    protected boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    /**
     * Only records the flag and checks no location permission, whereas the real map throws
     * SecurityException when the permission is missing.
     */
    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @Implementation
    protected void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
        moveListener = listener;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        idleListener = listener;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerListener = listener;
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClickListener = listener;
    }

    // ---- what a test reads, and what a user does

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Object getUiSetting(String setter) {
        return uiSettings.get(setter);
    }

    /**
     * The user drags or pinches the map to target and zoom: the camera gets there in a few steps, the
     * move listener hears each step and the idle listener the end, all at once as in one gesture.
     */
    public void userMovesCamera(LatLng target, float zoom) {
        CameraPosition from = camera;
        for (int step = 1; step <= 5; step++) {
            double f = step / 5.0;
            camera = new CameraPosition(new LatLng(from.target.latitude + (target.latitude - from.target.latitude) * f,
                    from.target.longitude + (target.longitude - from.target.longitude) * f),
                    (float) (from.zoom + (zoom - from.zoom) * f), 0, 0);
            if (moveListener != null) {
                moveListener.onCameraMove();
            }
        }
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    /** The user taps a marker; true when the app took the tap. */
    public boolean userTaps(Marker marker) {
        return markerListener != null && markerListener.onMarkerClick(marker);
    }

    /** The user taps the map away from any marker. */
    public void userTapsMap(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /**
     * The region a Web Mercator map of the view's size shows around the camera: 256 dp span the world
     * at zoom 0, halving with each zoom level; north-south degrees shrink with the latitude's cosine.
     */
    private VisibleRegion visibleRegion() {
        // Bearing and tilt are ignored, so the region is always an upright rectangle, unlike the
        // real map's region for a rotated or tilted camera.
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double degreesPerDp = 360 / (256 * Math.pow(2, camera.zoom));
        double halfWidth = width / metrics.density / 2 * degreesPerDp;
        double halfHeight = height / metrics.density / 2 * degreesPerDp * Math.cos(Math.toRadians(camera.target.latitude));
        LatLng t = camera.target;
        LatLng nearLeft = new LatLng(t.latitude - halfHeight, t.longitude - halfWidth);
        LatLng nearRight = new LatLng(t.latitude - halfHeight, t.longitude + halfWidth);
        LatLng farLeft = new LatLng(t.latitude + halfHeight, t.longitude - halfWidth);
        LatLng farRight = new LatLng(t.latitude + halfHeight, t.longitude + halfWidth);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    interface Calls {
        Object call(String method, Object[] args);
    }

    /** An object of one of the library's delegate interfaces whose methods all go to calls. */
    static <T> T delegate(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> calls.call(method.getName(), args)));
    }
}
