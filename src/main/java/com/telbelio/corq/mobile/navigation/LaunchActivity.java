/*
 * Drives app startup each time this screen starts. It checks the app version, then either looks up
 * an institution from a view link's host or loads the stored one with one retry, and
 * reauthenticates a logged-in user if needed. continueStartup then handles location: it prompts
 * about airplane mode, requests permission, or waits for a single location fix with a 30-second
 * timeout. Most paths end in launchMainNavigation, whose launched flag lets main navigation start
 * only once before this screen finishes. Network subscriptions are cancelled in onPause, and
 * location listening and the timeout are stopped in onStop.
 */
package com.telbelio.corq.mobile.navigation;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.CorqVersions;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.User;
import com.telbelio.corq.dao.model.VersionNumber;
import com.telbelio.corq.mobile.AppController;
import com.telbelio.corq.mobile.utility.VersionOutOfDateException;
import com.telbelio.corq.service.AnalyticsEvent;

import analytics.AnalyticsService;

import app.service.UserSession;
import app.service.VersionService;
import util.DeviceHelper;
import app.ui.DialogHelper;
import app.ui.DialogOptions;
import app.ui.ErrorHandler;
import app.ui.LocationService;
import app.ui.SessionManager;

import rx.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Startup activity: checks the app version, loads the institution and sets up the location service.
 * Then the main navigation activity is presented.
 */
public class LaunchActivity extends AppCompatActivity implements LocationListener {

    /**
     * Continuation run by checkAppVersion once the version is accepted. onStart uses it to pick
     * between the hostname lookup and the stored-institution load.
     */
    public interface StartupCallback {
        void onReady();
    }

    private final String tag = getClass().getSimpleName();
    /**
     * Each network step keeps its subscription so onPause can cancel the ones still running.
     */
    private Subscription versionSubscription;
    private LocationService locationHelper;
    private Subscription institutionSubscription;
    private Subscription hostSubscription;
    private Subscription authSubscription;
    private VersionService versionService;
    /**
     * Set once the permission explanation dialog has been shown, so a second denial persists the
     * disabled preference instead of explaining again.
     */
    private boolean permissionRationaleShown = false;
    /**
     * Lets loadInstitution retry once. It is not cleared in this class, so after the first retry
     * any later failure goes straight to error handling.
     */
    private boolean hasRetried = false;
    /**
     * Guard against starting main navigation twice. The location fix, the timeout, a disabled
     * provider and the dialogs can each call launchMainNavigation.
     */
    private boolean launched = false;
    private Context context;
    private SessionManager institutionStore;
    /**
     * Host of a view intent's URI, set by handleIntentData. While it is non-null, startup looks up
     * the institution by this host instead of loading the stored one.
     */
    private String host;
    /**
     * Created in requestLocationUpdates. It stays null until then, which is why onStop checks it
     * before removing the timeout.
     */
    private Handler handler;
    private Runnable timeoutRunnable;
    private UserSession userSession;
    private ProgressBar progressBar;

    /**
     * Asks the user session to fetch the user, then listens on its user subject. Every emitted
     * user, and an error after it is reported, moves startup on through continueStartup.
     */
    private void authenticateUser(Institution institution) {
        userSession.fetchUser(institution);
        final AppCompatActivity activity = this;
        authSubscription = userSession.userSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(tag, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Failed to authenticate user");
                        ErrorHandler.reportError(activity, e);
                        continueStartup();
                    }

                    @Override
                    public void onNext(User user) {
                        continueStartup();
                    }
                });
    }

    private void checkAppVersion(final StartupCallback callback) {
        final AppCompatActivity activity = this;
        // Runs the version request off the main thread and handles the result on it. On error the
        // callback never runs, so startup stops at the reported error.
        versionSubscription = versionService.getVersions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CorqVersions>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        Log.d(tag, "API: Check app version call failed");
                        ErrorHandler.reportError(activity, e);
                    }

                    @Override
                    public void onNext(CorqVersions corqVersions) {
                        // A null response or a missing Android version on the server is treated as
                        // valid, and startup continues through the callback.
                        if (corqVersions != null) {
                            String versionName = AppController.getVersionName();
                            VersionNumber clientVersion = new VersionNumber(versionName);
                            VersionNumber serverVersion = corqVersions.getAndroidVersionNumber();

                            if (serverVersion != null) {
                                // If there is a server version and it is no longer valid for this client, show the error
                                if (!clientVersion.isValidVersion(serverVersion)) {
                                    // An outdated client gets the out-of-date error, and returning
                                    // skips the callback, so startup goes no further.
                                    ErrorHandler.reportError(activity, new VersionOutOfDateException());
                                    return;
                                }
                            }
                        }

                        // Check if we were given a callback to complete
                        if (callback != null) {
                            callback.onReady();
                        }
                    }
                });
    }

    private void handleIntentData(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        // Only a VIEW intent carrying a URI with a host updates the host. Other intents leave any
        // earlier host in place.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String host = data.getHost();
            if (host != null) {
                this.host = host;
            }
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void launchMainNavigation() {
        // Only the first call starts main navigation and finishes this screen. Later calls from
        // other location callbacks do nothing.
        if (!launched) {
            launched = true;
            Intent intent = new Intent(this, MainNavigationActivity.class);
            // Task-on-home flag, so that going back from main navigation returns to the home
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
            finish();
        }
    }

    private void loadInstitution() {
        final AppCompatActivity activity = this;
        // Loads the stored institution with a 15-second timeout applied after the IO hop. A
        // timeout arrives as a non-HTTP error and follows the same retry path as other failures.
        institutionSubscription = institutionStore.loadInstitution()
                .subscribeOn(Schedulers.io())
                .timeout(15, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Institution>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        // Check if we made two attempts and raise the error
                        if (hasRetried) {
                            Log.d(tag, (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "LaunchActivity: An error occurred while trying to fetch the institution");
                            if (e instanceof HttpException) {
                                HttpException httpException = (HttpException) e;
                                // A 404 means the stored school no longer exists. It is cleared,
                                // and startup goes on without an institution.
                                if (httpException.code() == 404) {
                                    // The school was not found, clear it and continue
                                    institutionStore.clearInstitution();
                                    continueStartup();
                                } else {
                                    // The error was not handled correctly, fallback to default behavior
                                    ErrorHandler.reportError(activity, e);
                                }
                            } else {
                                ErrorHandler.reportError(activity, e);
                            }
                        } else {
                            // We haven't attempted to retry loading the institution, perform the retry
                            hasRetried = true;
                            loadInstitution();
                        }
                    }

                    @Override
                    public void onNext(Institution institution) {
                        if (institution != null) {
                            // An institution without the link feature logs the user out and clears
                            // stored data before saving the new one, so no user session carries
                            // over.
                            if (!institution.hasCollegiateLink()) {
                                // Logout and clear the persisted user data
                                userSession.logout();
                                institutionStore.clearInstitution();

                                // Set the current institution
                                institutionStore.setInstitution(institution);
                                continueStartup();
                            } else {
                                // Set the current institution
                                institutionStore.setInstitution(institution);

                                // With the link feature, a logged-in user is reauthenticated
                                // first, and authenticateUser continues startup. Otherwise startup
                                // continues directly.
                                if (userSession.isLoggedIn()) {
                                    // User is logged in, need to reauthenticate
                                    authenticateUser(institution);
                                } else {
                                    continueStartup();
                                }
                            }
                        } else {
                            // A null institution continues startup without setting one.
                            continueStartup();
                        }
                    }
                });
    }

    private void lookupInstitutionByHostname() {
        hostSubscription = institutionStore.fetchInstitution(host)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Institution>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(tag, "lookupInstitutionByHostname: Unable to find host name on launch: " + e.getLocalizedMessage());
                        showHostNotFoundDialog();
                    }

                    @Override
                    public void onNext(Institution institution) {
                        if (institution != null) {
                            // The stored institution is compared by id with the one found for the
                            // host. When they differ, the new one is stored, and an authenticated
                            // user is logged out, with a logged-out broadcast so other screens can
                            // react.
                            if (institutionStore.getInstitution() != null && !institutionStore.getInstitution().getId().equals(institution.getId())) {
                                // Institution was changed, update and logout
                                institutionStore.setInstitution(institution);
                                if (userSession.isAuthenticated()) {
                                    userSession.logout();
                                    LocalBroadcastManager.getInstance(LaunchActivity.this).sendBroadcast(new Intent("corq-user-logged-out"));
                                }
                            } else {
                                institutionStore.setInstitution(institution);
                            }

                            // Notify that a campus was selected
                            LocalBroadcastManager.getInstance(LaunchActivity.this).sendBroadcast(new Intent("corq-launch-selected-campus"));
                            continueStartup();
                        } else {
                            Log.d(tag, "lookupInstitutionByHostname: Unable to find host name on launch.");
                            // A null result is handled like a failed lookup, with the same dialog.
                            showHostNotFoundDialog();
                        }
                    }
                });
    }

    private void openLocationSettings() {
        LocationService.openAirplaneSettings(this);
    }

    private void showLocationFailedDialog() {
        // Skipped while the activity is finishing, so no dialog is attached to a closing screen.
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.location_fetch_failed_title))
                    .setMessage(getResources().getString(R.string.location_fetch_failed_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // continue starting up app without location data
                            launchMainNavigation();
                        }
                    })
                    .create();

            alertDialog.show();
        }
    }

    private void showLocationPermissionRationale() {
        final AppCompatActivity activity = this;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.user_permission_location_title))
                .setMessage(getResources().getString(R.string.user_permission_location_description))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with getting the user's location
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                })
                .create();

        alertDialog.show();
        // Marked after showing, so a second denial takes the persist-and-launch path in
        // onRequestPermissionsResult.
        permissionRationaleShown = true;
    }

    private void showHostNotFoundDialog() {
        DialogHelper.showCancelableInfoDialog(this, getResources().getString(R.string.err_campus_host_not_found_title), getResources().getString(R.string.err_campus_host_not_found_message), new DialogOptions() {
            @Override
            public DialogInterface.OnClickListener getPositiveListener() {
                return new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        // Startup continues without an institution from the link, because the
                        // failed lookup stored nothing.
                        continueStartup();
                    }
                };
            }
        });
    }

    private void requestLocationUpdates() {
        // A new handler and timeout runnable are created on each call. The fields point at the
        // latest pair, which onLocationChanged, onProviderDisabled and onStop remove.
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onLocationTimeout();
            }
        };

        // Request a location update with a timeout for 30 seconds
        handler.postDelayed(timeoutRunnable, (30 * 1000));

        // request location updates from the OS
        locationHelper.requestLocationUpdates(this);
    }

    private void onLocationTimeout() {
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Without either location permission the timeout does nothing, and startup waits on the
        // other callbacks.
        if (hasPermission) {
            // Stop listening for location updates
            locationHelper.stopLocationUpdates();

            // Handle timeout case for location fetching failure
            institutionStore.saveLocation(null);

            // Show the failure dialog if no location is stored; with a stored one, go on with it
            Location location = institutionStore.getLocation();
            if (location == null) {
                showLocationFailedDialog();
            } else {
                launchMainNavigation();
            }
        }
    }

    /**
     * Location stage of startup, reached from the institution, hostname and authentication steps.
     * It launches at once when location is off, warns about airplane mode, requests permission, or
     * starts listening for a fix.
     */
    public void continueStartup() {
        // Location setup
        boolean hasLocationEnabled = LocationService.isLocationEnabled(this);
        if (hasLocationEnabled) {
            // Traced case by case, this holds only when airplane mode is on and no network is
            // connected. Airplane mode with a working connection goes on to the permission check.
            if (LocationService.isAirplaneModeOn(this) && (!LocationService.isAirplaneModeOn(this) || !isNetworkConnected())) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.location_user_airplane_mode_title))
                        .setMessage(getResources().getString(R.string.location_user_airplane_mode_message))
                        .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog offers only the settings button, so this path does
                                // not launch main navigation from here.
                                openLocationSettings();
                            }
                        })
                        .create();

                alertDialog.show();
            } else {
                // Check for location permissions
                boolean checkFineLocation = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (!checkFineLocation) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else {
                    // Start listening to location updates
                    requestLocationUpdates();
                }
            }
        } else {
            // No location detected, load main interface with no location
            launchMainNavigation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        context = this;
        institutionStore = SessionManager.getInstance();
        locationHelper = LocationService.getInstance();
        userSession = UserSession.getInstance();
        versionService = VersionService.getInstance();
        // Analytics is started before onStart, which records the OpenedApp event.
        AnalyticsService.getInstance().startAnalytics(this);

        // hide the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        progressBar = findViewById(R.id.launch_progress_bar);
        // Multiply color filter on the spinner's indeterminate drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(0xCCFFFFFF, PorterDuff.Mode.MULTIPLY);

        // If we are not running on a tablet device, force portrait mode
        if (!DeviceHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Parse any incoming intent data
        handleIntentData(getIntent());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Remove the callback for the timeout of location services
        handler.removeCallbacks(timeoutRunnable);

        // Stop listening when we get a single update, needs to launch
        institutionStore.saveLocation(location);
        locationHelper.stopLocationUpdates();

        launchMainNavigation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new link received while this screen exists updates the host. The lookup itself runs
        // from onStart.
        handleIntentData(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // All network steps are cancelled when the screen pauses. onStart starts again from the
        // version check.
        if (versionSubscription != null) {
            versionSubscription.unsubscribe();
        }

        if (hostSubscription != null) {
            hostSubscription.unsubscribe();
        }

        if (institutionSubscription != null) {
            institutionSubscription.unsubscribe();
        }

        if (authSubscription != null) {
            authSubscription.unsubscribe();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(tag, "Location services disabled.");

        // Remove timeout callback, we should still launch the interface without the location
        handler.removeCallbacks(timeoutRunnable);

        // Stop listening for location update and launch interface
        locationHelper.stopLocationUpdates();
        institutionStore.saveLocation(null);
        launchMainNavigation();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(tag, "Location services enabled.");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 1 is the request code used by continueStartup and by the rationale dialog. Only
            // the first result is checked, which matches fine location, the first permission in
            // both request arrays.
            case 1: {
                // If request is cancelled, the result arrays are empty: that counts as denied.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission was denied, show an explanation to the user and update the preferences.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Check if the user has disabled location services before showing the rationale
                        boolean isDisabled = locationHelper.isLocationServicesDisabled();

                        // Check if the rationale has been shown to the user before.
                        if (permissionRationaleShown || isDisabled) {
                            // Persist the permission preference to disable
                            locationHelper.setLocationDisabled(true);
                            launchMainNavigation();
                        } else {
                            showLocationPermissionRationale();
                        }
                    } else {
                        // Persist the permission preference to disable
                        locationHelper.setLocationDisabled(true);
                        launchMainNavigation();
                    }
                } else {
                    // Begin listening for location updates
                    requestLocationUpdates();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Track interface load into analytics
        AnalyticsService analyticsService = AnalyticsService.getInstance();
        analyticsService.trackEvent(AnalyticsEvent.OpenedApp);

        // Runs the whole startup chain each time the screen starts, beginning with the version
        // check.
        checkAppVersion(new StartupCallback() {
            @Override
            public void onReady() {
                // Check if a specific instance is selected
                if (host != null) {
                    lookupInstitutionByHostname();
                } else {
                    loadInstitution();
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(tag, String.format("Location status changed to: %d", status));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops listening and removes the pending timeout when the screen leaves the foreground,
        // so the timeout cannot fire in the background.
        locationHelper.stopLocationUpdates();

        // Remove any callbacks for polling location updates
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }
}
