// Stand-in for Google's map renderer (Play services), which these machines lack: a Robolectric shadow
// of play-services-maps' Marker, a pin of ShadowGoogleMap that keeps what the app set on it.
// Registered in src/test/resources/robolectric.properties. Not the real map.
package stubs.maps;

import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = Marker.class, isInAndroidSdk = false)
public class ShadowMarker {
    private MarkerOptions options;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean infoWindowShown;

    static Marker create(MarkerOptions options) {
        Marker marker = new Marker(null);
        ShadowMarker shadow = Shadow.extract(marker);
        shadow.options = options;
        shadow.icon = options.getIcon();
        return marker;
    }

    /** The real one keeps the renderer's delegate: there is none. */
    @Implementation
    protected void __constructor__(zzaj delegate) {
    }

    /**
     * Read back from the options, where the real marker asks the renderer.
     */
    @Implementation
    protected LatLng getPosition() {
        return options.getPosition();
    }

    @Implementation
    protected String getTitle() {
        return options.getTitle();
    }

    @Implementation
    protected String getSnippet() {
        return options.getSnippet();
    }

    @Implementation
    protected Object getTag() {
        return tag;
    }

    @Implementation
    protected void setTag(Object tag) {
        this.tag = tag;
    }

    @Implementation
    protected void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Only sets a flag that nothing clears; the real map hides this window again when another
     * marker's window opens.
     */
    @Implementation
    protected void showInfoWindow() {
        infoWindowShown = true;
    }

    @Implementation
    protected boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
