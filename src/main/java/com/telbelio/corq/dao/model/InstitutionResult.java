/*
 * Holds one institution location returned by a search, with its ids, name, coordinates, region,
 * score and distance. Gson fills the fields from JSON, and the class can pass between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor carry the eight
 * fields in one fixed order. The three static comparators sort lists of results by name, by score,
 * or by distance, and each falls back to the name on ties.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelio.corq.api.ApiRegion;

import java.util.Comparator;
import java.util.Objects;

public class InstitutionResult implements Parcelable {

    /**
     * Gson fills each field from the JSON key in its annotation, so the "id" key lands in
     * locationId and is a separate value from institutionId.
     */
    @SerializedName("id")
    protected Integer locationId;
    @SerializedName("institutionId")
    protected Integer institutionId;
    @SerializedName("name")
    protected String name;
    @SerializedName("longitude")
    protected Double longitude;
    @SerializedName("latitude")
    protected Double latitude;
    @SerializedName("regionCode")
    protected ApiRegion region;
    @SerializedName("score")
    protected Double score;
    @SerializedName("distance")
    protected Double distance;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstitutionResult that = (InstitutionResult) o;
        // Every field takes part, so two results for the same location with a different score or
        // distance are unequal; hashCode uses the same eight fields, so equal objects always hash
        // alike.
        return Objects.equals(locationId, that.locationId) &&
                Objects.equals(institutionId, that.institutionId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(longitude, that.longitude) &&
                Objects.equals(latitude, that.latitude) &&
                Objects.equals(score, that.score) &&
                Objects.equals(distance, that.distance) &&
                region == that.region;
    }

    public Double getDistance() {
        return distance;
    }

    public Integer getInstitutionId() {
        return institutionId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public ApiRegion getRegion() {
        return region;
    }

    public Double getScore() {
        return score;
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId, institutionId, name, longitude, latitude, score, distance, region);
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setInstitutionId(Integer institutionId) {
        this.institutionId = institutionId;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegion(ApiRegion region) {
        this.region = region;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values carry no names, so this order must match the reads in the Parcel
        // constructor exactly; each boxed number is unboxed by writeInt or writeDouble, so it must
        // be set before parcelling.
        dest.writeInt(locationId);
        dest.writeInt(institutionId);
        dest.writeString(name);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        // The region goes across as its toString() text and comes back through ApiRegion.getEnum,
        // so those two must map to each other.
        dest.writeString(region.toString());
        dest.writeDouble(score);
        dest.writeDouble(distance);
    }

    public static final Parcelable.Creator<InstitutionResult> CREATOR = new Parcelable.Creator<InstitutionResult>() {
        @Override
        public InstitutionResult createFromParcel(Parcel source) {
            return new InstitutionResult(source);
        }

        @Override
        public InstitutionResult[] newArray(int size) {
            return new InstitutionResult[size];
        }
    };

    /**
     * Reads the fields back in the same order writeToParcel wrote them; only CREATOR calls it.
     */
    private InstitutionResult(Parcel in) {
        locationId = in.readInt();
        institutionId = in.readInt();
        name = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        region = ApiRegion.getEnum(in.readString());
        score = in.readDouble();
        distance = in.readDouble();
    }

    /**
     * Null results sort after non-null ones, and a result with a null name sorts after a named
     * one; two names compare by String.compareTo, which is case-sensitive, so "Zeta" comes before
     * "alpha".
     */
    public static Comparator<InstitutionResult> CompareInstitutionResultByName = new Comparator<InstitutionResult>() {
        public int compare(InstitutionResult o1, InstitutionResult o2) {
            if (o1 == null && o2 == null) return 0;
            if (o1 != null && o2 == null) return -1;
            if (o1 == null) return 1;
            if (o1.name == null && o2.name == null) return 0;
            if (o1.name != null && o2.name == null) return -1;
            if (o1.name == null && o2.name != null) return 1;
            return o1.name.compareTo(o2.name);
        }
    };

    /**
     * Orders by score from highest to lowest because the last line swaps the operands: scores 4.5
     * and 3.0 give 3.0.compareTo(4.5) < 0, so 4.5 comes first. Equal scores, or two missing
     * scores, fall back to the name, and a result with no score sorts ahead of any scored one.
     */
    public static Comparator<InstitutionResult> CompareInstitutionResultByScoreAndName = new Comparator<InstitutionResult>() {
        public int compare(InstitutionResult o1, InstitutionResult o2) {
            if (o1 == null && o2 == null) return 0;
            if (o1 != null && o2 == null) return -1;
            if (o1 == null) return 1;
            if (o1.score == null && o2.score == null) return o1.name.compareTo(o2.name);
            if (o1.score != null && o2.score == null) return 1;
            if (o1.score == null) return -1;
            if (o1.score.compareTo(o2.score) == 0) return o1.name.compareTo(o2.name);
            return o2.score.compareTo(o1.score);
        }
    };

    /**
     * Orders by distance from nearest to farthest, so 1.2 comes before 5.0; a missing distance
     * goes after any known one, and equal or both-missing distances are ordered by name.
     */
    public static Comparator<InstitutionResult> CompareInstitutionResultByDistanceAndName = new Comparator<InstitutionResult>() {
        public int compare(InstitutionResult o1, InstitutionResult o2) {
            if (o1 == null && o2 == null) return 0;
            if (o1 != null && o2 == null) return -1;
            if (o1 == null) return 1;
            if (o1.distance == null && o2.distance == null) return o1.name.compareTo(o2.name);
            if (o1.distance != null && o2.distance == null) return -1;
            if (o1.distance == null) return 1;
            if (o1.distance.compareTo(o2.distance) == 0) return o1.name.compareTo(o2.name);
            return o1.distance.compareTo(o2.distance);
        }
    };
}
