package app.events.ui;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * The events at one map position: their indexes in the event list, the pin's normal and selected
 * icons, and its marker. getEventIndexes returns the held list itself, so changes made through it
 * apply here.
 */
public class EventFilterState {
    private List<Integer> eventIndexes = new ArrayList<>();
    private BitmapDescriptor icon;
    private BitmapDescriptor selectedIcon;
    private Marker marker;

    public EventFilterState() {

    }

    public List<Integer> getEventIndexes() {
        return eventIndexes;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public BitmapDescriptor getSelectedIcon() {
        return selectedIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setSelectedIcon(BitmapDescriptor selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
