/*
 * Shows a scrolling list of events grouped under date headers, with each event row giving name,
 * date, location and a theme icon. Each item carries its own type, which picks the header or event
 * layout, and a holder looks up only the views of that layout. Binding near the end of the list
 * asks the registered EventListCallbacks for more data. A tap on an event row goes through one
 * adapter-wide handler that clears search focus before reporting the event. setListener must be
 * called before any row is bound.
 */
package app.events.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.mobile.event.EventListItemType;
import com.telbelio.corq.mobile.utility.FontService;

import app.ui.AppSettings;
import app.ui.StyledTypefaceSpan;
import app.ui.ThemeInfo;

import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder>{

    private Context context;
    /**
     * Holds the caller's list itself, so changes to it appear after a notify call.
     */
    private List<EventListItem> items;
    public boolean searchEnabled = false;

    private AppSettings eventDisplayHelper;
    private FontService fontService;

    private EventListCallbacks listener;

    private OnEventClickListener clickListener;

    private SearchView searchView;

    public EventListAdapter(Context context, List<EventListItem> items) {
        this.context = context;
        this.items = items;
        eventDisplayHelper = AppSettings.getInstance();
        fontService = FontService.getInstance();

        // Forwards only when a listener is set, and the search field gives up focus before the
        // selection is reported.
        clickListener = new OnEventClickListener() {
            @Override
            public void onEventClick(AbridgedEvent event) {

                if (listener != null) {

                    if(searchView != null) searchView.clearFocus();
                    listener.onEventSelected(event);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        if (items.get(position).getType() == EventListItemType.SECTION) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {

        // Ask for more items when close to the end of the list
        if((position +5 ) > items.size()) {
            listener.onLoadMore();
        }

        EventListItem eventListItem = items.get(position);
        AbridgedEvent event = null;
        // Set the layout:

        if(eventListItem.getType()== EventListItemType.SECTION) {
            // Index 0 is the visible text and index 1 the spoken description; the same pairing is
            // used for event dates below.
            String[] dateMeta = eventDisplayHelper.getSectionDateMeta(eventListItem);
            holder.titleView.setText(dateMeta[0]);
            holder.titleView.setContentDescription(dateMeta[1]);
        }else {
            event = eventListItem.getEvent();

            holder.titleView.setText(event.getName());
            String[] dateMeta = eventDisplayHelper.getEventDateMeta(event, false);
            String dateText = dateMeta[0];
            String dateDesc = dateMeta[1];

            holder.dateView.setText(dateText);
            holder.dateView.setContentDescription(dateDesc);

            // Set the Location View:
            if (event.getLocation() != null && !event.getLocation().isEmpty()) {
                String location = "\uF3A3  " + event.getLocation();
                SpannableString ss = new SpannableString(location);
                // The span covers only the first character, the icon glyph, switching it to the
                // icon font while the location text keeps the row's font.
                ss.setSpan(new StyledTypefaceSpan("", fontService.getTypeface(FontService.AppFont.ION_ICONS)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.locationView.setText(ss);
                holder.locationView.setContentDescription("taking place at "+event.getLocation());
            } else {
                // Cleared so a recycled row does not show an earlier event's location.
                holder.locationView.setText("");
            }


            // Set the Theme View:
            ThemeInfo theme = eventDisplayHelper.getThemeInfo(event.getTheme());
            if (theme == null) {
                // Themes with no entry fall back to the Unknown theme's icon and colour.
                theme = eventDisplayHelper.getThemeInfo("Unknown");
            }

            // Set the theme icon view to the color and icon for this theme.
            holder.themeIconView.setText(theme.getIcon());
            holder.themeIconView.setTypeface(fontService.getTypeface(FontService.AppFont.ION_ICONS));
            holder.themeIconView.setBackgroundColor(theme.getBackgroundColor());

            // Rebinding the tap on every bind makes a recycled row report its current event.
            holder.bindClickListener(event, clickListener);

        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        int layout = R.layout.list_item_event;

        // Check viewType:
        if (viewType == 0) {
            layout = R.layout.list_item_section;
        } else {
            layout = R.layout.list_item_event;
        }

        // Inflate view:
        v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        // Make ViewHolder:
        return new EventViewHolder(v, viewType);
    }

    public void setListener( EventListCallbacks listener) {
        this.listener = listener;
    }

    public interface EventListCallbacks {
        void onEventSelected(AbridgedEvent event);
        void onLoadMore();
    }

    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    public interface OnEventClickListener {
        void onEventClick(AbridgedEvent event);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView dateView;
        public TextView themeIconView;
        public TextView locationView;

        public EventViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType != 0) {
                titleView = itemView.findViewById(R.id.event_list_item_title);
                themeIconView = itemView.findViewById(R.id.event_list_item_theme_icon);
                dateView = itemView.findViewById(R.id.event_list_item_date);
                locationView = itemView.findViewById(R.id.event_list_item_location);

            } else {
                // Section rows only have a title; the other fields stay null, and onBindViewHolder
                // touches only titleView for sections.
                titleView = itemView.findViewById(R.id.list_item_section_title);
            }
        }

        public void bindClickListener(final AbridgedEvent event, final OnEventClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes through the adapter's clickListener, which does the focus clearing
                    // and the listener null check.
                    clickListener.onEventClick(event);
                }
            });
        }
    }

}
