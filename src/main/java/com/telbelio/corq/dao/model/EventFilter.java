/*
 * Describes one filter option for an event list, made of a type, a value, an icon, a title and a
 * color, and carried between Android components as a Parcelable. The type travels as its string
 * form and is turned back into a type by name on read. Because of this, writeToParcel and the
 * parcel constructor must keep the same field order.
 */
package com.telbelio.corq.dao.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelio.corq.mobile.utility.EventFilterType;

public class EventFilter implements Parcelable {

  public static final Parcelable.Creator<EventFilter> CREATOR =
    new Parcelable.Creator<EventFilter>() {
      @Override
      public EventFilter createFromParcel(Parcel source) {
        return new EventFilter(source);
      }

      @Override
      public EventFilter[] newArray(int size) {
        return new EventFilter[size];
      }
    };
  private EventFilterType type;
  private String value;
  private String icon;
  private String title;
  private int color;

  public EventFilter(EventFilterType type, String value, String icon, String title, int color) {
    this.type = type;
    this.value = value;
    this.icon = icon;
    this.title = title;
    this.color = color;
  }

  private EventFilter(Parcel source) {
    // Reverses the toString used by writeToParcel; what comes back for an unknown name depends on
    // getTypeForName.
    type = EventFilterType.getTypeForName(source.readString());
    value = source.readString();
    icon = source.readString();
    title = source.readString();
    color = source.readInt();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    EventFilter that = (EventFilter) o;

    if (color != that.color) return false;
    // Types are compared by reference, not with equals.
    if (type != that.type) return false;
    // Null-safe comparison: two null values count as equal, and a null never equals a non-null.
    if (value != null ? !value.equals(that.value) : that.value != null) return false;
    if (icon != null ? !icon.equals(that.icon) : that.icon != null) return false;
    return title != null ? title.equals(that.title) : that.title == null;
  }

  public int getColor() {
    return color;
  }

  public String getIcon() {
    return icon;
  }

  public String getTitle() {
    return title;
  }

  public EventFilterType getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  /**
   * Combines the same five fields that equals compares, so equal filters give equal codes.
   */
  @Override public int hashCode() {
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (value != null ? value.hashCode() : 0);
    result = 31 * result + (icon != null ? icon.hashCode() : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + color;
    return result;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(type.toString());
    dest.writeString(value);
    dest.writeString(icon);
    dest.writeString(title);
    dest.writeInt(color);
  }
}
