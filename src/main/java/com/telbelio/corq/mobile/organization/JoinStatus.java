package com.telbelio.corq.mobile.organization;

/**
 * An enum class used to represent the status of a user to a given organization.
 */
public enum JoinStatus {
    None("None"),
    Invited("Invited"),
    Requested("Requested"),
    Approved("Approved"),
    Active("Active");

    private final String name;

    JoinStatus(String s) {
        name = s;
    }

    /**
     * Case-sensitive match on the stored name; null never matches.
     */
    public boolean equalsName(String otherName) {
        return otherName != null && name.equals(otherName);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
