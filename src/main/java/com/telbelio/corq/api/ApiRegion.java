/*
 * Names the regions the app can work with and maps text codes back to them, falling back to USA.
 */
package com.telbelio.corq.api;

/**
 * The API region an institution, event or client belongs to. toString gives the region code.
 */
public enum ApiRegion {
    USA,
    CAN,
    SEA,
    TEST;

    /**
     * Reads back what toString gives, ignoring case. A null or unknown code gives USA.
     */
    public static ApiRegion getEnum(String code) {
        if (code != null) {
            for (ApiRegion region : values()) {
                // The code is trimmed and matched without regard to case, so " can " gives CAN.
                if (region.name().equalsIgnoreCase(code.trim())) {
                    return region;
                }
            }
        }
        return USA;
    }
}
