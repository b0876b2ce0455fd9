/*
 * Binds a list of abridged events to horizontal cards, each showing the title, date, location,
 * host organizations, community, theme icon, a position counter and previous/next buttons.
 * onBindViewHolder fills every text field from the event and from AppSettings, and it also sets
 * accessibility descriptions and importance so empty rows are skipped by screen readers. Card taps
 * and button taps go through two internal listeners to one EventMapListener, which gets the
 * selected event or the adapter position to scroll to. The list is swapped in through setEvents,
 * and the caller must notify the adapter itself.
 */
package app.events.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppSettings;
import app.ui.StyledTypefaceSpan;
import app.ui.ThemeInfo;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.mobile.utility.FontService;

import java.util.ArrayList;
import java.util.List;

public class EventMapAdapter extends RecyclerView.Adapter<EventMapAdapter.EventViewHolder> {
    private Context context;
    private List<AbridgedEvent> events;
    /**
     * Outer callback for selections and navigation requests; it may be null, and then every tap is
     * ignored.
     */
    private EventMapListener listener;

    private AppSettings formatter;
    private FontService fontService;

    /**
     * Created once in the constructor and passed to every holder, so holders never hold the outer
     * listener directly.
     */
    private EventClickListener eventListener;
    private EventNavigationListener navigationListener;

    public EventMapAdapter(Context context) {
        this.context = context;
        this.events = new ArrayList<>();
        this.formatter = AppSettings.getInstance();
        this.fontService = FontService.getInstance();

        // The null check runs at click time, not at bind time, so setListener can be called, or
        // the listener cleared, after cards are already bound.
        eventListener = new EventClickListener() {
            @Override
            public void onEventSelected(AbridgedEvent event) {
                if(listener != null) {
                    listener.onEventSelected(event);
                }
            }
        };

        navigationListener = new EventNavigationListener() {
            @Override
            public void onPositionSelected(int position) {
                if(listener != null) {
                    listener.onPositionRequested(position);
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(EventViewHolder viewHolder, int position) {
        AbridgedEvent event = events.get(position);

        // populate the view with the event's data
        viewHolder.title.setText(event.getName());
        // The spoken description adds a hint about what a tap does.
        viewHolder.title.setContentDescription(event.getName() + "\nSelect for full details");
        // getEventDateMeta returns a pair where index 0 is the visible date text and index 1 is
        // the spoken version.
        String[] dateData = formatter.getEventDateMeta(event, true);
        viewHolder.date.setText(dateData[0]);
        viewHolder.date.setContentDescription(dateData[1]);

        String location = event.getLocation();
        if(location != null && !location.isEmpty()) {
            // The first character is an icon glyph, and the span below covers only index 0 to 1 so
            // just that glyph gets the icon typeface while the location keeps the view's font.
            String locationText = "\uf3a3" + "   " + location;

            Spannable spanned = new SpannableString(locationText);
            spanned.setSpan(new StyledTypefaceSpan("", fontService.getTypeface(FontService.AppFont.ION_ICONS)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.location.setText(spanned);

            viewHolder.location.setContentDescription("taking place at " + location);
            viewHolder.location.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        else {
            // Holders are recycled, so the text must be cleared here or a card would keep the
            // previous event's location; accessibility is turned off for the empty row.
            viewHolder.location.setText("");
            viewHolder.location.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        String org = event.getOrg() != null ? event.getOrg().getName() : null;

        // Cohosts take precedence over the single organization name; the count adds one for the
        // main host, e.g. 2 cohosts gives "Hosted by 3 organizations".
        if(event.getCohosts().size() > 0) {
            String summary = "Hosted by " + (event.getCohosts().size() + 1) + " organizations";

            String hosts = "\uf0c0" + "  " + summary;
            Spannable spanned = new SpannableString(hosts);
            spanned.setSpan(new StyledTypefaceSpan("", fontService.getTypeface(FontService.AppFont.FONT_AWESOME_SOLID)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.organization.setText(spanned);

            viewHolder.organization.setContentDescription(summary);
            viewHolder.organization.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        else if(org != null && !org.isEmpty()) {
            String hosts = "\uf0c0" + "  " + org;
            Spannable spanned = new SpannableString(hosts);
            // In this branch only, the icon glyph is drawn at 9sp converted to pixels, e.g. 18 px
            // when the display's scaled density is 2.0.
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, context.getResources().getDisplayMetrics());
            spanned.setSpan(new StyledTypefaceSpan("", fontService.getTypeface(FontService.AppFont.FONT_AWESOME_SOLID), size),
                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.organization.setText(spanned);

            viewHolder.organization.setContentDescription("hosted by " + org);
            viewHolder.organization.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        else {
            viewHolder.organization.setText("");
            viewHolder.organization.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        String community = event.getCommunity() != null ? event.getCommunity().getName() : null;
        if(community != null && !community.isEmpty()) {
            String communityText = "\uf144" + "   " + community;
            Spannable spanned = new SpannableString(communityText);
            spanned.setSpan(new StyledTypefaceSpan("", fontService.getTypeface(FontService.AppFont.ION_ICONS)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.community.setText(spanned);

            viewHolder.community.setContentDescription("at " + community);
            viewHolder.community.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        }
        else {
            viewHolder.community.setText("");
            viewHolder.community.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // color themes
        ThemeInfo theme = formatter.getThemeInfo(event.getTheme());
        // When no theme is found, the icon view is left as it is.
        if(theme != null) {
            viewHolder.themeIcon.setText(theme.getIcon());
            viewHolder.themeIcon.setTypeface(fontService.getTypeface(FontService.AppFont.ION_ICONS));
            viewHolder.themeIcon.setBackgroundColor(theme.getBackgroundColor());
        }

        // and the count
        int total = getItemCount();
        // Positions are zero-based, so the counter reads e.g. "2 of 5" for position 1 in a list of
        // five.
        int current = position + 1;
        String count = current + " of " + total;
        viewHolder.count.setText(count);

        // and for accessibility's sake, indicate where we'll be navigating to when selecting next/prev
        int prevPos = position;
        int nextPos = position;
        // Navigation wraps around: with 3 events, position 0 gets previous 2 (described as "last")
        // and next 1, and position 2 gets next 0 (described as "first"). With a single event, both
        // targets stay at the current position.
        if(total > 1) {
            prevPos = (position == 0 ? total - 1 : position - 1);
            viewHolder.previousButton.setClickable(true);
            viewHolder.previousButton.setContentDescription(count + "\nSelect to go to " + (prevPos == total - 1 ? "last" : "previous") + " event");

            nextPos = (position == total - 1 ? 0 : position + 1);
            viewHolder.nextButton.setClickable(true);
            viewHolder.nextButton.setContentDescription(count + "\nSelect to go to " + (nextPos == 0 ? "first" : "next") + " event");
        }
        viewHolder.bindClickListeners(event, eventListener, navigationListener, prevPos, nextPos);
    }

    @Override
    public int getItemCount() {
        // Counts the list last passed to setEvents, which onBindViewHolder also uses for the
        // counter total.
        return events.size();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView adds the inflated view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_map_event, parent, false);
        return new EventViewHolder(view);
    }

    /**
     * Keeps the given list as it is and does not notify; the caller must call notifyDataSetChanged
     * afterwards, as the fragment does after a marker tap.
     */
    public void setEvents(List<AbridgedEvent> events) {
        this.events = events;
    }

    public void setListener(EventMapListener listener) {
        this.listener = listener;
    }

    public interface EventMapListener {
        void onEventSelected(AbridgedEvent event);
        void onPositionRequested(int position);
    }

    public interface EventClickListener {
        void onEventSelected(AbridgedEvent event);
    }

    public interface EventNavigationListener {
        void onPositionSelected(int position);
    }

    /**
     * Inner class that caches the card's views once per inflation, so binding avoids repeated
     * findViewById calls.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView themeIcon;
        private TextView date;
        private TextView location;
        private TextView organization;
        private TextView community;
        private TextView count;

        private TextView previousButton;
        private TextView nextButton;

        public EventViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.event_map_item_title);
            themeIcon = view.findViewById(R.id.event_map_item_theme_icon);
            date = view.findViewById(R.id.event_map_item_date);
            location = view.findViewById(R.id.event_map_item_location);
            organization = view.findViewById(R.id.event_map_item_org);
            community = view.findViewById(R.id.event_map_item_community);
            count = view.findViewById(R.id.event_map_item_count);
            previousButton = view.findViewById(R.id.event_map_previous_event);
            nextButton = view.findViewById(R.id.event_map_next_event);
        }

        /**
         * previousPosition is the target of the previous button and nextPosition is the target of
         * the next button. Both are adapter positions computed in onBindViewHolder.
         */
        public void bindClickListeners(final AbridgedEvent event, final EventClickListener clickListener, final EventNavigationListener navListener, final int previousPosition, final int nextPosition) {
            // Listeners are replaced on every bind, so the captured event and target positions
            // always match the current binding of a recycled holder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onEventSelected(event);
                }
            });

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navListener.onPositionSelected(previousPosition);
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navListener.onPositionSelected(nextPosition);
                }
            });
        }
    }
}
