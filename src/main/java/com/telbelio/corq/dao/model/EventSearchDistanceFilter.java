/*
 * Holds a search distance as three optional integers: a distance plus a lower and an upper bound,
 * any of which may be null. It is compared by value over all three fields. It passes through an
 * Android Parcel as three ints, where -1 on the write side and the private Parcel constructor on
 * the read side stand for a missing value.
 */
package com.telbelio.corq.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class EventSearchDistanceFilter implements Parcelable {
    private Integer distance;
    private Integer minDistance;
    private Integer maxDistance;

    public EventSearchDistanceFilter(Integer distance, Integer minDistance, Integer maxDistance) {
        this.distance = distance;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
    }

    // Values that are not positive are read back as null.
    private EventSearchDistanceFilter(Parcel in) {
        // Reads three ints in the order writeToParcel writes them: distance, then minDistance,
        // then maxDistance. Changing the order on only one side shifts every field.
        int distanceValue = in.readInt();
        this.distance = distanceValue > 0 ? distanceValue : null;
        int minDistanceValue = in.readInt();
        this.minDistance = minDistanceValue > 0 ? minDistanceValue : null;
        int maxDistanceValue = in.readInt();
        this.maxDistance = maxDistanceValue > 0 ? maxDistanceValue : null;
    }

    public Integer getDistance() {
        return distance;
    }

    public Integer getMinDistance() {
        return minDistance;
    }

    public Integer getMaxDistance() {
        return maxDistance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public void setMinDistance(Integer minDistance) {
        this.minDistance = minDistance;
    }

    public void setMaxDistance(Integer maxDistance) {
        this.maxDistance = maxDistance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventSearchDistanceFilter that = (EventSearchDistanceFilter) o;

        // Objects.equals treats two nulls as equal, so two filters with the same fields unset
        // match. hashCode hashes the same three fields, so equal filters hash alike.
        return (Objects.equals(distance, that.distance) &&
                Objects.equals(minDistance, that.minDistance) &&
                Objects.equals(maxDistance, that.maxDistance)
        );
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                distance,
                minDistance,
                maxDistance
        );
    }

    // Null values are written as -1.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.distance != null ? this.distance : -1);
        dest.writeInt(this.minDistance != null ? this.minDistance : -1);
        dest.writeInt(this.maxDistance != null ? this.maxDistance : -1);
    }

    /**
     * Android finds this static CREATOR by name when it rebuilds instances from a Parcel.
     * createFromParcel hands the Parcel to the private constructor.
     */
    public static final Creator<EventSearchDistanceFilter> CREATOR = new Creator<EventSearchDistanceFilter>() {
        public EventSearchDistanceFilter createFromParcel(Parcel in) {
            return new EventSearchDistanceFilter(in);
        }

        public EventSearchDistanceFilter[] newArray(int size) {
            return new EventSearchDistanceFilter[size];
        }
    };
}
