/*
 * Carries four text settings for an event pass on Android: an issuer id and name, a loyalty class
 * id and a program name. These are mapped from JSON by the Gson names and carried as a Parcelable.
 * Every field is a string, written and read back in the same order: issuer id, loyalty class id,
 * issuer name, program name.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public class EventPassAndroidSettings implements Parcelable {

  public static final Parcelable.Creator<EventPassAndroidSettings> CREATOR =
    new Parcelable.Creator<EventPassAndroidSettings>() {
      @Override
      public EventPassAndroidSettings createFromParcel(Parcel in) {
        return new EventPassAndroidSettings(in);
      }

      @Override
      public EventPassAndroidSettings[] newArray(int size) {
        return new EventPassAndroidSettings[size];
      }
    };
  @SerializedName("issuerId")
  private String issuerId;
  @SerializedName("loyaltyClassId")
  private String loyaltyClassId;
  @SerializedName("issuerName")
  private String issuerName;
  @SerializedName("programName")
  private String programName;

  /**
   * No-argument constructor; all four fields start null until they are set by JSON mapping or the
   * setters.
   */
  public EventPassAndroidSettings() {
  }

  /**
   * Reads the four strings in the order writeToParcel writes them; any change on one side must be
   * mirrored on the other.
   */
  private EventPassAndroidSettings(Parcel in) {
    issuerId = in.readString();
    loyaltyClassId = in.readString();
    issuerName = in.readString();
    programName = in.readString();
  }

  @Override public int describeContents() {
    return 0;
  }

  public String getIssuerId() {
    return issuerId;
  }

  public String getIssuerName() {
    return issuerName;
  }

  public String getLoyaltyClassId() {
    return loyaltyClassId;
  }

  public String getProgramName() {
    return programName;
  }

  @Override public int hashCode() {
    int result = super.hashCode();
    // A null field adds 0 to the running total before the next multiply by 31.
    result = 31 * result + (issuerId != null ? issuerId.hashCode() : 0);
    result = 31 * result + (loyaltyClassId != null ? loyaltyClassId.hashCode() : 0);
    result = 31 * result + (issuerName != null ? issuerName.hashCode() : 0);
    result = 31 * result + (programName != null ? programName.hashCode() : 0);
    return result;
  }

  public void setIssuerId(String issuerId) {
    this.issuerId = issuerId;
  }

  public void setIssuerName(String issuerName) {
    this.issuerName = issuerName;
  }

  public void setLoyaltyClassId(String loyaltyClassId) {
    this.loyaltyClassId = loyaltyClassId;
  }

  public void setProgramName(String programName) {
    this.programName = programName;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(issuerId);
    dest.writeString(loyaltyClassId);
    dest.writeString(issuerName);
    dest.writeString(programName);
  }
}
