/*
 * Holds an institution's event pass display settings: an institution id, a description, a logo
 * text, a logo path, an accent color and whether event passes are available. These are mapped from
 * JSON by the Gson names and carried as a Parcelable. The parcel holds the id as an int, then the
 * four strings, then the availability flag as an int, and the parcel constructor reads them back
 * in that same order. Equality and hashing cover all six fields, so settings that compare equal
 * share a hash code.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class EventPassSettings implements Parcelable {

  public static final Parcelable.Creator<EventPassSettings> CREATOR =
    new Parcelable.Creator<EventPassSettings>() {
      @Override
      public EventPassSettings createFromParcel(Parcel in) {
        return new EventPassSettings(in);
      }

      @Override
      public EventPassSettings[] newArray(int size) {
        return new EventPassSettings[size];
      }
    };
  @SerializedName("institutionId")
  protected Integer institutionId;
  @SerializedName("description")
  private String description;
  @SerializedName("logoText")
  private String logoText;
  @SerializedName("retinaLogoFullPath")
  private String retinaLogoFullPath;
  @SerializedName("accentColor")
  private String accentColor;
  @SerializedName("eventPassAvailable")
  private boolean eventPassAvailable;

  public EventPassSettings() {
  }

  private EventPassSettings(Parcel in) {
    institutionId = in.readInt();
    description = in.readString();
    logoText = in.readString();
    retinaLogoFullPath = in.readString();
    accentColor = in.readString();
    // 1 means available; 0 and any other value read back as false.
    eventPassAvailable = in.readInt() == 1;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    EventPassSettings that = (EventPassSettings) o;
    // The primitive flag is compared first with ==, and the remaining fields go through
    // Objects.equals, so two nulls count as equal.
    return eventPassAvailable == that.eventPassAvailable &&
      Objects.equals(institutionId, that.institutionId) &&
      Objects.equals(description, that.description) &&
      Objects.equals(logoText, that.logoText) &&
      Objects.equals(retinaLogoFullPath, that.retinaLogoFullPath) &&
      Objects.equals(accentColor, that.accentColor);
  }

  public String getAccentColor() {
    return accentColor;
  }

  @Override public int describeContents() {
    return 0;
  }

  public String getDescription() {
    return description;
  }

  public Integer getInstitutionId() {
    return institutionId;
  }

  public String getLogoText() {
    return logoText;
  }

  public String getRetinaLogoFullPath() {
    return retinaLogoFullPath;
  }

  @Override public int hashCode() {
    return Objects.hash(institutionId, description, logoText, retinaLogoFullPath, accentColor,
      eventPassAvailable);
  }

  public boolean isEventPassAvailable() {
    return eventPassAvailable;
  }

  public void setAccentColor(String accentColor) {
    this.accentColor = accentColor;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setEventPassAvailable(boolean eventPassAvailable) {
    this.eventPassAvailable = eventPassAvailable;
  }

  public void setInstitutionId(Integer institutionId) {
    this.institutionId = institutionId;
  }

  public void setLogoText(String logoText) {
    this.logoText = logoText;
  }

  public void setRetinaLogoFullPath(String retinaLogoFullPath) {
    this.retinaLogoFullPath = retinaLogoFullPath;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(institutionId);
    dest.writeString(description);
    dest.writeString(logoText);
    dest.writeString(retinaLogoFullPath);
    dest.writeString(accentColor);
    dest.writeInt(eventPassAvailable ? 1 : 0);
  }
}
