/*
 * Shows one event on an embedded Google map, with a marker at its coordinates. A menu action hands
 * the event's address or coordinates to an external maps app through a geo URI. The event arrives
 * as a Parcelable argument from newInstance and is read in onCreate; onCreateView then builds the
 * MapView, fragment callbacks forward lifecycle calls to it, and the map is set up when
 * getMapAsync delivers it. The user's own location is shown only with fine location permission,
 * which is requested with code 3 and handled in onRequestPermissionsResult.
 */
package app.events.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Event;
import com.telbelio.corq.service.AnalyticsEvent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import analytics.AnalyticsService;
import app.base.BaseFragment;
import app.ui.AppSettings;
import app.ui.LocationService;
import app.ui.SessionManager;

public class EventMapFragment extends BaseFragment {

    private Event event;
    private MapView mapView;
    private GoogleMap googleMap;
    private SessionManager sessionManager;
    private LocationService locationService;

    private AppSettings eventDisplayHelper;

    /**
     * Factory Method for instantiating this fragment.
     *
     * @param event the event represented by this detail page.
     * @return a instance of this fragment.
     */
    public static EventMapFragment newInstance(Event event) {
        EventMapFragment fragment = new EventMapFragment();

        Bundle args = new Bundle();
        // The key written here must match the one read back in onCreate.
        args.putParcelable("corq-event", event);

        fragment.setArguments(args);
        return fragment;
    }

    private void requestLocationPermission() {

        // Runtime permission requests apply from Android 6.0; on earlier versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the system asks for a rationale, a dialog explains first and only its OK button
            // makes the request; Cancel leaves the location layer off.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.user_permission_location_title))
                        .setMessage(getResources().getString(R.string.user_permission_map_user_location_message))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Request code 3 is the value that onRequestPermissionsResult
                                // matches.
                                EventMapFragment.this.requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                }, 3);
                            }
                        }).create().show();
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 3);
            }
        }
    }

    private void openMapsAt(Double latitude, Double longitude) {
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale: latitude
        // 40.5 and longitude -74.25 give geo:40.500000,-74.250000.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri));

        // Counted once per directions request, before the external app is started.
        AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewEventDirections);
        getContext().startActivity(intent);
    }

    private void openMapsForAddress(String address) {
        // A centre of 0,0 with a q parameter asks the maps app to search for the address text
        // rather than open a fixed point.
        String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", address);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri));

        AnalyticsService.getInstance().trackEvent(AnalyticsEvent.ViewEventDirections);
        getContext().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments:
        if (getArguments() != null) {
            this.event = getArguments().getParcelable("corq-event");
        }

        sessionManager = SessionManager.getInstance();
        locationService = LocationService.getInstance();
        eventDisplayHelper = AppSettings.getInstance();

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_event_detail_map, container, false);

        mapView = v.findViewById(R.id.mapView);
        // MapView needs its host's lifecycle forwarded by hand: onCreate here, then onResume,
        // onPause and onDestroy from the matching fragment callbacks.
        mapView.onCreate(savedInstanceState);
        // Resumed at once so the map starts rendering in the new view before the fragment's own
        // onResume.
        mapView.onResume();

        // Initialize the maps library:
        try {
            // A failure is only logged; the view is still returned and the async map request still
            // made.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                // Keep reference to the map object:
                googleMap = map;

                MarkerOptions opt;
                // Hides the map's built-in toolbar, leaving the menu item as the way to open an
                // external maps app.
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                // Show user location, if allowed
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Without the permission the layer stays off here and is switched on later
                    // from onRequestPermissionsResult if the user grants it.
                    map.setMyLocationEnabled(true);
                } else {
                    requestLocationPermission();
                }

                // Coordinates are stored longitude first: index 1 is latitude and index 0
                // longitude, so [-74.25, 40.5] places the marker at latitude 40.5.
                if (event.getCoordinates() != null && event.getCoordinates().length > 0) {

                    double[] coordinates = event.getCoordinates();
                    LatLng latLng = new LatLng(coordinates[1], coordinates[0]);

                    // Set the camera zoom to show event location:
                    CameraPosition position = new CameraPosition.Builder()
                            .target(latLng)
                            .zoom(12)
                            .build();

                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                    // The marker's title is the event name and its snippet the address;
                    // showInfoWindow opens that window without a tap.
                    opt = new MarkerOptions().position(latLng).title(event.getName()).snippet(event.getAddress());

                    // Display Event Map Marker:
                    googleMap.addMarker(opt).showInfoWindow();
                } else {
                    // With no coordinates the map keeps its default camera with no marker, and the
                    // session manager is told.
                    sessionManager.onMissingCoordinates();
                }
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_map_open:
                // The address is preferred, and coordinates are used only when it is null; an
                // empty address still takes the address path.
                if (event.getAddress() != null) {
                    openMapsForAddress(event.getAddress());
                } else {
                    double[] loc = event.getCoordinates();
                    // Same longitude-first order as in onMapReady.
                    openMapsAt(loc[1], loc[0]);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Clearing first removes entries from other fragments or earlier calls, so the map item is
        // not added twice.
        if (menu != null) menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.fragment_event_details_map, menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 3:
                // An empty result array counts as a denial and turns the location layer off.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Leave the map unchanged unless fine location is granted:
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    googleMap.setMyLocationEnabled(true);
                } else {
                    // On denial the location layer is turned off explicitly.
                    googleMap.setMyLocationEnabled(false);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the mapView.onResume calls in onResume and onCreateView.
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the map along with the view; a new MapView is created in the next onCreateView.
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (getActivity() != null) {
            // Guarded because the fragment may no longer be attached to an activity.
            getActivity().setTitle(getResources().getString(R.string.event_detail_map_title));
        }
    }
}
