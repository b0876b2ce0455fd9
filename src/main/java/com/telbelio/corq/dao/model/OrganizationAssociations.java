/*
 * Holds three raw JSON arrays for an organization's memberships, requests and invites, kept as
 * Gson JsonArray trees instead of typed objects. JsonArray is not Parcelable, so writeToParcel
 * turns each array into its JSON text. The private Parcel constructor parses each string back with
 * JsonParser, in the order memberships, requests, invites.
 */
package com.telbelio.corq.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

public class OrganizationAssociations implements Parcelable {
    /**
     * These fields have no annotations, so Gson fills them from the JSON keys "memberships",
     * "requests" and "invites".
     */
    private JsonArray memberships;
    private JsonArray requests;
    private JsonArray invites;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrganizationAssociations that = (OrganizationAssociations) o;
        // JsonArray equality compares the elements, so two instances holding arrays with the same
        // content are equal.
        if (memberships != null ? !memberships.equals(that.memberships) : that.memberships != null)
            return false;
        if (requests != null ? !requests.equals(that.requests) : that.requests != null)
            return false;
        return invites != null ? invites.equals(that.invites) : that.invites == null;
    }

    public JsonArray getInvites() {
        return invites;
    }

    public JsonArray getMemberships() {
        return memberships;
    }

    public JsonArray getRequests() {
        return requests;
    }

    @Override
    public int hashCode() {
        int result = memberships != null ? memberships.hashCode() : 0;
        result = 31 * result + (requests != null ? requests.hashCode() : 0);
        result = 31 * result + (invites != null ? invites.hashCode() : 0);
        return result;
    }

    public void setInvites(JsonArray invites) {
        this.invites = invites;
    }

    public void setMemberships(JsonArray memberships) {
        this.memberships = memberships;
    }

    public void setRequests(JsonArray requests) {
        this.requests = requests;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toString gives compact JSON text such as [1,2]; each array must be non-null here, and
        // the three strings go out in the order the constructor reads them.
        dest.writeString(memberships.toString());
        dest.writeString(requests.toString());
        dest.writeString(invites.toString());
    }

    public static final Creator<OrganizationAssociations> CREATOR = new Creator<OrganizationAssociations>() {
        @Override
        public OrganizationAssociations createFromParcel(Parcel source) {
            return new OrganizationAssociations(source);
        }

        @Override
        public OrganizationAssociations[] newArray(int size) {
            return new OrganizationAssociations[size];
        }
    };

    /**
     * The constructor is private, so instances come only from CREATOR or from reflective creation.
     */
    private OrganizationAssociations() {
    }

    private OrganizationAssociations(Parcel in) {
        // One parser serves all three reads; each string must hold a JSON array, because
        // getAsJsonArray throws on any other element.
        JsonParser parser = new JsonParser();
        memberships = parser.parse(in.readString()).getAsJsonArray();
        requests = parser.parse(in.readString()).getAsJsonArray();
        invites = parser.parse(in.readString()).getAsJsonArray();
    }
}
