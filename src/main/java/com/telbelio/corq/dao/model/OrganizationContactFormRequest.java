/*
 * Holds one contact-form message addressed to an organization, as a bean mapped to JSON by Gson
 * that can also be passed between Android components as a Parcelable. The @SerializedName keys fix
 * the JSON field names. writeToParcel and the private Parcel constructor must keep the same
 * nine-field order. equals and hashCode both cover every field, so two requests built from the
 * same input compare equal and hash alike.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class OrganizationContactFormRequest implements Parcelable {

    @SerializedName("senderId")
    private String senderId;

    @SerializedName("subject")
    private String subject;

    @SerializedName("senderName")
    private String senderName;

    @SerializedName("organizationId")
    private Integer organizationId;

    @SerializedName("senderEmail")
    private String senderEmail;

    @SerializedName("body")
    private String body;

    @SerializedName("senderIpAddress")
    private String senderIpAddress;

    @SerializedName("senderUserAgent")
    private String senderUserAgent;

    private int subjectIndex;

    /**
     * Rebuilds instances through the private Parcel constructor; newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<OrganizationContactFormRequest> CREATOR = new Creator<OrganizationContactFormRequest>() {
        @Override
        public OrganizationContactFormRequest createFromParcel(Parcel source) {
            return new OrganizationContactFormRequest(source);
        }

        @Override
        public OrganizationContactFormRequest[] newArray(int size) {
            return new OrganizationContactFormRequest[size];
        }
    };

    /**
     * Leaves every object field null and subjectIndex at zero; callers fill them through the
     * setters.
     */
    public OrganizationContactFormRequest() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: sender id, subject and sender
     * name as strings, then the int organization id, then the four remaining strings, then the int
     * subject index. Reordering either side shifts every later field.
     */
    private OrganizationContactFormRequest(Parcel in) {
        this.senderId = in.readString();
        this.subject = in.readString();
        this.senderName = in.readString();
        // readInt yields a primitive that is boxed here, so after unparcelling organizationId is
        // never null.
        this.organizationId = in.readInt();
        this.senderEmail = in.readString();
        this.body = in.readString();
        this.senderIpAddress = in.readString();
        this.senderUserAgent = in.readString();
        this.subjectIndex = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class match, so an instance of a subclass never equals a plain request
        // even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        OrganizationContactFormRequest that = (OrganizationContactFormRequest) o;
        return subjectIndex == that.subjectIndex &&
                Objects.equals(senderId, that.senderId) &&
                Objects.equals(subject, that.subject) &&
                Objects.equals(senderName, that.senderName) &&
                Objects.equals(organizationId, that.organizationId) &&
                Objects.equals(senderEmail, that.senderEmail) &&
                Objects.equals(body, that.body) &&
                Objects.equals(senderIpAddress, that.senderIpAddress) &&
                Objects.equals(senderUserAgent, that.senderUserAgent);
    }

    public String getBody() {
        return body;
    }

    public Integer getOrganizationId() {
        return organizationId;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderIpAddress() {
        return senderIpAddress;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderUserAgent() {
        return senderUserAgent;
    }

    public String getSubject() {
        return subject;
    }

    public int getSubjectIndex() {
        return subjectIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(senderId, subject, senderName, organizationId, senderEmail, body, senderIpAddress, senderUserAgent, subjectIndex);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setOrganizationId(Integer organizationId) {
        this.organizationId = organizationId;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSenderIpAddress(String senderIpAddress) {
        this.senderIpAddress = senderIpAddress;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderUserAgent(String senderUserAgent) {
        this.senderUserAgent = senderUserAgent;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSubjectIndex(int subjectIndex) {
        this.subjectIndex = subjectIndex;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * This write order is the contract the Parcel constructor reads back, so change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.senderId);
        dest.writeString(this.subject);
        dest.writeString(this.senderName);
        dest.writeInt(this.organizationId);
        dest.writeString(this.senderEmail);
        dest.writeString(this.body);
        dest.writeString(this.senderIpAddress);
        dest.writeString(this.senderUserAgent);
        dest.writeInt(this.subjectIndex);
    }
}
