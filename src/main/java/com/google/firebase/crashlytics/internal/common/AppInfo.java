/*
 * Holds identifying data about the installed app, built either directly or by the static factory.
 * The factory reads the package name and version from the Android package manager and the install
 * id from the provider, and takes the rest from its caller. Every field is public and final, so an
 * instance cannot change after construction.
 */
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.crashlytics.internal.DevelopmentPlatformProvider;

public class AppInfo
{
  public final String googleAppId;
  public final String versionCode;
  public final String versionName;
  public final String installId;
  public final String packageName;
  public final String buildId;
  public final DevelopmentPlatformProvider developmentPlatformProvider;

  /**
   * The parameter order differs from the field order: buildId comes second and installId third, so
   * positional arguments must follow this list.
   */
  public AppInfo(String googleAppId, String buildId, String installId, String packageName, String versionCode, String versionName, DevelopmentPlatformProvider developmentPlatformProvider) {
    this.googleAppId = googleAppId;
    this.buildId = buildId;
    this.installId = installId;
    this.packageName = packageName;
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.developmentPlatformProvider = developmentPlatformProvider;
  }

  public static AppInfo create(Context context, InstallIdProvider idProvider, String googleAppId, String buildId, DevelopmentPlatformProvider developmentPlatformProvider) throws PackageManager.NameNotFoundException {
    final String packageName = context.getPackageName();
    final String installId = idProvider.getInstallIds().getCrashlyticsInstallId();
    // Flags 0 asks for basic package info only; an unknown package makes this throw
    // NameNotFoundException, which the factory passes on to its caller.
    final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
    // The integer version code becomes its decimal string, so 42 is stored as "42".
    final String versionCode = Integer.toString(packageInfo.versionCode);
    String versionName = packageInfo.versionName;
    // The manifest may omit versionName, leaving it null; the "0.0" fallback keeps this field
    // non-null.
    if (versionName == null) {
      versionName = "0.0";
    }
    return new AppInfo(googleAppId, buildId, installId, packageName, versionCode, versionName, developmentPlatformProvider);
  }
}
