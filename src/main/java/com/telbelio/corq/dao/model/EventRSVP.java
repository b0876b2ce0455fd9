/*
 * Holds one user's RSVP to an event: its id, guest count, response, notify type, status, answers
 * text, organization ids and wait-list flag. It is mapped from JSON and carried as a Parcelable.
 * In the parcel, missing numbers are written as -1 and read back as null, the boolean as 1 or 0,
 * the response as a nested Parcelable and the ids as a plain list. A copy constructor gives
 * callers a separate RSVP object, though the organization id list is shared with the source.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EventRSVP implements Parcelable {

  public static final Parcelable.Creator<EventRSVP> CREATOR =
    new Parcelable.Creator<EventRSVP>() {
      @Override
      public EventRSVP createFromParcel(Parcel in) {
        return new EventRSVP(in);
      }

      @Override
      public EventRSVP[] newArray(int size) {
        return new EventRSVP[size];
      }
    };
  @SerializedName("id")
  private Integer rsvpId;
  @SerializedName("guests")
  private Integer guests;
  @SerializedName("response")
  private EventRSVPResponse response;
  @SerializedName("rsvpNotifyType")
  private String rsvpNotifyType;
  @SerializedName("status")
  private String status;
  @SerializedName("answers")
  private String answers;
  @SerializedName("organizationIds")
  private List<Integer> organizationIds;
  @SerializedName("isWaitListed")
  private Boolean isWaitlisted;

  public EventRSVP() {
    // The wait-list flag starts as false, not null; writeToParcel unboxes it.
    isWaitlisted = false;
  }

  public EventRSVP(EventRSVP rsvp) {
    this.rsvpId = rsvp.getRsvpId();
    this.guests = rsvp.getGuests();
    this.response = rsvp.getResponse();
    this.rsvpNotifyType = rsvp.getRsvpNotifyType();
    this.status = rsvp.getStatus();
    this.answers = rsvp.getAnswers();
    // The getter returns the field itself, so both objects hold the same list and a change made
    // through one is seen by the other.
    this.organizationIds = rsvp.getOrganizationIds();
    this.isWaitlisted = rsvp.getWaitlisted();
  }

  private EventRSVP(Parcel in) {
    int value = in.readInt();
    // Only positive values are kept, so -1, the marker writeToParcel uses for null, becomes null
    // again; an id of 42 round-trips as 42.
    rsvpId = value > 0 ? value : null;
    value = in.readInt();
    guests = value > 0 ? value : null;
    rsvpNotifyType = in.readString();
    status = in.readString();
    answers = in.readString();
    isWaitlisted = in.readInt() == 1;
    response = in.readParcelable(EventRSVPResponse.class.getClassLoader());
    organizationIds = new ArrayList<>();
    // Because the list is created before reading, a null list written by writeList comes back as
    // an empty list.
    in.readList(organizationIds, null);
  }

  @Override public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final EventRSVP rsvp = (EventRSVP) o;
    return
      !(!Objects.equals(rsvpId, rsvp.rsvpId) || !Objects.equals(guests, rsvp.guests)
        || response != rsvp.response || !Objects.equals(rsvpNotifyType, rsvp.rsvpNotifyType)
        || !Objects.equals(status, rsvp.status) || !Objects.equals(answers, rsvp.answers)
        || !Objects.equals(organizationIds, rsvp.organizationIds)
        || !Objects.equals(isWaitlisted, rsvp.isWaitlisted));
  }

  public String getAnswers() {
    return answers;
  }

  public Integer getGuests() {
    return guests;
  }

  public List<Integer> getOrganizationIds() {
    return organizationIds;
  }

  public EventRSVPResponse getResponse() {
    return response;
  }

  public Integer getRsvpId() {
    return rsvpId;
  }

  public String getRsvpNotifyType() {
    return rsvpNotifyType;
  }

  public String getStatus() {
    return status;
  }

  public Boolean getWaitlisted() {
    return isWaitlisted;
  }

  @Override public int hashCode() {
    return Objects.hash(rsvpId, guests, response, rsvpNotifyType, status, answers, organizationIds,
      isWaitlisted);
  }

  public void setAnswers(String answers) {
    this.answers = answers;
  }

  public void setGuests(Integer guests) {
    this.guests = guests;
  }

  public void setOrganizationIds(List<Integer> organizationIds) {
    this.organizationIds = organizationIds;
  }

  public void setResponse(EventRSVPResponse response) {
    this.response = response;
  }

  public void setRsvpId(Integer rsvpId) {
    this.rsvpId = rsvpId;
  }

  public void setRsvpNotifyType(String rsvpNotifyType) {
    this.rsvpNotifyType = rsvpNotifyType;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setWaitlisted(Boolean waitlisted) {
    isWaitlisted = waitlisted;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(final Parcel dest, final int flags) {
    // Null numbers are written as -1 so the reader can tell them apart from real positive values.
    dest.writeInt(rsvpId != null ? rsvpId : -1);
    dest.writeInt(guests != null ? guests : -1);
    dest.writeString(rsvpNotifyType);
    dest.writeString(status);
    dest.writeString(answers);
    dest.writeInt(isWaitlisted ? 1 : 0);
    dest.writeParcelable(response, flags);
    dest.writeList(organizationIds);
  }
}
