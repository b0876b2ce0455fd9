/*
 * Holds one page of abridged events from a paged list response: the current page number, the total
 * page count and the events on that page. It maps from JSON and travels as a Parcelable, writing
 * the two numbers before the event list and reading them back in that order.
 */
package com.telbelio.corq.dao.model;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EventListResult implements Parcelable {

  public static final Parcelable.Creator<EventListResult> CREATOR =
    new Parcelable.Creator<EventListResult>() {

      @Override
      public EventListResult createFromParcel(Parcel in) {
        return new EventListResult(in);
      }

      @Override
      public EventListResult[] newArray(int size) {
        return new EventListResult[size];
      }
    };
  @SerializedName("page")
  protected Integer page;
  @SerializedName("totalPages")
  protected Integer totalPages;
  private List<AbridgedEvent> results;

  /**
   * Starts with an empty list, so a result built in code can be added to without a null check;
   * setResults can still replace it with null.
   */
  public EventListResult() {
    results = new ArrayList<>();
  }

  private EventListResult(Parcel in) {
    // The Integer fields are read as plain ints, so they are always non-null after unparcelling.
    page = in.readInt();
    totalPages = in.readInt();
    results = in.createTypedArrayList(AbridgedEvent.CREATOR);
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    EventListResult that = (EventListResult) o;

    if (page != null ? !page.equals(that.page) : that.page != null) return false;
    if (totalPages != null ? !totalPages.equals(that.totalPages) : that.totalPages != null) {
      return false;
    }
    // Lists compare element by element, so two pages match only when their events match in the
    // same order.
    return results != null ? results.equals(that.results) : that.results == null;
  }

  public Integer getPage() {
    return page;
  }

  public List<AbridgedEvent> getResults() {
    return results;
  }

  public Integer getTotalPages() {
    return totalPages;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public int hashCode() {
    int result = page != null ? page.hashCode() : 0;
    result = 31 * result + (totalPages != null ? totalPages.hashCode() : 0);
    result = 31 * result + (results != null ? results.hashCode() : 0);
    return result;
  }

  public void setPage(Integer page) {
    this.page = page;
  }

  public void setResults(List<AbridgedEvent> results) {
    this.results = results;
  }

  public void setTotalPages(Integer totalPages) {
    this.totalPages = totalPages;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(page);
    dest.writeInt(totalPages);
    dest.writeTypedList(results);
  }
}
