/*
 * Carries an event's lookup keys between screens inside a Bundle. It is built from a listed event,
 * flattened with writeToParcel and rebuilt through CREATOR, and the fields are read back in the
 * order they were written.
 */
package args;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedEvent;

/**
 * What the event detail screen needs to load an event: its id, its institution and its region.
 */
public class EventArgs implements Parcelable {

    /**
     * Android looks up this field to rebuild instances from a Parcel, so its name and type must
     * stay as they are.
     */
    public static final Creator<EventArgs> CREATOR = new Creator<EventArgs>() {
        @Override
        public EventArgs createFromParcel(Parcel source) {
            return new EventArgs(source);
        }

        @Override
        public EventArgs[] newArray(int size) {
            return new EventArgs[size];
        }
    };

    private Integer eventId;
    private Integer institutionId;
    private ApiRegion region;

    public EventArgs(AbridgedEvent event) {
        this.eventId = event.getId();
        // An event without a community gives a null institution id rather than failing.
        this.institutionId = event.getCommunity() != null ? event.getCommunity().getInstitutionId() : null;
        this.region = event.getRegion();
    }

    private EventArgs(Parcel in) {
        // readValue pairs with writeValue, so a null id survives the round trip; the order of
        // these reads must match writeToParcel.
        eventId = (Integer) in.readValue(Integer.class.getClassLoader());
        institutionId = (Integer) in.readValue(Integer.class.getClassLoader());
        region = ApiRegion.getEnum(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(eventId);
        dest.writeValue(institutionId);
        // A missing region comes back as the default one.
        dest.writeString(region != null ? region.toString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getEventId() {
        return eventId;
    }

    public Integer getInstitutionId() {
        return institutionId;
    }

    public ApiRegion getRegion() {
        return region;
    }
}
