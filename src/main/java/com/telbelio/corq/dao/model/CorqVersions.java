/*
 * Reads the server's minimum supported versions and turns the Android one into a VersionNumber. It
 * returns null instead of throwing when that version is missing or cannot be parsed.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

/**
 * The lowest app versions the API still supports.
 */
public class CorqVersions {
    @SerializedName("android")
    private String androidVersion;

    /**
     * Null when the server gives no Android version or one that is not in d.d.d form.
     */
    public VersionNumber getAndroidVersionNumber() {
        if (androidVersion == null) {
            return null;
        }
        try {
            return new VersionNumber(androidVersion);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
