/*
 * Application subclass that stores itself and its application context in static fields during
 * onCreate, so static helpers can reach system services without being passed a Context. The
 * helpers report the version name, screen size in pixels and dp, airplane mode, connectivity and
 * Wi-Fi state. Each helper reads appContext, so none may be called before onCreate has assigned
 * it. onCreate also initialises Joda time, vector drawable support and Firebase.
 */
package com.telbelio.corq.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

import net.danlew.android.joda.JodaTimeAndroid;

public class AppController extends MultiDexApplication {
	public static String packageName;
	private static AppController instance;
	
	private static Context appContext;
	/**
	 * Falls back to the text "n/a" when the package manager cannot find this app's own package.
	 */
	public static String getVersionName(){
		try {
			return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "n/a";
		}
		
	}
	public static Context getAppContext() {
		return appContext;
	}

	public static AppController getInstance() {
		return instance;
	}

	public static float getScreenWidth() {
		return appContext.getResources().getDisplayMetrics().widthPixels;
	}

	public static float getScreenHeight() {
		return appContext.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Takes the pixel height from the default display's metrics and the density from resources.
	 * For example, 1920 px at density 3.0 gives 640 dp.
	 */
	public static float getScreenHeightDp(){

		Display display = ((WindowManager) appContext 
			            .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			    DisplayMetrics outMetrics = new DisplayMetrics ();
			    display.getMetrics(outMetrics);

			     float density  = appContext.getResources().getDisplayMetrics().density;

			     float dpHeight = outMetrics.heightPixels / density;

		return dpHeight;
	}
	
	/**
	 * Same approach as the height: for example, 1080 px at density 3.0 gives 360 dp.
	 */
	public static float getScreenWidthDp(){

		Display display = ((WindowManager) appContext 
			            .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			    DisplayMetrics outMetrics = new DisplayMetrics ();
			    display.getMetrics(outMetrics);

			     float density  = appContext.getResources().getDisplayMetrics().density;

			     float dpWidth = outMetrics.widthPixels / density;

		return dpWidth;
	}
	
	public static boolean isAirplaneModeOn() {
	    // Any non-zero setting counts as on, and 0 is used when the setting is absent.
	    return Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

	}
	
	/** Answers from the device's connectivity only: it runs on the main thread and must not block. */
	public static boolean isNetworkConnected(){
		
		
		// A null active network is reported as disconnected, while a network that is still
		// connecting already counts as connected.
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		    return true;
		}
		return false; 
	}
	
	public static boolean isWifiEnabled(){
	    WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
	    return wifiManager.isWifiEnabled();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		
		// JodaTimeAndroid.init runs before appContext is assigned, so it cannot use getAppContext().
		// FirebaseApp.initializeApp runs after both statics are set.
		instance = this;
		JodaTimeAndroid.init(this);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		appContext = getApplicationContext();
		packageName = getApplicationContext().getPackageName();
		FirebaseApp.initializeApp(this);


	}
}
