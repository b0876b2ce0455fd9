/*
 * Extends an abridged event with the pass issued for it: an issuance id and whether that pass is
 * revoked. It maps from JSON and is carried as a Parcelable, with the parent's fields written and
 * read first and this class's two fields after them.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public class EventPassDetails extends AbridgedEvent {

  public static final Parcelable.Creator<EventPassDetails> CREATOR =
    new Parcelable.Creator<EventPassDetails>() {
      @Override
      public EventPassDetails createFromParcel(Parcel source) {
        return new EventPassDetails(source);
      }

      @Override
      public EventPassDetails[] newArray(int size) {
        return new EventPassDetails[size];
      }
    };
  @SerializedName("issuanceId")
  private String issuanceId;

  @SerializedName("isRevoked")
  private boolean isRevoked;

  public EventPassDetails() {
  }

  private EventPassDetails(Parcel in) {
    super(in);
    issuanceId = in.readString();
    // The flag travels as an int, 1 for revoked and 0 otherwise; any value other than 1 reads back
    // as false.
    isRevoked = in.readInt() == 1;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    EventPassDetails that = (EventPassDetails) o;

    if (issuanceId != null ? !issuanceId.equals(that.issuanceId) : that.issuanceId != null) {
      return false;
    }
    // Equality needs the parent's fields, the issuance id and the revoked flag all to match.
    return isRevoked == that.isRevoked;
  }

  @Override public int describeContents() {
    return 0;
  }

  public String getIssuanceId() {
    return issuanceId;
  }

  @Override public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (issuanceId != null ? issuanceId.hashCode() : 0);
	  return 31 * result + (isRevoked ? 1 : 0);
  }

	public boolean isRevoked() {
		return isRevoked;
	}

  public void setIssuanceId(String issuanceId) {
    this.issuanceId = issuanceId;
  }

  public void setRevoked(boolean revoked) {
		isRevoked = revoked;
	}

  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(issuanceId);
	  dest.writeInt(isRevoked ? 1 : 0);
  }
}
