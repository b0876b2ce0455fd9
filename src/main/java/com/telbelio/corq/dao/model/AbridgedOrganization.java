/*
 * Holds an organization as the server lists it, filled by Gson through the serialized names. It is
 * carried between screens as a Parcel, for example as an event's host and co-hosts. equals and
 * hashCode cover every field, so organizations compare by content.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

/**
 * Organization as listed: id, names, picture, branch, category ids (tags) and website key.
 */
public class AbridgedOrganization implements Parcelable {
    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;
    @SerializedName("shortName")
    private String shortName;
    @SerializedName("profilePicture")
    private String profilePicture;
    @SerializedName("branchId")
    private Integer branchId;
    /**
     * Ids of the organization's categories.
     */
    @SerializedName("tags")
    private int[] tags;
    @SerializedName("websiteKey")
    private String websiteKey;

    /**
     * AbridgedEvent uses this creator to read the host organization and the co-host list back from
     * a Parcel.
     */
    public static final Creator<AbridgedOrganization> CREATOR = new Creator<AbridgedOrganization>() {
        @Override
        public AbridgedOrganization createFromParcel(Parcel source) {
            return new AbridgedOrganization(source);
        }

        @Override
        public AbridgedOrganization[] newArray(int size) {
            return new AbridgedOrganization[size];
        }
    };

    public AbridgedOrganization() {
    }

    /**
     * Reads fields in the order writeToParcel writes them; a change to one needs the same change
     * to the other.
     */
    protected AbridgedOrganization(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        shortName = in.readString();
        profilePicture = in.readString();
        branchId = (Integer) in.readValue(Integer.class.getClassLoader());
        // createIntArray pairs with writeIntArray, so a null tag array is read back as null.
        tags = in.createIntArray();
        websiteKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null id or branch as null.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(profilePicture);
        dest.writeValue(branchId);
        dest.writeIntArray(tags);
        dest.writeString(websiteKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbridgedOrganization that = (AbridgedOrganization) o;
        // tags are compared with Arrays.equals, by content; Objects.equals would compare the two
        // arrays by identity.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(shortName, that.shortName) &&
                Objects.equals(profilePicture, that.profilePicture) &&
                Objects.equals(branchId, that.branchId) &&
                Arrays.equals(tags, that.tags) &&
                Objects.equals(websiteKey, that.websiteKey);
    }

    @Override
    public int hashCode() {
        // tags are hashed by content outside Objects.hash, so organizations that are equal under
        // equals get the same hash.
        return 31 * Objects.hash(id, name, shortName, profilePicture, branchId, websiteKey) + Arrays.hashCode(tags);
    }

    public Integer getBranchId() {
        return branchId;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Returns the stored array itself, so writing into it changes this organization and its hash.
     */
    public int[] getTags() {
        return tags;
    }

    public String getWebsiteKey() {
        return websiteKey;
    }
}
