/*
 * Extends AbridgedOrganization with the fuller organization details: a description, a join-link
 * flag, a member count, a picture path, a community, a primary contact and a category list. equals
 * and hashCode fold in the superclass result before the added fields. Parcelling is layered.
 * writeToParcel lets the superclass write its fields first, and the Parcel constructor hands the
 * Parcel to super(in) before it reads, so both sides see the base fields at the front, followed by
 * the added ones in a fixed order.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public class Organization extends AbridgedOrganization {
    @SerializedName("description")
    private String detailDescription;
    @SerializedName("showJoinLink")
    private Boolean showJoinLink;
    @SerializedName("memberCount")
    private Integer memberCount;
    @SerializedName("profilePicturePath")
    private String profilePicturePath;

    /**
     * community, primaryContact and categories have no annotation, so Gson maps them from JSON
     * keys of the same names.
     */
    private Community community;
    private User primaryContact;

    private List<Category> categories;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass check runs first, so two organizations that differ only in their base
        // fields are unequal.
        if (!super.equals(o)) return false;
        Organization that = (Organization) o;
        return Objects.equals(detailDescription, that.detailDescription) &&
                Objects.equals(showJoinLink, that.showJoinLink) &&
                Objects.equals(memberCount, that.memberCount) &&
                Objects.equals(profilePicturePath, that.profilePicturePath) &&
                Objects.equals(community, that.community) &&
                Objects.equals(primaryContact, that.primaryContact) &&
                Objects.equals(categories, that.categories);
    }

    public List<Category> getCategories() {
        return categories;
    }

    public Community getCommunity() {
        return community;
    }

    public String getDetailDescription() {
        return detailDescription;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public User getPrimaryContact() {
        return primaryContact;
    }

    public String getProfilePicturePath() {
        return profilePicturePath;
    }

    public Boolean getShowJoinLink() {
        return showJoinLink;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), detailDescription, showJoinLink, memberCount, profilePicturePath,
                community, primaryContact, categories);
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    public void setDetailDescription(String detailDescription) {
        this.detailDescription = detailDescription;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public void setPrimaryContact(User primaryContact) {
        this.primaryContact = primaryContact;
    }

    public void setProfilePicturePath(String profilePicturePath) {
        this.profilePicturePath = profilePicturePath;
    }

    public void setShowJoinLink(Boolean showJoinLink) {
        this.showJoinLink = showJoinLink;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This call must stay first so the base fields come before the added ones in the Parcel,
        // mirroring super(in) in the constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(detailDescription);
        // showJoinLink goes across as 1 or 0 and memberCount as an int; both are unboxed, so they
        // must be set before parcelling, and on reading a flag other than 1 becomes false.
        dest.writeInt(showJoinLink ? 1 : 0);
        dest.writeInt(memberCount);
        dest.writeString(profilePicturePath);
        dest.writeParcelable(community, flags);
        dest.writeParcelable(primaryContact, flags);
        // writeTypedList pairs with createTypedArrayList(Category.CREATOR) on the read side; a
        // null list is written as null and reads back as null.
        dest.writeTypedList(categories);
    }

    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel source) {
            return new Organization(source);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };

    /**
     * The constructor is private, so other classes cannot call it directly; instances come from
     * CREATOR or from reflective creation.
     */
    private Organization() {
    }

    private Organization(Parcel in) {
        super(in);
        detailDescription = in.readString();
        showJoinLink = in.readInt() == 1;
        memberCount = in.readInt();
        profilePicturePath = in.readString();
        community = in.readParcelable(Community.class.getClassLoader());
        primaryContact = in.readParcelable(User.class.getClassLoader());
        categories = in.createTypedArrayList(Category.CREATOR);
    }
}
