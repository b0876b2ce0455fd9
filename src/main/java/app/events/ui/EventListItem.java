/*
 * One row of the event list, either a date section header or a single event, set by which
 * constructor is used. A section row has a null event and an event row has null dates, so getType
 * tells which getters hold values.
 */
package app.events.ui;

import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.mobile.event.EventListItemType;

import java.util.Date;

public class EventListItem {
    private AbridgedEvent event;
    private EventListItemType type;

    private Date startDate;
    private Date endDate;

    public EventListItem(Date startDate, Date endDate) {
        this.type = EventListItemType.SECTION;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public AbridgedEvent getEvent() {
        return event;
    }

    public Date getStartDate() {
        return startDate;
    }

    public EventListItemType getType() {
        return type;
    }

    public EventListItem(AbridgedEvent e) {
        this.type = EventListItemType.EVENT;
        this.event = e;
    }
}
