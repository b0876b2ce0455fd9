/*
 * Shows events near a map area as count-labelled pins, with a horizontal card list for the pin the
 * user taps. Once the map is ready, camera moves recompute a search center and radius in miles
 * from the visible region, clear the map and fetch events again. Logged-in users search through a
 * prioritized service call that needs an institution, and anonymous users through a plain one.
 * Results replace the shared events list, are grouped by identical coordinates into markerGroups,
 * and are drawn as one marker per group. Tapping a marker loads that group's events into
 * EventMapAdapter. Filters arrive through local broadcasts, and the loading flag and stored
 * subscription keep one request in flight at a time.
 */
package app.events.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.service.EventService;
import app.service.UserSession;
import app.ui.AppSettings;
import app.ui.ErrorHandler;
import app.ui.LocationService;
import app.ui.SessionManager;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.EventSearchFilter;
import com.telbelio.corq.dao.model.EventSearchRequest;
import com.telbelio.corq.dao.model.User;
import com.telbelio.corq.mobile.AppController;
import com.telbelio.corq.mobile.event.FilterEventsActivity;
import com.telbelio.corq.mobile.navigation.NavigationListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NearbyEventsFragment extends BaseFragment implements EventMapAdapter.EventMapListener {

    public final String tag = getClass().getSimpleName();

    private List<AbridgedEvent> events;

    private SessionManager sessionManager;
    private LocationService locationService;
    private AppSettings formatter;
    private EventService eventService;
    private UserSession session;

    private MapView mapView;
    private GoogleMap googleMap;
    private Marker selectedMarker;
    /**
     * Group of selectedMarker, used to put back its normal icon when another marker or the bare
     * map is tapped.
     */
    private EventFilterState selectedGroup;
    private NavigationListener navigationListener;
    /**
     * Keyed by a "latitude|longitude" string; each value holds indexes into events, so it stays
     * valid only until events changes again.
     */
    private Hashtable<String, EventFilterState> markerGroups;

    private TextView locationBanner;
    private RecyclerView eventList;
    private EventMapAdapter eventAdapter;
    private LinearLayoutManager layoutManager;

    private EventSearchFilter filter;
    private BroadcastReceiver filterReceiver;
    private BroadcastReceiver clearReceiver;

    private Subscription subscription;
    /**
     * True while a fetch is running; fetchNearbyEvents and fetchEventsNear start nothing while it
     * is set.
     */
    private boolean loading;

    /**
     * Cached device position read from SessionManager once the map is ready; used as the first
     * camera target.
     */
    private LatLng lastLocation;
    private LatLng searchCenter;
    /**
     * Used until the first camera move replaces it with a value measured from the visible region.
     */
    private double searchRadius = 26.0; // in miles

    public NearbyEventsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Receivers are registered here and unregistered in onDetach, so filter broadcasts reach
        // the fragment for as long as it is attached.
        if (context instanceof NavigationListener) {
            navigationListener = (NavigationListener) context;
            registerReceivers();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = SessionManager.getInstance();
        locationService = LocationService.getInstance();
        formatter = AppSettings.getInstance();
        eventService = new EventService();
        events = new ArrayList<>();

        session = UserSession.getInstance();
        try {
            // A failure is reported to the user, but creation continues.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        }
        catch (Exception e) {
            ErrorHandler.reportErrorWithMessage(getContext(), getString(R.string.err_initialize_maps_title), getString(R.string.err_initialize_maps_message), e);
        }

        // enable us to show an options menu!
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops the inflated items from adding to any items already in the menu.
        if(menu != null) {
            menu.clear();
        }
        inflater.inflate(R.menu.fragment_nearby_events, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nearby_events, container, false);

        // set up the map first
        mapView = view.findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded (here, in onResume, onPause, onLowMemory and
        // onDestroyView). onResume is called right away so the map starts rendering on creation.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        locationBanner = view.findViewById(R.id.nearby_events_location_banner);

        eventList = view.findViewById(R.id.events_map_grid_view);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        eventList.setLayoutManager(layoutManager);
        eventList.setHasFixedSize(true);
        // Scroll state is not restored because the list contents are rebuilt only when a marker is
        // tapped.
        eventList.setSaveEnabled(false);
        eventAdapter = new EventMapAdapter(getActivity());
        eventAdapter.setListener(this);
        eventList.setAdapter(eventAdapter);
        // Stays hidden until a marker with events is tapped.
        eventList.setVisibility(View.INVISIBLE);

        // to support snap to items behavior
        LinearSnapHelper snap = new LinearSnapHelper();
        snap.attachToRecyclerView(eventList);

        setupMap();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "Calling on resume.");
        navigationListener.onScreenShown();
        mapView.onResume();
        // Events are fetched again on every resume, so changes made while away show up.
        reloadEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        if(navigationListener != null) {
            navigationListener.hideLoading();
        }

        // Cancels the request so its callbacks do not run while paused; loading is cleared so the
        // next resume can start a fetch.
        if(subscription != null) {
            subscription.unsubscribe();
        }

        if(loading) {
            loading = false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem filterButton = menu.findItem(R.id.menu_nearby_events_filter_events);

        if(filterButton != null) {
            String filterText = "Filter";
            // With two filters, the title becomes "Filter (2)" and the description reads "(2)
            // filters applied".
            if(filter != null && filter.filterCount() > 0) {
                filterText += " (" + filter.filterCount() + ")";
            }
            String description = "Filter button.";
            if(filter != null && filter.filterCount() > 0) {
                description += " (" + filter.filterCount() + ") filter" + (filter.filterCount() > 1 ? "s" : "") + " applied. ";
            }
            else {
                description += ". ";
            }
            filterButton.setTitle(filterText);
            MenuItemCompat.setContentDescription(filterButton, description + getString(R.string.event_filter_menu_hint));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.menu_nearby_events_filter_events:
                Log.d(tag, "Tapped filter button");
                openFilterScreen();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
        unregisterReceivers();
    }

    public static NearbyEventsFragment newInstance() {
        return new NearbyEventsFragment();
    }

    private void setupMap() {
        // The banner is shown only when permission is missing; the map still loads either way.
        if (!locationService.checkLocationPermission((AppCompatActivity)getActivity())){
            Log.d(tag, "User has DENIED location");
            locationBanner.setVisibility(View.VISIBLE);
        }
        else {
            Log.d(tag, "User has granted access to location");
            locationBanner.setVisibility(View.GONE);
        }

        eventList.setVisibility(View.INVISIBLE);
        // Map setup is asynchronous; googleMap stays null until this callback runs.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                googleMap = map;
                // Without a context, the permission check is skipped, but the cached location is
                // still read.
                if (getContext() != null) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                        Location cachedLocation = sessionManager.getLocation();
                        if (cachedLocation != null) {
                            lastLocation = new LatLng(cachedLocation.getLatitude(), cachedLocation.getLongitude());
                        }
                    }
                }
                else {
                    Location cachedLocation = sessionManager.getLocation();
                    if (cachedLocation != null) {
                        lastLocation = new LatLng(cachedLocation.getLatitude(), cachedLocation.getLongitude());
                    }
                }

                // default location is Buffalo, NY
                LatLng defaultLatLng = lastLocation == null ? new LatLng(42.886448, -78.878372) : new LatLng(lastLocation.latitude, lastLocation.longitude);
                // A center already set by an earlier camera move is kept, so the search area is
                // not reset to the camera target here.
                if(searchCenter == null) {
                    searchCenter = defaultLatLng;
                }
                Log.d(tag, String.format("user location is now: %s", lastLocation));

                CameraPosition cameraPosition = new CameraPosition.Builder()
                                                    .target(defaultLatLng)
                                                    .zoom(10.00f)
                                                    .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                googleMap.setIndoorEnabled(false);

                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        onCameraMoved();
                    }
                });

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return onMarkerTapped(marker);
                    }
                });

                // Tapping empty map restores the selected pin's normal icon and hides the card
                // list.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if(selectedMarker != null) {
                            selectedMarker.setIcon(selectedGroup.getIcon());
                        }
                        eventList.setVisibility(View.INVISIBLE);
                    }
                });


                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Camera idle can fire while paused, and reloading only while resumed
                        // avoids fetches the user cannot see.
                        if(isResumed()) {
                            reloadEvents();
                        }
                    }
                });
            }
        });
    }

    private void registerReceivers() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // Applies the filter carried under "corq-event-filter"; a broadcast without one is
            // ignored.
            filterReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        EventSearchFilter filter = intent.getParcelableExtra("corq-event-filter");
                        if (filter != null) {
                            applyFilter(filter);
                        }
                    }
                }
            };

            clearReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        // Clearing is done by applying a new, empty filter, which also refreshes
                        // the menu and reloads.
                        applyFilter(new EventSearchFilter());
                    }
                }
            };

            LocalBroadcastManager.getInstance(activity).registerReceiver(filterReceiver, new IntentFilter("corq-event-map-filter-selected"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(clearReceiver, new IntentFilter("corq-clear-event-filters"));
        }
    }

    private void unregisterReceivers() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(filterReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(clearReceiver);
        }
    }

    @Override
    public void onEventSelected(AbridgedEvent event) {
        navigationListener.navigateTo("EventDetails", event);
    }

    @Override
    public void onPositionRequested(int position) {
        // Called by the adapter's previous/next buttons; requireNonNull throws if the list has no
        // layout manager.
        Objects.requireNonNull(eventList.getLayoutManager()).scrollToPosition(position);
    }

    private boolean onMarkerTapped(final Marker marker) {
        if(marker != null) {
            Log.d(tag, String.format("User has tapped on marker with key: %s", marker.getTag()));
            // The tag was set to the group key in addMapMarkers.
            EventFilterState group = markerGroups.get(marker.getTag());
            // The previous selection is restored before the new one is marked, so at most one pin
            // shows the selected icon.
            if (selectedMarker != null) {
                selectedMarker.setIcon(selectedGroup.getIcon());
            }

            if (group != null) {
                marker.setIcon(group.getSelectedIcon());
                selectedGroup = group;
                selectedMarker = marker;
                List<AbridgedEvent> eventsForGroup = getEventsForGroup(group);
                if (eventsForGroup != null) {
                    eventAdapter.setEvents(eventsForGroup);
                    eventAdapter.notifyDataSetChanged();
                    // Each newly tapped group starts at its first card.
                    layoutManager.scrollToPositionWithOffset(0, 0);
                    eventList.setVisibility(View.VISIBLE);
                }
                // Returning true consumes the tap, so the map does not run its default marker
                // behaviour; an unknown tag returns false and lets it run.
                return true;
            }
        }

        return false;
    }

    private void onCameraMoved() {
        Log.d(tag, "User has moved the map!");
        updateSearchRadius();
    }

    /**
     * Recompute the search radius and center from the visible map region, then reload the events
     */
    private void updateSearchRadius() {
        // farLeft/farRight are the top corners and nearLeft the bottom-left corner of the visible
        // area.
        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();

        LatLng topRight = visibleRegion.farRight;
        LatLng topLeft = visibleRegion.farLeft;
        LatLng bottomLeft = visibleRegion.nearLeft;

        // the search radius is the smaller of the visible width and height
        float[] widthResult = new float[2];
        float[] heightResult = new float[2];

        // Width is measured along the top edge's latitude and height down the left edge. Index 0
        // is the distance in meters.
        Location.distanceBetween(topLeft.latitude, topLeft.longitude, topLeft.latitude, topRight.longitude, widthResult);
        Location.distanceBetween(topLeft.latitude, topLeft.longitude, bottomLeft.latitude, bottomLeft.longitude, heightResult);
        // For example, a visible area 40,000 m wide and 60,000 m tall gives a radius of 40,000 m,
        // which becomes about 24.85 miles below.
        searchRadius = Math.min(widthResult[0], heightResult[0]);

        // convert meters to miles
        searchRadius *= .00062137;
        searchCenter = googleMap.getCameraPosition().target;
        // Clearing the map removes every marker, so the selected marker reference is dropped as
        // well.
        googleMap.clear();

        // remove the current selected marker
        selectedMarker = null;
        // A request still running is for the area before this move: it is dropped, so that the
        // reload below asks for the new area.
        if(subscription != null) {
            subscription.unsubscribe();
        }
        // Clearing the flag lets the reload below start a new request instead of being skipped.
        loading = false;
        if(isResumed()) {
            reloadEvents();
        }
    }

    protected void applyFilter(EventSearchFilter filter) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            this.filter = filter;
            // Invalidating the menu makes onPrepareOptionsMenu run again, so the filter title
            // shows the new count.
            activity.invalidateOptionsMenu();
            reloadEvents();
        }
    }

    private void reloadEvents() {
        if (isPlayServicesAvailable(getContext())) {
            // Logged-in users fetch only once an institution is known; otherwise nothing is
            // fetched.
            if(session.isAuthenticated()) {
                if(sessionManager.getInstitution() != null) {
                    fetchNearbyEvents();
                }
            }
            else {
                fetchEventsNear(null);
            }
        }
    }

    private void fetchNearbyEvents() {
        // A call made while a request is running does nothing; callers that need a new search
        // unsubscribe and clear the flag first.
        if(!loading) {
            loading = true;
            if(navigationListener != null) {
                navigationListener.showLoading();
            }

            if(searchCenter == null) {
                ensureSearchCenter();
            }

            User user = session.getUser();
            // The prioritized search sends the session token, member id and institution along with
            // the area and filter.
            subscription = eventService.searchAllRegionsPrioritized(new EventSearchRequest(session.getToken(), user.getMemberId(), sessionManager.getInstitution(), searchCenter, searchRadius, filter))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<AbridgedEvent>>() {
                        @Override
                        public void onCompleted() {
                            finishLoading();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.d(tag, "API: Fetch events near me at failed: " + throwable.getLocalizedMessage());
                            finishLoading();
                            groupEventsByLocation();
                            ErrorHandler.reportError(getContext(), throwable);
                        }

                        @Override
                        public void onNext(List<AbridgedEvent> abridgedEvents) {
                            // Each result replaces the previous state: events, markers and
                            // selection are cleared and the card list is hidden before the new
                            // groups are drawn.
                            events.clear();
                            googleMap.clear();
                            selectedMarker = null;
                            selectedGroup = null;
                            eventList.setVisibility(View.GONE);
                            if (abridgedEvents != null && abridgedEvents.size() > 0) {
                                events.addAll(abridgedEvents);
                            }
                            groupEventsByLocation();
                        }
                    });
        }
    }

    /**
     * Results are appended to the given list, which starts empty when null is passed, as
     * reloadEvents does.
     */
    private void fetchEventsNear(List<AbridgedEvent> abridgedEvents) {
        if(abridgedEvents == null) {
            abridgedEvents = new ArrayList<>();
        }

        // Final copy so the anonymous subscriber can use it; on error its contents are still added
        // to events.
        final List<AbridgedEvent> fallbackEvents = abridgedEvents;
        if(!loading) {
            loading = true;
            if(navigationListener != null) {
                navigationListener.showLoading();
            }

            if(searchCenter == null) {
                ensureSearchCenter();
            }

            subscription = eventService.searchAllRegions(new EventSearchRequest(searchCenter, searchRadius, filter))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<AbridgedEvent>>() {
                        @Override
                        public void onCompleted() {
                            finishLoading();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.d(tag, "API: Fetch events near failed: " + throwable.getLocalizedMessage());
                            finishLoading();
                            events.addAll(fallbackEvents);
                            groupEventsByLocation();
                            ErrorHandler.reportError(getContext(), throwable);
                        }

                        @Override
                        public void onNext(List<AbridgedEvent> abridgedEvents) {
                            events.clear();
                            googleMap.clear();
                            selectedMarker = null;
                            selectedGroup = null;
                            eventList.setVisibility(View.GONE);
                            if (abridgedEvents != null && abridgedEvents.size() > 0) {
                                // Combined list: the given events first, then the server results.
                                fallbackEvents.addAll(abridgedEvents);
                            }
                            events.addAll(fallbackEvents);
                            groupEventsByLocation();
                        }
                    });
        }
    }

    /**
     * Falls back to the cached location, or else to the same default point used for the first
     * camera position.
     */
    private void ensureSearchCenter() {
        if(searchCenter == null) {
            searchCenter = lastLocation == null ? new LatLng(42.886448, -78.878372)
                    : new LatLng(lastLocation.latitude, lastLocation.longitude);
        }
    }

    private void finishLoading() {
        loading = false;
        if(navigationListener != null) {
            navigationListener.hideLoading();
        }
    }

    /**
     * Events at exactly the same coordinates share a key; for example, two events at {-78.8, 42.9}
     * both go under "42.9|-78.8", and that group's indexes are [i, j].
     */
    private void groupEventsByLocation() {
        markerGroups = new Hashtable<>();
        for(int i = 0; i < events.size(); i++) {
            AbridgedEvent event = events.get(i);
            double[] coords = event.getCoordinates();
            String key = String.valueOf(coords[1]) + "|" + coords[0];
            if(!markerGroups.containsKey(key)) {
                markerGroups.put(key, new EventFilterState());
            }
            EventFilterState group = markerGroups.get(key);
            group.getEventIndexes().add(i);
        }

        addMapMarkers();
    }

    private boolean isPlayServicesAvailable(Context context) {
        // The context parameter is not used; the check runs against the application context.
        return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppController.getAppContext()) == ConnectionResult.SUCCESS);
    }

    private List<AbridgedEvent> getEventsForGroup(EventFilterState group) {
        // Returns null when no events are loaded; onMarkerTapped then leaves the card list as it
        // is.
        if(events != null && events.size() > 0) {
            List<AbridgedEvent> groupEvents = new ArrayList<>();
            for(Integer index : group.getEventIndexes()) {
                AbridgedEvent event = events.get(index);
                if(event != null) {
                    groupEvents.add(event);
                }
            }
            return groupEvents;
        }
        return null;
    }

    private void addMapMarkers() {
        Context context = getContext();
        if(context != null) {
            // Makes sure the maps library is initialized before bitmap descriptors are created.
            MapsInitializer.initialize(context);
            Set<String> keys = markerGroups.keySet();
            for(String key : keys) {
                EventFilterState group = markerGroups.get(key);
                // Every group has at least one index, so its first event supplies the marker
                // position.
                AbridgedEvent event = events.get(group.getEventIndexes().get(0));
                double[] coords = event.getCoordinates();
                LatLng position = new LatLng(coords[1], coords[0]); // coordinates are stored as longitude, latitude

                // groups larger than 30 share a single marker image
                int count = group.getEventIndexes().size();
                int normalImageId;
                int selImageId;
                // Counts up to 30 pick drawables by name, e.g. 5 gives "pin_5" and "pin_5_sel"; 31
                // or more use "pin_30_plus".
                if(count > 30) {
                    normalImageId = context.getResources().getIdentifier("pin_30_plus", "drawable", AppController.packageName);
                    selImageId = context.getResources().getIdentifier("pin_30_plus_sel", "drawable", AppController.packageName);

                }
                else {
                    normalImageId = context.getResources().getIdentifier("pin_" + count, "drawable", AppController.packageName);
                    selImageId = context.getResources().getIdentifier("pin_" + count + "_sel", "drawable", AppController.packageName);
                }

                BitmapDescriptor normalImage = BitmapDescriptorFactory.fromResource(normalImageId);
                BitmapDescriptor selImage = BitmapDescriptorFactory.fromResource(selImageId);

                group.setIcon(normalImage);
                group.setSelectedIcon(selImage);

                // add the pin to the map with the normal image
                if(googleMap != null) {
                    MarkerOptions options = new MarkerOptions()
                            .position(position)
                            .icon(normalImage);
                    Marker marker = googleMap.addMarker(options);
                    // The tag links the marker back to its group when it is tapped.
                    marker.setTag(key);
                    group.setMarker(marker);
                }
            }
        }
    }

    private void openFilterScreen() {
        Bundle b = new Bundle();
        // The current filter is passed under "item", and "is_event_map" marks the request as
        // coming from this map screen.
        b.putParcelable("item", filter);
        b.putBoolean("is_event_map", true);

        Intent intent = new Intent(getActivity(), FilterEventsActivity.class);
        intent.putExtras(b);

        startActivity(intent);
    }
}
