/*
 * Parses a dotted major.minor.patch string into three numbers and orders versions part by part,
 * mainly to check a version against a minimum supported one.
 */
package com.telbelio.corq.dao.model;

import java.util.Comparator;

public class VersionNumber implements Comparator<VersionNumber> {
    /**
     * Each part must be exactly one digit, so 1.2.3 passes and 1.10.0 is rejected.
     */
    public static final String VERSION_PATTERN = "\\d{1}\\.\\d{1}\\.\\d{1}";
    private Integer major;
    private Integer minor;
    private Integer patch;

    public VersionNumber(String versionNumber) {
        // A null string throws NullPointerException here, before the pattern check can run.
        if (!versionNumber.matches(VERSION_PATTERN)) {
            throw new NumberFormatException(String.format("Version number: %s was invalid.", versionNumber));
        }

        String [] parts = versionNumber.split("\\.");
        this.major = Integer.parseInt(parts[0]);
        this.minor = Integer.parseInt(parts[1]);
        this.patch = Integer.parseInt(parts[2]);
    }

    // True when this version is at least the given supported version.
    public boolean isValidVersion(VersionNumber supportedVersion) {
        // Example: a supported version of 2.1.0 and this version of 2.1.3 compare as -1, so the
        // result is true.
        return compare(supportedVersion, this) <= 0;
    }

    @Override
    public int compare(VersionNumber v1, VersionNumber v2) {
        if ((v1 == null) || (v2 == null)) {
            throw new NullPointerException("VersionNumber could not compare values. One of the values is null.");
        }
        int compare;
        // The major part decides first, then the minor part, then the patch.
        if ((compare = v1.major.compareTo(v2.major)) == 0) {
            if ((compare = v1.minor.compareTo(v2.minor)) == 0) {
                compare = v1.patch.compareTo(v2.patch);
            } else {
                compare = v1.minor.compareTo(v2.minor);
            }
        } else {
            compare = v1.major.compareTo((v2.major));
        }
        return compare;
    }
}
