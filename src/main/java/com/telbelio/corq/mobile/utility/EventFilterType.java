package com.telbelio.corq.mobile.utility;

public enum  EventFilterType {
    None("none"),
    Distance("distance"),
    Time("time"),
    Perk("perk"),
    Theme("theme"),
    Location("location");

    private final String name;

    EventFilterType(String s) {
        name = s;
    }

    /**
     * Retrieves the EventFilterType for the specified name
     *
     * @param n Name used to associate an type
     */
    public static EventFilterType getTypeForName(String n) {
        // Matching is exact and case-sensitive. Null, unknown names and "none" all give None.
        if (Distance.equalsName(n)) {
            return Distance;
        } else if (Time.equalsName(n)) {
            return Time;
        } else if (Perk.equalsName(n)) {
            return Perk;
        } else if (Theme.equalsName(n)) {
            return Theme;
        } else if (Location.equalsName(n)) {
            return Location;
        }

        return None;
    }

    /**
     * Utility method to compare a string with this object.
     * @param otherName name value to compare
     * @return True if the internal name equals otherName; otherwise false.
     */
    public boolean equalsName(String otherName) {
        // A null argument never matches.
        return (otherName != null) && name.equals(otherName);
    }

    @Override
    public String toString() {
        // Returns the lowercase name that getTypeForName accepts, so the two round-trip.
        return this.name;
    }
}
