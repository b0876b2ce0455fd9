/*
 * Holds the institution community that an event or organization points to, filled by Gson and
 * carried inside their Parcels. EventArgs takes the institution id from it. equals and hashCode
 * use all three fields.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The institution community an event or organization belongs to.
 */
public class Community implements Parcelable {
    @SerializedName("institutionId")
    private Integer institutionId;
    @SerializedName("name")
    private String name;
    /**
     * Same key as Institution's host name.
     */
    @SerializedName("hostname")
    private String hostName;

    /**
     * Android rebuilds communities from a Parcel through this creator and the private constructor;
     * AbridgedEvent relies on it when reading its community.
     */
    public static final Creator<Community> CREATOR = new Creator<Community>() {
        @Override
        public Community createFromParcel(Parcel source) {
            return new Community(source);
        }

        @Override
        public Community[] newArray(int size) {
            return new Community[size];
        }
    };

    public Community() {
    }

    /**
     * Fields come back in the order writeToParcel writes them, and readValue keeps a null
     * institution id as null.
     */
    private Community(Parcel in) {
        institutionId = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        hostName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(institutionId);
        dest.writeString(name);
        dest.writeString(hostName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Community that = (Community) o;
        // The institution id, name and host name must all match for two communities to be equal.
        return Objects.equals(institutionId, that.institutionId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(hostName, that.hostName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(institutionId, name, hostName);
    }

    public String getHostName() {
        return hostName;
    }

    public Integer getInstitutionId() {
        return institutionId;
    }

    public String getName() {
        return name;
    }
}
