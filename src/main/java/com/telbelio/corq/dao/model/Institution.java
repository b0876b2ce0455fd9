/*
 * Describes an institution as Gson reads it from JSON: id, name, host name, coordinates, region,
 * location id and three feature flags. Instances are compared by value over all ten fields. They
 * pass through an Android Parcel by writing each field in a fixed order that the private Parcel
 * constructor reads back in the same order.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelio.corq.api.ApiRegion;

import java.util.Objects;

public class Institution implements Parcelable {
    /**
     * Boxed and may be null after Gson parsing. writeToParcel unboxes id, longitude, latitude and
     * locationId and calls region.toString(), so each must be non-null before parcelling or it
     * throws NullPointerException.
     */
    @SerializedName("id")
    protected Integer id;

    @SerializedName("name")
    protected String name;

    @SerializedName("hostname")
    protected String hostName;

    @SerializedName("longitude")
    protected Double longitude;

    @SerializedName("latitude")
    protected Double latitude;

    /**
     * The three flags have no setters. They are set only by Gson or the Parcel constructor and
     * default to false when the JSON omits them.
     */
    @SerializedName("hasCollegiatelink")
    private boolean hasCollegiateLink;

    @SerializedName("hasMobileCheckins")
    private boolean hasMobileCheckins;

    /**
     * Gson fills this from the "regionCode" JSON field. In a Parcel it travels as its toString()
     * text and is rebuilt with ApiRegion.getEnum.
     */
    @SerializedName("regionCode")
    private ApiRegion region;

    @SerializedName("locationId")
    protected Integer locationId;

    /**
     * Boolean to determine if institution has rsvp requiring attributes
     */
    @SerializedName("hasRsvpQuestions")
    private boolean hasRsvpQuestionsEnabled;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public boolean hasCollegiateLink() {
        return hasCollegiateLink;
    }

    public boolean hasMobileCheckins() {
        return hasMobileCheckins;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public ApiRegion getRegion() {
        return region;
    }

    public void setRegion(ApiRegion region) {
        this.region = region;
    }

    public boolean hasRsvpQuestionsEnabled() {
        return hasRsvpQuestionsEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Institution that = (Institution) o;
        // The flags and region are compared with ==, and the boxed and string fields with
        // Objects.equals, so matching nulls count as equal.
        return hasCollegiateLink == that.hasCollegiateLink &&
                hasMobileCheckins == that.hasMobileCheckins &&
                hasRsvpQuestionsEnabled == that.hasRsvpQuestionsEnabled &&
                Objects.equals(id, that.id) &&
                Objects.equals(locationId, that.locationId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(hostName, that.hostName) &&
                Objects.equals(longitude, that.longitude) &&
                Objects.equals(latitude, that.latitude) &&
                region == that.region;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                id,
                locationId,
                name,
                hostName,
                longitude,
                latitude,
                hasCollegiateLink,
                hasMobileCheckins,
                hasRsvpQuestionsEnabled,
                region
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0. The write order here must match the read order in the
        // Parcel constructor field for field.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.hostName);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeInt(this.hasCollegiateLink ? 1 : 0);
        dest.writeInt(this.hasMobileCheckins ? 1 : 0);
        dest.writeString(this.region.toString());
        dest.writeInt(this.locationId);
        dest.writeInt(this.hasRsvpQuestionsEnabled ? 1 : 0);
    }

    public static final Creator<Institution> CREATOR = new Creator<Institution>() {
        public Institution createFromParcel(Parcel in) {
            return new Institution(in);
        }

        public Institution[] newArray(int size) {
            return new Institution[size];
        }
    };

    /**
     * Reading back always fills id, longitude, latitude and locationId with non-null values. A
     * flag is true only when the stored int is exactly 1.
     */
    private Institution(Parcel in) {
        this.id                             = in.readInt();
        this.name                           = in.readString();
        this.hostName                       = in.readString();
        this.longitude                      = in.readDouble();
        this.latitude                       = in.readDouble();
        this.hasCollegiateLink              = in.readInt() == 1;
        this.hasMobileCheckins              = in.readInt() == 1;
        this.region                         = ApiRegion.getEnum(in.readString());
        this.locationId                     = in.readInt();
        this.hasRsvpQuestionsEnabled        = in.readInt() == 1;
    }
}
