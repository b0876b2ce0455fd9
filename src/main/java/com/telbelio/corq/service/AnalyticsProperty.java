/*
 * Property keys attached to analytics events, each with a string that toString returns.
 */
package com.telbelio.corq.service;

import androidx.annotation.NonNull;

public enum AnalyticsProperty
{
  InstitutionId("InstitutionId"),
  InstitutionName("InstitutionName"),
  EventId("EventId"),
  MemberId("MemberId"),
  HasEngage("HasEngage"),
  SourceApplication("SourceApplication"),
  HostName("HostName"),
  WithGuests("WithGuests"),
  WithQuestionAnswers("WithQuestionAnswers"),
  WithRepresentedOrg("WithRepresentedOrg"),
  /**
   * These two texts drop the "Filter" prefix, so FilterByBranch becomes "ByBranch".
   */
  FilterByBranch("ByBranch"),
  FilterByCategory("ByCategory"),
  RegionName("RegionName"),
  OrganizationId("OrganizationId");

  private final String name;

  AnalyticsProperty(String name)
  {
    this.name = name;
  }

  @NonNull
  @Override
  public String toString()
  {
    return name;
  }
}
