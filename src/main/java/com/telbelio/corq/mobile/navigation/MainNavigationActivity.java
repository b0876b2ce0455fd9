/*
 * Hosts every screen in one activity. Route names from screens are looked up in two tables:
 * fragment routes are built by reflection on a static factory and placed in one container, and
 * activity routes are started with an Intent. Top-level screens clear the back stack through
 * showRoot, and deeper screens are pushed onto it. The campus stored in SessionManager and the
 * login state in UserSession decide the start screen and which drawer items show. Local broadcasts
 * keep both in step with campus and login changes.
 */
package com.telbelio.corq.mobile.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Institution;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import app.service.UserSession;
import app.ui.SessionManager;

/**
 * The host of every screen: a drawer with the top-level screens, a toolbar, the shared progress
 * indicator and one fragment container. Screens ask for others by route name.
 */
public class MainNavigationActivity extends AppCompatActivity implements NavigationListener {

    /** Fragment screens by route, by class name: each is made by its own static factory. */
    private static final Map<String, String> FRAGMENT_ROUTES = new HashMap<>();
    static {
        // EventMap shares the events class with Events. They differ only in the argument passed:
        // "Nearby" from navigateTo and "Campus" from showStartScreen.
        FRAGMENT_ROUTES.put("Events", "app.events.ui.EventPickerFragment");
        FRAGMENT_ROUTES.put("EventMap", "app.events.ui.EventPickerFragment");
        FRAGMENT_ROUTES.put("EventDetails", "app.events.ui.EventDetailFragment");
        FRAGMENT_ROUTES.put("ShowEventDetailMap", "app.events.ui.EventMapFragment");
        FRAGMENT_ROUTES.put("ShowEventFlyerImage", "app.events.ui.EventFlyerFragment");
        FRAGMENT_ROUTES.put("Organizations", "app.organization.adapter.OrganizationListFragment");
        FRAGMENT_ROUTES.put("OrganizationDetail", "app.organization.adapter.OrganizationDetailFragment");
        FRAGMENT_ROUTES.put("NearbyCampuses", "app.campus.ui.NearbyCampusesFragment");
        FRAGMENT_ROUTES.put("SearchCampuses", "app.campus.ui.SearchCampusesFragment");
        FRAGMENT_ROUTES.put("NotPartner", "app.campus.ui.NotPartnerFragment");
    }

    /** Activity screens by route; their argument goes in the extra "item". */
    private static final Map<String, String> ACTIVITY_ROUTES = new HashMap<>();
    static {
        // These classes are resolved by name at run time, so a renamed or moved activity is not
        // caught at compile time.
        ACTIVITY_ROUTES.put("Login", "com.telbelio.corq.mobile.navigation.LoginActivity");
        ACTIVITY_ROUTES.put("ShowEventFilters", "com.telbelio.corq.mobile.event.FilterEventsActivity");
        ACTIVITY_ROUTES.put("ShowOrganizationFilters", "com.telbelio.corq.mobile.organization.FilterOrganizationsActivity");
    }

    private final String tag = getClass().getSimpleName();
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private ProgressBar progressBar;
    /**
     * Set by disableNavigation; while it is true, onBackPressed ignores the back key.
     */
    private boolean navigationDisabled = false;
    /**
     * Title of the current top-level screen, kept so that onScreenShown can put it back when a
     * screen reappears.
     */
    private CharSequence screenTitle;
    private SessionManager sessionManager;
    private UserSession userSession;

    /** A deep link chose a campus while this activity lives: the campus screens start anew. */
    private final BroadcastReceiver campusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Relays the change as "corq-campus-changed" so listening screens refresh, then
            // rebuilds the start screen. showStartScreen reads the campus from SessionManager, so
            // the sender must store it there before broadcasting.
            LocalBroadcastManager.getInstance(MainNavigationActivity.this).sendBroadcast(new Intent("corq-campus-changed"));
            showStartScreen();
        }
    };

    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs after a login elsewhere so the drawer swaps Log in for Log out.
            updateDrawerItems();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        sessionManager = SessionManager.getInstance();
        userSession = UserSession.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Calling syncState after adding the listener makes the toolbar indicator match the
        // drawer's current state.
        drawerToggle.syncState();
        progressBar = findViewById(R.id.main_progress_bar);

        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The drawer closes before the item is handled, whether or not the id is known.
                drawerLayout.closeDrawer(GravityCompat.START);
                return onDrawerItemSelected(item.getItemId());
            }
        });
        updateDrawerItems();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onDestroy, so the receivers live exactly as long as
        // the activity.
        broadcastManager.registerReceiver(campusReceiver, new IntentFilter("corq-launch-selected-campus"));
        broadcastManager.registerReceiver(loginReceiver, new IntentFilter("corq-user-logged-in"));

        // Restored screens come back with the fragment manager's state.
        if (savedInstanceState == null) {
            showStartScreen();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(campusReceiver);
        broadcastManager.unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    /**
     * Returning true tells NavigationView the item was handled, so the item shows as selected;
     * unknown ids give false.
     */
    private boolean onDrawerItemSelected(int itemId) {
        if (itemId == R.id.navigation_events) {
            showStartScreen();
        } else if (itemId == R.id.navigation_organizations) {
            showRoot("Organizations", getString(R.string.navigation_organizations));
        } else if (itemId == R.id.navigation_change_campus) {
            showRoot("NearbyCampuses", getString(R.string.navigation_change_campus));
        } else if (itemId == R.id.navigation_login) {
            // Login is an activity route, so it opens over this activity instead of replacing the
            // fragment.
            navigateTo("Login");
        } else if (itemId == R.id.navigation_logout) {
            logout();
        } else {
            return false;
        }
        return true;
    }

    /** Log in with no token stored, log out with one; organizations need a partner campus. */
    private void updateDrawerItems() {
        // Example: logged out on a partner campus shows Log in and Organizations and hides Log
        // out. Logged in with no campus shows only Log out of the three.
        boolean loggedIn = userSession.isLoggedIn();
        Institution institution = sessionManager.getInstitution();
        navigationView.getMenu().findItem(R.id.navigation_login).setVisible(!loggedIn && institution != null && institution.hasCollegiateLink());
        navigationView.getMenu().findItem(R.id.navigation_logout).setVisible(loggedIn);
        navigationView.getMenu().findItem(R.id.navigation_organizations).setVisible(institution != null && institution.hasCollegiateLink());
    }

    /** Forgets the signed-in user and tells the screens that listen. */
    private void logout() {
        // The session is cleared before the broadcast, so receivers already see the user as logged
        // out.
        userSession.logout();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("corq-user-logged-out"));
        updateDrawerItems();
    }

    /**
     * No campus: the campus picker. A campus without CollegiateLink: the not-a-partner screen over
     * the picker (its second button goes back to it). Otherwise the campus events.
     */
    private void showStartScreen() {
        Institution institution = sessionManager.getInstitution();
        if (institution == null) {
            showRoot("NearbyCampuses", getString(R.string.navigation_change_campus));
        } else if (!institution.hasCollegiateLink()) {
            showRoot("NearbyCampuses", getString(R.string.navigation_change_campus));
            // The NotPartner screen is pushed onto the back stack after the root, so back returns
            // to the picker.
            push(createFragment("NotPartner", institution));
        } else {
            // When the factory's parameter is an enum, "Campus" must be the exact name of one of
            // its constants, or no screen is built.
            showRoot("Events", institution.getName(), "Campus");
        }
        // Runs on every start screen change, since a new campus can change which drawer items
        // show.
        updateDrawerItems();
    }

    /** Clears the back stack and shows a top-level screen. */
    private void showRoot(String route, CharSequence title, Object... args) {
        // A route without a fitting factory leaves the current screen and title unchanged.
        Fragment fragment = createFragment(route, args);
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry. The root is then
        // added without a back stack entry, so back from it leaves the activity.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit();
        screenTitle = title;
        setTitle(title);
    }

    /**
     * Unlike showRoot, the replace is recorded on the back stack, so back brings the previous
     * screen back. A null fragment from a failed lookup is ignored.
     */
    private void push(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Makes the route's fragment through the public static factory of its class whose parameters
     * take the arguments; a String stands for a constant of an enum parameter. Null when the class
     * or a fitting factory is missing.
     */
    private Fragment createFragment(String route, Object... args) {
        try {
            // An unknown route gives a null class name; Class.forName then throws, and the catch
            // below turns that into a logged null.
            Class<?> screen = Class.forName(FRAGMENT_ROUTES.get(route));
            factories:
            for (Method factory : screen.getDeclaredMethods()) {
                Class<?>[] types = factory.getParameterTypes();
                // Only public static methods are tried, and only those with as many parameters as
                // arguments that return the screen class or a subclass.
                if (!Modifier.isStatic(factory.getModifiers()) || !Modifier.isPublic(factory.getModifiers())
                        || types.length != args.length || !screen.isAssignableFrom(factory.getReturnType())) {
                    continue;
                }
                // Each factory gets a fresh copy of the arguments, so an enum converted for one
                // attempt does not carry into the next.
                Object[] values = args.clone();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].isEnum() && values[i] instanceof String) {
                        // Enum.valueOf needs the exact constant name. An unknown name throws,
                        // which ends the whole lookup with null rather than trying the next
                        // factory.
                        values[i] = enumConstant(types[i], (String) values[i]);
                    }
                    // Example: against parameters (int, Institution), the arguments (42, null)
                    // fit, because 42 is a Number and null fits the object parameter. A null in
                    // the int position would never fit.
                    boolean fits = values[i] == null ? !types[i].isPrimitive()
                            : types[i].isPrimitive() ? values[i] instanceof Number : types[i].isInstance(values[i]);
                    if (!fits) {
                        continue factories;
                    }
                }
                // A static method is invoked with a null receiver, and reflection unboxes a Number
                // for a primitive parameter.
                return (Fragment) factory.invoke(null, values);
            }
        } catch (Exception e) {
            // Failures in lookup, enum conversion and invocation all end here and give null.
            Log.e(tag, "No screen for route " + route, e);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> type, String name) {
        // The raw Class cast satisfies the Enum bound of valueOf for a type known only at run
        // time.
        return Enum.valueOf((Class) type, name);
    }

    @Override
    public void navigateTo(String route, Object... args) {
        if (args == null) {
            // A caller passing an explicit null array is treated the same as one passing no
            // arguments.
            args = new Object[0];
        }
        if ("EventMap".equals(route)) {
            // EventMap becomes a top-level screen, clearing the back stack instead of pushing.
            showRoot(route, getString(R.string.navigation_events), "Nearby");
        } else if (ACTIVITY_ROUTES.containsKey(route)) {
            Intent intent = new Intent().setClassName(this, ACTIVITY_ROUTES.get(route));
            // Only the first argument is sent, and any others are dropped. Parcelable is tried
            // before Serializable, so a class that is both is sent as Parcelable.
            if (args.length > 0 && args[0] instanceof Parcelable) {
                intent.putExtra("item", (Parcelable) args[0]);
            } else if (args.length > 0 && args[0] instanceof Serializable) {
                intent.putExtra("item", (Serializable) args[0]);
            }
            startActivity(intent);
        } else if ("OrganizationDetail".equals(route) && args.length == 3 && args[1] == null) {
            // No institution id: the organization of the current campus.
            push(createFragment(route, args[0], args[2]));
        } else if (FRAGMENT_ROUTES.containsKey(route)) {
            push(createFragment(route, args));
        } else {
            // An unknown route is only logged, and the current screen stays.
            Log.e(tag, "Unknown route " + route);
        }
    }

    @Override
    public void showLoading() {
        // The bar is shared by all screens and calls are not counted, so one hideLoading hides it
        // however many showLoading calls came before.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onScreenShown() {
        // Puts the last top-level title back; before the first showRoot there is none, and the
        // title stays as it is.
        if (screenTitle != null) {
            setTitle(screenTitle);
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public void disableNavigation() {
        navigationDisabled = true;
        // Locks the drawer shut and hides its toolbar indicator; enableNavigation undoes both and
        // lets back work again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    @Override
    public void enableNavigation() {
        navigationDisabled = false;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    /**
     * A user signed in at another campus is signed out first; the campus is then stored and its
     * screens shown.
     */
    @Override
    public void onInstitutionSelected(Institution institution) {
        Institution current = sessionManager.getInstitution();
        // With the same campus, or no stored campus, the session is kept. The ids are compared
        // with equals because they are objects.
        if (current != null && !current.getId().equals(institution.getId()) && userSession.isLoggedIn()) {
            // logout runs while the old campus is still stored, before setInstitution replaces it.
            logout();
        }
        sessionManager.setInstitution(institution);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("corq-campus-changed"));
        showStartScreen();
    }

    @Override
    public void onBackPressed() {
        if (navigationDisabled) {
            // Back is swallowed entirely while navigation is disabled.
            return;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // An open drawer takes the first back press; only after that does back pop screens or
            // leave the activity.
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
