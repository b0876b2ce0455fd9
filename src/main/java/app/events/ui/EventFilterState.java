package app.events.ui;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection state for the event filter: chosen ids and two options. getSelectedIds returns the
 * held list itself, so changes made through it apply here.
 */
public class EventFilterState {
    private List<Integer> selectedIds = new ArrayList<>();
    private BitmapDescriptor firstOption;
    private BitmapDescriptor secondOption;
    private Marker selector;

    public EventFilterState() {

    }

    public List<Integer> getSelectedIds() {
        return selectedIds;
    }

    public BitmapDescriptor getFirstOption() {
        return firstOption;
    }

    public BitmapDescriptor getSecondOption() {
        return secondOption;
    }

    public void setFirstOption(BitmapDescriptor firstOption) {
        this.firstOption = firstOption;
    }

    public void setSecondOption(BitmapDescriptor secondOption) {
        this.secondOption = secondOption;
    }

    public void setSelector(Marker selector) {
        this.selector = selector;
    }
}
