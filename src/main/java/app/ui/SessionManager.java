/*
 * Process-wide singleton holding the session's selected institution and last known device
 * location, both persisted in the app's default shared preferences file. An institution is looked
 * up by host through fetchInstitution or restored from saved ids by loadInstitution, and
 * setInstitution stores it, records a one-time download analytics event and sets crash-report
 * keys. Location arrives through saveLocation or updateLocation, which cache it and push it to
 * subscribers of locationSubject; getLocation falls back to the saved coordinates when nothing is
 * cached.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import app.service.InstitutionService;
import analytics.AnalyticsService;
import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.mobile.AppController;
import com.telbelio.corq.service.AnalyticsEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class SessionManager {

    private static SessionManager instance = null;

    private Institution institution;
    /**
     * In-memory location; null until set or loaded from preferences by getLocation.
     */
    private Location cachedLocation;
    final public String tag;
    private InstitutionService institutionApi;
    /**
     * A PublishSubject: only subscribers present at each onNext receive the value, and a cleared
     * location is emitted as null.
     */
    public Subject locationSubject;

    protected SessionManager() {
        this.institution = null;
        this.locationSubject = PublishSubject.create();
        this.tag = this.getClass().getSimpleName();
        institutionApi = new InstitutionService();

    }

    /**
     * Joins manufacturer, model and device with single spaces, putting empty text in place of any
     * null field.
     */
    private String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        return String.format("%s %s %s", (manufacturer != null ? manufacturer : ""), (model != null ? model : ""), (device != null ? device : ""));
    }

    public static SessionManager getInstance()
    {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        Context context = AppController.getAppContext();
        // This is the file name PreferenceManager uses for default preferences, so
        // LocationService's opt-out flag and coordinate removals act on this same file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private Location getSavedLocation() {
        SharedPreferences preferences = this.getPreferences();
        // -999 marks an absent value; it lies outside the valid latitude and longitude ranges, so
        // no stored real coordinate equals it.
        float longitude = preferences.getFloat("telbelio_corq_user_location_longitude", -999);
        float latitude = preferences.getFloat("telbelio_corq_user_location_latitude", -999);
        // Both coordinates must be present; the rebuilt Location carries only them, with no time
        // or accuracy.
        if (longitude != -999 && latitude != -999) {
            Location location = new Location("gps");
            location.setLongitude(longitude);
            location.setLatitude(latitude);
            return location;
        }
        return null;
    }

    /**
     * The institution name key is set only while an institution is held.
     */
    private void setCrashlyticsKeys() {
        FirebaseCrashlytics.getInstance().setCustomKey("user_device", getDeviceInfo());
        if (this.institution != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("user_institution_name", this.institution.getName());
        }
    }

    private void recordDownload(Institution institution) {
        // app download counting here
        SharedPreferences preferences = this.getPreferences();
        // record the app download only once
        if (!preferences.getBoolean("telbelio_corq_set_user_download", false))
        {
            // setInstitution calls this before saving the new ids, so hasSavedInstitution still
            // sees any previously stored institution, which separates an existing install from a
            // new one.
            if (hasSavedInstitution()) {
                // app update
                AnalyticsService.getInstance().trackInstitutionEvent(institution, AnalyticsEvent.ExistingDownload);
            }
            else {
                // new download
                AnalyticsService.getInstance().trackInstitutionEvent(institution, AnalyticsEvent.NewDownload);
            }
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("telbelio_corq_set_user_download", true);
            preferencesEditor.apply();
        }
    }

    /**
     * After this, hasSavedInstitution returns false and loadInstitution emits null until another
     * institution is set.
     */
    public void clearInstitution() {
        this.institution = null;
        SharedPreferences.Editor editor = this.getPreferences().edit();
        editor.remove("telbelio_corq_institution_location_id");
        editor.remove("telbelio_corq_institution_id");
        editor.remove("telbelio_corq_institution_region");
        editor.apply();
    }

    public Institution getInstitution() {
        return this.institution;
    }

    public Location getLocation() {
        if (this.cachedLocation == null) {
            this.cachedLocation = this.getSavedLocation();
        }
        return this.cachedLocation;
    }

    /**
     * Saved ids count only when positive; the -1 default means nothing was saved.
     */
    public boolean hasSavedInstitution() {
        SharedPreferences preferences = this.getPreferences();
        int locationId = preferences.getInt("telbelio_corq_institution_location_id", -1);
        int institutionId = preferences.getInt("telbelio_corq_institution_id", -1);
        return (locationId > 0 || institutionId > 0);
    }

    public rx.Observable<Institution> loadInstitution() {
        SharedPreferences preferences = this.getPreferences();
        int locationId = preferences.getInt("telbelio_corq_institution_location_id", -1);
        int institutionId = preferences.getInt("telbelio_corq_institution_id", -1);
        // A missing region falls back to USA.
        ApiRegion region = ApiRegion.getEnum(preferences.getString("telbelio_corq_institution_region", ApiRegion.USA.toString()));

        if (locationId > 0 || institutionId > 0) {
            // The map step stores each emitted institution as the current one and sets crash and
            // analytics data, so the field changes only once the observable is subscribed and
            // emits.
            return this.institutionApi.getInstitution(locationId, institutionId, region)
                    .map(new rx.functions.Func1<Institution, Institution>() {
                        @Override
                        public Institution call(Institution i) {
                            institution = i;
                            FirebaseCrashlytics.getInstance().setCustomKey("user_institution_name", institution.getName());
                            FirebaseCrashlytics.getInstance().setCustomKey("user_institution_region", institution.getRegion().toString());
                            AnalyticsService.getInstance().logInstitutionAccess(i);
                            return i;
                        }
                    });
        }
        else {
            // With no saved ids subscribers get a single null item instead of an error.
            return rx.Observable.just(null);
        }
    }

    /**
     * A null host makes no request.
     */
    public rx.Observable<Institution> fetchInstitution(String host) {
        rx.Observable<Institution> institutionRequest;
        if (host != null) {
            institutionRequest = this.institutionApi.getInstitutionByDomain(host);
        } else {
            institutionRequest = rx.Observable.just(null);
        }
        return institutionRequest;
    }

    /**
     * The argument must not be null, since its ids and region are read and saved; the download
     * event is recorded before the new ids are written.
     */
    public void setInstitution(Institution institution) {
        this.institution = institution;
        recordDownload(institution);
        SharedPreferences.Editor editor = this.getPreferences().edit();
        editor.putInt("telbelio_corq_institution_location_id", institution.getLocationId());
        editor.putInt("telbelio_corq_institution_id", institution.getId());
        editor.putString("telbelio_corq_institution_region", institution.getRegion().toString());
        editor.apply();
        setCrashlyticsKeys();
        AnalyticsService.getInstance().logInstitutionAccess(institution);
    }

    /**
     * Cached and published first, then saved as floats, which keep about seven significant digits;
     * a null location clears the cache and is emitted but leaves the saved coordinates as they
     * were.
     */
    public void saveLocation(Location location) {
        updateLocation(location);
        if (location != null) {
            // Store the location in the preferences.
            SharedPreferences.Editor editor = this.getPreferences().edit();
            editor.putFloat("telbelio_corq_user_location_longitude", (float)location.getLongitude());
            editor.putFloat("telbelio_corq_user_location_latitude", (float)location.getLatitude());
            editor.apply();
        }
    }

    /** An event map was opened for an event without coordinates: noted in the crash log only. */
    public void onMissingCoordinates() {
        FirebaseCrashlytics.getInstance().log("Event map opened for an event without coordinates");
    }

    /**
     * Changes only memory and subscribers, never preferences.
     */
    public void updateLocation(Location location) {
        this.cachedLocation = location;
        this.locationSubject.onNext(location);
    }
}
