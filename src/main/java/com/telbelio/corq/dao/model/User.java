/*
 * Represents a community member as mapped from JSON by Gson, with name parts, several
 * profile-picture fields, and a list of branch affiliations that has no JSON key. writeToParcel
 * and the protected Parcel constructor share one field order, with the member id first and the
 * affiliations last. Both constructors are protected, so code outside the package gets new
 * instances from the CREATOR, a subclass, or reflection such as Gson's.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public class User implements Parcelable {

    private List<BranchSlim> branchAffiliations;

    /**
     * Maps the JSON key communityMemberId, and it stays nullable through the parcel because it is
     * written with writeValue.
     */
    @SerializedName("communityMemberId")
    private Integer memberId;

    @SerializedName("name")
    private String name;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("preferredFirstName")
    private String preferredFirstName;

    @SerializedName("profilePicture")
    private String profilePicture;

    @SerializedName("profilePictureGuid")
    private String profilePictureGuid;

    @SerializedName("profileImage")
    private String profileImage;

    @SerializedName("profileImagePath")
    private String profileImagePath;

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance never equals a plain User, even with the
        // same fields.
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        // Compares all ten fields. The affiliation list is compared with List.equals, which
        // depends on order, so the same branches in another order are not equal.
        return Objects.equals(memberId, user.memberId) &&
                Objects.equals(name, user.name) &&
                Objects.equals(firstName, user.firstName) &&
                Objects.equals(lastName, user.lastName) &&
                Objects.equals(preferredFirstName, user.preferredFirstName) &&
                Objects.equals(profilePicture, user.profilePicture) &&
                Objects.equals(profilePictureGuid, user.profilePictureGuid) &&
                Objects.equals(profileImage, user.profileImage) &&
                Objects.equals(profileImagePath, user.profileImagePath) &&
                Objects.equals(branchAffiliations, user.branchAffiliations);
    }

    public List<BranchSlim> getBranchAffiliations() {
        return branchAffiliations;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Integer getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
    }

    public String getPreferredFirstName() {
        return preferredFirstName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getProfilePictureGuid() {
        return profilePictureGuid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberId, name, firstName, lastName, preferredFirstName, profilePicture,
                profilePictureGuid, profileImage, profileImagePath, branchAffiliations);
    }

    public void setBranchAffiliations(List<BranchSlim> branchAffiliations) {
        this.branchAffiliations = branchAffiliations;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreferredFirstName(String preferredFirstName) {
        this.preferredFirstName = preferredFirstName;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public void setProfileImagePath(String profileImagePath) {
        this.profileImagePath = profileImagePath;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setProfilePictureGuid(String profilePictureGuid) {
        this.profilePictureGuid = profilePictureGuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value with its type, so a null member id is written as null instead
        // of being unboxed.
        dest.writeValue(this.memberId);
        dest.writeString(this.name);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.preferredFirstName);
        dest.writeString(this.profilePicture);
        dest.writeString(this.profilePictureGuid);
        dest.writeString(this.profileImage);
        dest.writeString(this.profileImagePath);
        // writeTypedList writes a -1 length for a null list, which createTypedArrayList reads back
        // as null.
        dest.writeTypedList(this.branchAffiliations);
    }

    /**
     * Leaves every field null; callers set them through the setters.
     */
    protected User() {
        //Default constructor
    }

    protected User(Parcel in) {
        // readValue returns the tagged value as an Object, hence the cast, and a null comes back
        // as null.
        this.memberId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.preferredFirstName = in.readString();
        this.profilePicture = in.readString();
        this.profilePictureGuid = in.readString();
        this.profileImage = in.readString();
        this.profileImagePath = in.readString();
        // Read last because the list is written last; a non-null list comes back as a new list of
        // BranchSlim.
        this.branchAffiliations = in.createTypedArrayList(BranchSlim.CREATOR);
    }
}
