/*
 * Wraps the platform LocationManager as a process-wide singleton that gets device fixes, tracks
 * whether location permission was refused, and keeps a user opt-out flag in the default shared
 * preferences. Fixes received while this object is the listener go to onLocationChanged and then
 * to SessionManager.saveLocation, which caches them, publishes them on locationSubject and saves
 * the coordinates. refreshLocation reuses SessionManager's cached or saved location and asks for a
 * new fix only when there is none. Static helpers check airplane mode and the system location
 * switch, and open settings screens or a permission-denied dialog for an activity.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.mobile.AppController;

import java.util.HashSet;
import java.util.Set;

public class LocationService implements LocationListener {

    /**
     * Created lazily by getInstance on first use and then reused.
     */
    private static LocationService instance = null;
    /**
     * Listeners registered through requestLocationUpdates since the last stopLocationUpdates;
     * being a HashSet, registering the same listener twice keeps a single entry.
     */
    private final Set<LocationListener> updateListeners = new HashSet<>();
    private LocationManager locationManager;
    /**
     * The application context from AppController is read once, when the instance is built, and
     * serves the permission checks and the system location service.
     */
    private Context context = AppController.getAppContext();
    private SessionManager sessionManager;
    /**
     * Set by checkLocationPermission and setLocationDisabled, cleared when updates are requested
     * with a permission held or a known location is reused; read through isPermissionDenied.
     */
    private boolean permissionDenied;

    /**
     * Also creates the SessionManager singleton if it does not exist yet.
     */
    protected LocationService() {
        sessionManager = SessionManager.getInstance();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationService getInstance()
    {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // The setting is read with a default of 0, so a missing value counts as off and any
        // nonzero value as on.
        return (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    public static boolean isLocationEnabled(Context context) {
        // From KitKat the single LOCATION_MODE setting says whether location is on; on older
        // releases the list of allowed providers is checked instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // A missing mode setting is treated as location off.
                return false;
            }
        }
        else {
            String locationProviders = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list means no provider is allowed, so location counts as
            // disabled.
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static void openAirplaneSettings(final AppCompatActivity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // Devices without an airplane-mode screen get the general settings screen instead.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Cancel only closes the dialog; the settings button sends the user to this app's details page
     * through openAppSettings.
     */
    public static void showLocationDeniedDialog(final AppCompatActivity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.user_permission_location_denied_title))
                .setMessage(activity.getResources().getString(R.string.user_permission_location_denied_message))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationService.openAppSettings(activity);
                    }
                });
        builder.create().show();
    }

    public static void openAppSettings(final AppCompatActivity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI carrying this app's package name points the details screen at this app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Reads the opt-out flag written by setLocationDisabled and persistLocationDisabled; false
     * when it was never written.
     */
    public boolean isLocationServicesDisabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext());
        return sharedPref.getBoolean("telbelio_corq_location_services_disabled", false);
    }

    /**
     * With neither fine nor coarse permission, it publishes a null location so subscribers get an
     * answer, and registers nothing. Otherwise it subscribes the listener to each enabled provider
     * with zero minimum time and distance, so every fix is delivered. If both providers are off,
     * no update ever arrives. Every listener is kept for stopLocationUpdates.
     */
    public void requestLocationUpdates(LocationListener listener) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // updateLocation(null) clears SessionManager's cached location and emits null on
            // locationSubject, but leaves the saved coordinates in preferences.
            sessionManager.updateLocation(null);
            return;
        }
        // Cleared here, so holding coarse permission alone also clears a flag that
        // checkLocationPermission may have set.
        this.permissionDenied = false;
        this.updateListeners.add(listener);

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
        }
    }

    /**
     * With no location known in memory or in preferences, this service itself becomes the
     * listener, so the fix is saved and the request ended by onLocationChanged.
     */
    public void refreshLocation() {
        Location location = sessionManager.getLocation();
        if (location == null)
        {
            requestLocationUpdates(this);
        } else {
            // Re-emits the known location on locationSubject without touching preferences, so
            // subscribers get an answer without waiting for a provider.
            sessionManager.locationSubject.onNext(location);
            this.permissionDenied = false;
        }
    }

    /**
     * Only fine permission counts here: a user with coarse permission alone is reported as denied
     * and the flag is set. A null activity returns false and leaves the flag as it was.
     */
    public boolean checkLocationPermission(final AppCompatActivity activity) {
        if (activity == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            this.permissionDenied = false;
            return true;
        }
        this.permissionDenied = true;
        return false;
    }

    public boolean isPermissionDenied() {
        return this.permissionDenied;
    }

    /**
     * True persists the disabled flag and drops the saved coordinates; false clears the flag.
     */
    public void setLocationDisabled(boolean denied) {
        // The in-memory flag follows the argument in both cases, before the preference is written.
        this.permissionDenied = denied;
        if (denied) {
            persistLocationDisabled();
        } else {
            // Clearing writes false rather than removing the key, which isLocationServicesDisabled
            // reads the same way; coordinates removed earlier stay removed.
            PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext()).edit()
                    .putBoolean("telbelio_corq_location_services_disabled", false).apply();
        }
    }

    /**
     * Writes the opt-out flag and drops the saved coordinates in the default preferences, the same
     * file SessionManager reads them from, so its getSavedLocation returns null afterwards;
     * SessionManager's in-memory location is left as it is.
     */
    public void persistLocationDisabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("telbelio_corq_location_services_disabled", true);
        // Only latitude is tested, and both keys are removed together because saveLocation writes
        // them together.
        if (sharedPref.contains("telbelio_corq_user_location_latitude")) {
            editor.remove("telbelio_corq_user_location_latitude");
            editor.remove("telbelio_corq_user_location_longitude");
        }
        editor.apply();
    }

    /**
     * removeUpdates runs only while a permission is held, matching the guard in
     * requestLocationUpdates. The listeners of every request since the last stop are removed.
     */
    public void stopLocationUpdates() {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (LocationListener listener : updateListeners) {
            locationManager.removeUpdates(listener);
        }
        // When both permissions are missing the method returns before this point, so the recorded
        // listeners stay in the set for a later stop.
        updateListeners.clear();
    }

    /**
     * Runs when this service is the listener, as in refreshLocation: the first fix received with a
     * permission held is saved through SessionManager, which caches, publishes and stores it, then
     * this listener is removed from every provider, so one fix ends the request.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        sessionManager.saveLocation(location);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("Latitude", "enable");
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Only logs the numeric status code.
        Log.d("LocationService", String.format("Location status changed to: %d", status));
    }
}
