/*
 * Lists three event picker modes: Campus, Nearby and My.
 */
package com.telbelio.corq.mobile.event;

public enum EventPickerType {
    Campus, Nearby, My;
}
