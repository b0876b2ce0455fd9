// Stand-in for Google's map renderer (Play services), which these machines lack: Robolectric shadows
// of the play-services-maps factories that the renderer backs (CameraUpdateFactory,
// BitmapDescriptorFactory, MapsInitializer) and of GoogleApiAvailability, which reports Play services
// present. An update or icon holds the camera position or resource id it was made from. Registered in
// src/test/resources/robolectric.properties. Not the real map.
package stubs.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ShadowMapsFactories {
    private ShadowMapsFactories() {
    }

    /** The drawable resource id an icon was made from. */
    public static int resourceOf(BitmapDescriptor icon) {
        return (Integer) ObjectWrapper.unwrap(icon.zza());
    }

    @Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
    public static class ShadowCameraUpdateFactory {
        /**
         * Needs no MapsInitializer call first, unlike the real factory, which throws until it is
         * initialized; the update only wraps the position.
         */
        @Implementation
        protected static CameraUpdate newCameraPosition(CameraPosition position) {
            return ReflectionHelpers.callConstructor(CameraUpdate.class,
                    ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(position)));
        }
    }

    @Implements(value = BitmapDescriptorFactory.class, isInAndroidSdk = false)
    public static class ShadowBitmapDescriptorFactory {
        /**
         * No initialization is needed here either, and the icon wraps only the id.
         */
        @Implementation
        protected static BitmapDescriptor fromResource(int resourceId) {
            return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
        }
    }

    @Implements(value = MapsInitializer.class, isInAndroidSdk = false)
    public static class ShadowMapsInitializer {
        /**
         * Always reports success and loads nothing, where the real call loads the maps code from
         * Play services.
         */
        @Implementation
        protected static int initialize(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }
}
