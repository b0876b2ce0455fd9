/*
 * Builds, once, a table of themes with glyph, colour and darker flyer colour, and serves the
 * filter tiles and section titles for the distance and time modes. Its date helpers turn event
 * dates into text with the device's default locale and time zone. formatDescription renames the
 * description's list tags so that ListTagHandler draws them.
 */
package app.ui;

import android.graphics.Color;
import android.os.Build;
import android.text.Html;

import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.Event;
import com.telbelio.corq.dao.model.EventFilter;
import com.telbelio.corq.mobile.utility.EventFilterType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.events.ui.EventListItem;

/**
 * How events are shown: their theme colours and glyphs, the filter tiles, and their dates and
 * descriptions as text (index 0) and as spoken text (last index).
 */
public class AppSettings {

    /**
     * Made on the first getInstance call and kept for the life of the process.
     */
    private static AppSettings instance;

    /** Theme name (as events carry it), ionicons glyph, colour. "Unknown" serves unknown themes. */
    private static final Object[][] THEMES = {
            {"Arts", "\uf2b2", 0xFF8E44AD},
            {"Athletics", "\uf37c", 0xFF27AE60},
            {"Career", "\uf1c6", 0xFF2C3E50},
            {"Culture", "\uf2c9", 0xFFD35400},
            {"Faith", "\uf308", 0xFF7F8C8D},
            {"Fundraising", "\uf2be", 0xFFC0392B},
            {"Learning", "\uf2f3", 0xFF2980B9},
            {"Service", "\uf308", 0xFF16A085},
            {"Social", "\uf47c", 0xFFE67E22},
            {"Unknown", "\uf445", 0xFF95A5A6},
    };

    /**
     * Keyed by the exact theme name, so lookups are case-sensitive.
     */
    private final Map<String, ThemeInfo> themes = new HashMap<>();

    private AppSettings() {
        for (Object[] theme : THEMES) {
            // Example: Arts, 0xFF8E44AD, has red 142, green 68 and blue 173, and becomes opaque
            // red 106, green 51, blue 129; integer division rounds down.
            int color = (Integer) theme[2];
            // The flyer background is the theme colour, darkened.
            int flyer = Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
            themes.put((String) theme[0], new ThemeInfo((String) theme[1], color, flyer));
        }
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /** Null for a theme with no entry; callers then ask for "Unknown". */
    public ThemeInfo getThemeInfo(String theme) {
        return theme == null ? null : themes.get(theme);
    }

    // Filter tiles. The adapter lays them out under getSectionTitles: headers at 0, 4, 8 (and 10).

    private List<EventFilter> perkAndThemeFilters(List<EventFilter> filters, boolean withLocation) {
        // Perks come right after the distance or time tiles in both lists.
        filters.add(new EventFilter(EventFilterType.Perk, "FreeFood", "\uf2a3", "Free food", Color.BLACK));
        filters.add(new EventFilter(EventFilterType.Perk, "Merchandise", "\uf3f0", "Free stuff", Color.BLACK));
        filters.add(new EventFilter(EventFilterType.Perk, "Credit", "\uf2f3", "Credit", Color.BLACK));
        if (withLocation) {
            // The one location filter asks for online events; its glyph is Font Awesome's.
            filters.add(new EventFilter(EventFilterType.Location, "online", "\uf0c1", "Online", Color.BLACK));
        }
        // Themes follow in table order, with Unknown left out, so there are always nine theme
        // tiles.
        for (Object[] theme : THEMES) {
            if (!"Unknown".equals(theme[0])) {
                filters.add(new EventFilter(EventFilterType.Theme, (String) theme[0], (String) theme[1], (String) theme[0], (Integer) theme[2]));
            }
        }
        return filters;
    }

    /** 3 distances, 3 perks, online, 9 themes. */
    public List<EventFilter> getEventFilters() {
        // The tiles follow the order of the section titles: distance, perks, location, then
        // themes.
        List<EventFilter> filters = new ArrayList<>();
        filters.add(new EventFilter(EventFilterType.Distance, "walk", "\uf3bb", "Walk (0-2 mi)", Color.BLACK));
        filters.add(new EventFilter(EventFilterType.Distance, "bike", "\uf369", "Bike (2-7 mi)", Color.BLACK));
        filters.add(new EventFilter(EventFilterType.Distance, "drive", "\uf1b9", "Drive (7+ mi)", Color.BLACK));
        return perkAndThemeFilters(filters, true);
    }

    /** 3 times, 3 perks, 9 themes. */
    public List<EventFilter> getTimeFilters() {
        List<EventFilter> filters = new ArrayList<>();
        filters.add(new EventFilter(EventFilterType.Time, "today", "\uf3b3", "Today", Color.BLACK));
        filters.add(new EventFilter(EventFilterType.Time, "tomorrow", "\uf3f3", "Tomorrow", Color.BLACK));
        filters.add(new EventFilter(EventFilterType.Time, "weekend", "\uf3f4", "This weekend", Color.BLACK));
        return perkAndThemeFilters(filters, false);
    }

    /** A new list each call: the adapter appends to it. */
    public List<String> getSectionTitles(boolean timeMode) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList the adapter can add to.
        return timeMode ? new ArrayList<>(Arrays.asList("TIME", "PERKS", "THEMES"))
                : new ArrayList<>(Arrays.asList("DISTANCE", "PERKS", "LOCATION", "THEMES"));
    }

    // Dates and descriptions.

    private static String format(String pattern, Date date) {
        // A new SimpleDateFormat on each call, in the default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    private static boolean sameDay(Date start, Date end) {
        // A null end counts as the same day, so open-ended events take the one-day forms; days are
        // compared as yyyyMMdd strings.
        return end == null || format("yyyyMMdd", start).equals(format("yyyyMMdd", end));
    }

    private static String spoken(Date start, Date end) {
        String from = format("EEEE, MMMM d 'at' h:mm a", start);
        if (end == null) {
            return "On " + from;
        }
        // A same-day end gives only its time, as in "From <weekday, month day> at <time> to
        // <time>"; otherwise the end gets its full day too.
        return "From " + from + " to " + format(sameDay(start, end) ? "h:mm a" : "EEEE, MMMM d 'at' h:mm a", end);
    }

    /** A row's dates: times on a one-day event (after the day when withDay), else both ends. */
    public String[] getEventDateMeta(AbridgedEvent event, boolean withDay) {
        Date start = event.getStartsOn();
        Date end = event.getEndsOn();
        String text;
        // A one-day event gives the start time and, if an end is set, " - " and the end time;
        // withDay puts the short day before them.
        if (sameDay(start, end)) {
            text = (withDay ? format("EEE, MMM d, ", start) : "") + format("h:mm a", start)
                    + (end == null ? "" : " - " + format("h:mm a", end));
        } else {
            // Here end is never null, because sameDay returns true for a null end.
            text = format("EEE, MMM d, h:mm a", start) + " - " + format("EEE, MMM d, h:mm a", end);
        }
        return new String[]{text, spoken(start, end)};
    }

    /** A section header: its day, or its first and last day. */
    public String[] getSectionDateMeta(EventListItem item) {
        Date start = item.getStartDate();
        Date end = item.getEndDate();
        if (sameDay(start, end)) {
            // Upper case is only for display; the spoken entry keeps normal case.
            return new String[]{format("EEEE, MMMM d", start).toUpperCase(), format("EEEE, MMMM d", start)};
        }
        // Only the shown text is abbreviated; the spoken text names both full days.
        return new String[]{(format("MMM d", start) + " - " + format("MMM d", end)).toUpperCase(),
                "From " + format("EEEE, MMMM d", start) + " to " + format("EEEE, MMMM d", end)};
    }

    /**
     * The detail screen's dates: {line, spoken} for a one-day event, {start, end, spoken} for
     * several days. The spoken text is spokenFormat filled with the start and the end.
     */
    public String[] formatDates(Date startsOn, Date endsOn, String spokenFormat) {
        // spokenFormat must take two string arguments: the start, then the end.
        String spokenStart = format("EEEE, MMMM d, yyyy 'at' h:mm a", startsOn);
        if (sameDay(startsOn, endsOn)) {
            // The end is given as a time alone, and as "" when there is none, so the spoken text
            // still fills both arguments.
            String end = endsOn == null ? "" : format("h:mm a", endsOn);
            return new String[]{format("EEE, MMM d, yyyy h:mm a", startsOn) + (endsOn == null ? "" : " - " + end),
                    String.format(spokenFormat, spokenStart, end)};
        }
        // A multi-day event returns three entries rather than two, so callers must check the
        // array's length.
        return new String[]{format("EEE, MMM d, yyyy h:mm a", startsOn), format("EEE, MMM d, yyyy h:mm a", endsOn),
                String.format(spokenFormat, spokenStart, format("EEEE, MMMM d, yyyy 'at' h:mm a", endsOn))};
    }

    /** The HTML description as styled text with its lists drawn by ListTagHandler; "" for none. */
    @SuppressWarnings("deprecation")
    public CharSequence formatDescription(Event event) {
        String html = event.getDetailDescription();
        if (html == null) {
            return "";
        }
        // Renaming ul and li to tags Html.fromHtml does not know sends them to ListTagHandler; the
        // breaks after each list end separate it from the text that follows.
        html = html.replaceAll("<ul", "<newul").replaceAll("</ul>", "</newul><br><br>")
                .replaceAll("</ol>", "</ol><br><br>")
                .replaceAll("<li", "<newli").replaceAll("</li>", "</newli>");
        // From Android N, fromHtml takes a mode, and legacy mode is used; older versions use the
        // deprecated form, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, new ListTagHandler());
        }
        return Html.fromHtml(html, null, new ListTagHandler());
    }
}
