package com.telbelio.corq.mobile.event;

/**
 * This is used to identify each type of item
 * which can be displayed in the list.
 */
public enum EventListItemType {
    /**
     * Declaration order sets ordinal(): SECTION is 0 and EVENT is 1.
     */
    SECTION, EVENT
}
