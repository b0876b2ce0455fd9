/*
 * Holds the full detail of an event on top of the abridged fields it inherits, filled from JSON
 * through the Gson names on its fields and passed between Android components as a Parcelable. The
 * parcel constructor reads the inherited fields first and then this class's own fields in exactly
 * the order writeToParcel writes them. The online location link and the share link are derived
 * from other fields on first request and cached in place; neither is compared, hashed or written
 * to the parcel.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.UrlExtractor;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Event extends AbridgedEvent {

  /**
   * Rebuilds an Event through the private parcel constructor; Android finds this field by its name
   * when unparcelling.
   */
  public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {

    @Override
    public Event createFromParcel(Parcel in) {
      return new Event(in);
    }

    @Override
    public Event[] newArray(int size) {
      return new Event[size];
    }
  };

  @SerializedName("description")
  private String detailDescription;
  @SerializedName("benefits")
  private String[] benefits;
  @SerializedName("address")
  private String address;
  @SerializedName("flyerImageFullPath")
  private String flyerImagePath;
  @SerializedName("onlineLocation")
  private String onlineLocation;
  /**
   * Cached result of getOnlineLocationUrl; null until a URL has been found in onlineLocation.
   */
  private String onlineLocationUrl;
  @SerializedName("onlineLocationInstructions")
  private String onlineLocationInstructions;
  private List<Category> categories;
  /**
   * Cached result of getShareUrl; once set it is returned unchanged even if the host or id change
   * later.
   */
  private String shareUrl;

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    Event event = (Event) o;
    // Benefits go through Arrays.equals, so two arrays with the same strings in the same order
    // match.
    return Objects.equals(detailDescription, event.detailDescription) &&
      Arrays.equals(benefits, event.benefits) && Objects.equals(address, event.address) &&
      Objects.equals(flyerImagePath, event.flyerImagePath) &&
      Objects.equals(onlineLocation, event.onlineLocation) &&
      Objects.equals(onlineLocationInstructions, event.onlineLocationInstructions) &&
      Objects.equals(categories, event.categories);
  }

  public String getAddress() {
    return address;
  }

  public String[] getBenefits() {
    return benefits;
  }

  public List<Category> getCategories() {
    return categories;
  }

  @Override public int describeContents() {
    return 0;
  }

  public String getDetailDescription() {
    return detailDescription;
  }

  public String getFlyerImagePath() {
    return flyerImagePath;
  }

  public String getOnlineLocation() {
    return onlineLocation;
  }

  public String getOnlineLocationInstructions() {
    return onlineLocationInstructions;
  }

  public String getOnlineLocationUrl() {
    // Extraction runs only while nothing is cached and the location text is non-empty. If several
    // URLs are found, only the first is kept. If none is found, the field stays null and the next
    // call scans again.
    if (onlineLocationUrl == null && getOnlineLocation() != null && !getOnlineLocation().isEmpty()) {
      final String[] urlArray = UrlExtractor.extractUrls(getOnlineLocation());
      if (urlArray.length > 0) {
        onlineLocationUrl = urlArray[0];
      }
    }
    return onlineLocationUrl;
  }

  public String getShareUrl() {
    if (shareUrl == null && community != null && community.getHostName() != null
        && organization != null && organization.getWebsiteKey() != null) {
      String host = community.getHostName();
      // Only the text collegiatelink.net is replaced; a host that contains collegiatelink without
      // that suffix passes through unchanged.
      if (host.contains("collegiatelink")) {
        host = host.replace("collegiatelink.net", "telbelio.com");
      }
      shareUrl = "https://"
          + host
          + "/engage/event/"
          + getId();
    }
    return shareUrl;
  }

  @Override public int hashCode() {
    int result =
      Objects.hash(super.hashCode(), detailDescription, address, flyerImagePath, onlineLocation,
        onlineLocationInstructions, categories);
    // The array is folded in separately because Objects.hash would hash it by identity, so arrays
    // with equal content would give different codes.
    result = 31 * result + Arrays.hashCode(benefits);
    return result;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setBenefits(String[] benefits) {
    this.benefits = benefits;
  }

  public void setCategories(List<Category> categories) {
    this.categories = categories;
  }

  public void setDetailDescription(String detailDescription) {
    this.detailDescription = detailDescription;
  }

  public void setFlyerImagePath(String flyerImagePath) {
    this.flyerImagePath = flyerImagePath;
  }

  public void setOnlineLocation(String onlineLocation) {
    this.onlineLocation = onlineLocation;
  }

  public void setOnlineLocationInstructions(String onlineLocationInstructions) {
    this.onlineLocationInstructions = onlineLocationInstructions;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Parent fields must go first to match the super(in) call in the parcel constructor, and the
    // writes below must match the reads there one for one.
    super.writeToParcel(dest, flags);
    dest.writeString(detailDescription);
    dest.writeStringArray(benefits);
    dest.writeString(address);
    dest.writeString(flyerImagePath);
    dest.writeString(onlineLocation);
    dest.writeString(onlineLocationInstructions);
    // A null list is written as a null marker and reads back as null through createTypedArrayList.
    dest.writeTypedList(categories);
  }

  public Event() {
  }

  private Event(Parcel in) {
    super(in);
    detailDescription = in.readString();
    benefits = in.createStringArray();
    address = in.readString();
    setFlyerImagePath(in.readString());
    onlineLocation = in.readString();
    onlineLocationInstructions = in.readString();
    categories = in.createTypedArrayList(Category.CREATOR);
  }
}
