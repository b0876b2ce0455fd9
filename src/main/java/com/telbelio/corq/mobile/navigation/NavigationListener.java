/*
 * Contract between a screen and the activity hosting it: screens ask the host to open routes, show
 * or hide the shared progress indicator, lock or unlock leaving, and adopt a picked campus.
 */
package com.telbelio.corq.mobile.navigation;

import androidx.drawerlayout.widget.DrawerLayout;

import com.telbelio.corq.dao.model.Institution;

/**
 * What a screen asks of the activity that hosts it. Routes are named ("EventDetails", "Login",
 * "OrganizationDetail"...).
 */
public interface NavigationListener {

    /**
     * Opens the screen of the route with the given arguments: none, one (an event, a filter, a URL),
     * or an organization with an institution id and a region. A null array means no argument.
     */
    void navigateTo(String route, Object... args);

    /** Shows the shared progress indicator. */
    void showLoading();

    /** Hides the shared progress indicator. */
    void hideLoading();

    /** A top-level screen is on show again: the host restores its own title. */
    void onScreenShown();

    /**
     * Gives screens the host's drawer layout.
     */
    DrawerLayout getDrawerLayout();

    /** Locks the drawer and Back while a screen must not be left (an RSVP being sent). */
    void disableNavigation();

    /**
     * Reverses disableNavigation, so the drawer and Back work again.
     */
    void enableNavigation();

    /** A campus was picked: it becomes the session's institution. */
    void onInstitutionSelected(Institution institution);
}
