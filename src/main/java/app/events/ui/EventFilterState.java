package app.events.ui;

import filters.FilterOption;
import filters.FilterSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection state for the event filter: chosen ids and two options. getSelectedIds returns the
 * held list itself, so changes made through it apply here.
 */
public class EventFilterState {
    private List<Integer> selectedIds = new ArrayList<>();
    private FilterOption firstOption;
    private FilterOption secondOption;
    private FilterSelector selector;

    public EventFilterState() {

    }

    public List<Integer> getSelectedIds() {
        return selectedIds;
    }

    public FilterOption getFirstOption() {
        return firstOption;
    }

    public FilterOption getSecondOption() {
        return secondOption;
    }

    public void setFirstOption(FilterOption firstOption) {
        this.firstOption = firstOption;
    }

    public void setSecondOption(FilterOption secondOption) {
        this.secondOption = secondOption;
    }

    public void setSelector(FilterSelector selector) {
        this.selector = selector;
    }
}
