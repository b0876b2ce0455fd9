/*
 * Builds the filter grid as a RecyclerView adapter. Fixed positions hold section headers, and the
 * slots between them hold event filters; outside time mode a trailing run of categories and
 * branches follows. Every tap goes through one FilterClickListener, which edits the shared
 * EventSearchFilter in place and then calls notifyDataSetChanged, so each visible cell is rebound
 * and works out its selected look from that same object. Layout rests on two parallel lists,
 * sectionPositions and sectionTitles, where a shared index pairs a header position with its title.
 * setBranches and setCategories rebuild these lists, and they must stay consistent with the
 * offsets used in onBindViewHolder.
 */
package app.events.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Branch;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.EventFilter;
import com.telbelio.corq.dao.model.EventSearchFilter;
import com.telbelio.corq.mobile.utility.EventFilterType;
import com.telbelio.corq.mobile.utility.FontService;

import app.ui.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Filters shown in the fixed part of the grid, taken from the time list or the event list
     * according to the mode passed to the constructor.
     */
    private List<EventFilter> filters;
    private List<Branch> branches;
    /**
     * Shared selection state: the click handlers change it and the bind code reads it to decide
     * which cells look selected.
     */
    private EventSearchFilter searchFilter;
    /**
     * Set to true only by setCategories or setBranches when the list has more than one entry, and
     * nothing sets these back to false, so a later shorter list keeps its section.
     */
    private boolean hasCategories;
    private boolean hasBranches;
    /**
     * Position of the BRANCHES header when both extra sections are shown; categories fill the
     * positions from 21 up to one below this value.
     */
    private int categoryEnd = 0;
    private int unusedOffset = 0;
    /**
     * First branch position; a branch at position p is read from index p minus this value.
     */
    private int branchStart = 0;
    /**
     * Position of the first category or branch, 21, which is one past the header at 20; it serves
     * as the offset for that section.
     */
    private int otherSectionStart = 0;

    /**
     * Time mode keeps the headers at 0, 4 and 8 and never gains category or branch sections.
     */
    private boolean isTimeMode;

    private AppSettings eventDisplayHelper;
    private FilterClickListener filterClickListener;

    /**
     * Adapter positions that hold headers; index i here pairs with title i in sectionTitles. These
     * defaults serve time mode, and non-time mode replaces them in rebuildSections.
     */
    private ArrayList<Integer> sectionPositions = new ArrayList<>(Arrays.asList(0, 4, 8));
    private List<String> sectionTitles;

    private List<Category> categories;

    /**
     * The searchFilter passed in is both stored and captured by the click listener below, so both
     * refer to the caller's object. Categories are stored, but they are not counted or shown until
     * setCategories raises hasCategories.
     */
    public EventFilterAdapter(Context context, EventSearchFilter searchFilter,
                              List<Branch> branches, List<Category> categories, boolean isTimeMode) {
        this.context = context;
        this.searchFilter = searchFilter;
        this.branches = branches;
        eventDisplayHelper = AppSettings.getInstance();

        if (isTimeMode) {
            this.filters = eventDisplayHelper.getTimeFilters();
        } else {
            this.filters = eventDisplayHelper.getEventFilters();
        }

        this.categories = categories;
        this.isTimeMode = isTimeMode;


        // Create the filter Click Listener:
        filterClickListener = new FilterClickListener() {
            @Override
            public void onBranchClick(Branch branch) {
                // Toggles the branch id in the search filter's list: an id that is present is
                // removed, and an absent one is added.
                if (branch != null && searchFilter.getBranchFilters().contains(branch.getId())) {
                    searchFilter.getBranchFilters().remove(branch.getId());
                } else {
                    searchFilter.getBranchFilters().add(branch.getId());
                }

                // Now update ui
                notifyDataSetChanged();
            }

            @Override
            public void onCategoryClick(Category category) {

                // Same toggle as for branches, keyed on the category id.
                if (category != null && searchFilter.getCategoryFilters().contains(category.getCategoryId())) {
                    searchFilter.getCategoryFilters().remove(category.getCategoryId());
                } else {
                    searchFilter.getCategoryFilters().add(category.getCategoryId());
                }

                // Update Ui
                notifyDataSetChanged();
            }

            @Override
            public void onFilterClick(EventFilter filter) {

                // Time and distance filters are single-choice, and the slot edited depends on the
                // adapter mode, not on the filter's own type. A tap on the current filter clears
                // it, a tap on another replaces it, and when none is set the tapped one becomes
                // current.
                if (filter.getType() == EventFilterType.Distance ||
                        filter.getType() == EventFilterType.Time) {

                    EventFilter currentFilter;
                    if (isTimeMode) {
                        currentFilter = EventFilterAdapter.this.searchFilter.getTimeFilter();
                    } else {
                        currentFilter = EventFilterAdapter.this.searchFilter.getDistanceFilter();
                    }

                    // If there is a current filter
                    if (currentFilter != null) {

                        // User must have clicked a new filter
                        if (!filter.equals(currentFilter)) {
                            // Add new filter
                            if (isTimeMode) {
                                searchFilter.setTimeFilter(filter);
                            } else {
                                searchFilter.setDistanceFilter(filter);
                            }
                        } else {

                            // User must want to remove current filter
                            if (isTimeMode) {
                                searchFilter.setTimeFilter(null);
                            } else {
                                searchFilter.setDistanceFilter(null);
                            }
                        }

                    } else {

                        // No current filter, add new filter
                        if (isTimeMode) {
                            searchFilter.setTimeFilter(filter);
                        } else {
                            searchFilter.setDistanceFilter(filter);
                        }
                    }
                } else { // Not a time or distance filter
                    // Perks and themes are multi-choice lists; a tap toggles the filter's
                    // membership, tested through contains and so through the filter's equals.
                    if (filter.getType() == EventFilterType.Perk) {
                        if (searchFilter.getPerkFilters().contains(filter)) {
                            searchFilter.getPerkFilters().remove(filter);
                        } else {
                            searchFilter.getPerkFilters().add(filter);
                        }
                    } else if (filter.getType() == EventFilterType.Theme) {
                        if (searchFilter.getThemeFilters().contains(filter)) {
                            searchFilter.getThemeFilters().remove(filter);
                        } else {
                            searchFilter.getThemeFilters().add(filter);
                        }
                    } else if (filter.getType() == EventFilterType.Location) {

                        // Only one location filter at a time, de-selecting if already chosen :
                        if (searchFilter.getLocationFilter() != null) {
                            // Clears whatever location filter is set, even when a different
                            // location cell was tapped, so choosing another location takes a
                            // second tap.
                            searchFilter.setLocationFilter(null);
                        } else {
                            searchFilter.setLocationFilter(filter);
                        }
                    }
                }
                // Now update UI
                notifyDataSetChanged();
            }
        };

        // Generate section titles
        this.sectionTitles = eventDisplayHelper.getSectionTitles(isTimeMode);

        // In time mode the default header positions 0, 4 and 8 stay with the titles just loaded.
        if (!isTimeMode) {
            rebuildSections();

        }
    }

    /**
     * Recomputes the header layout for non-time mode from hasCategories and hasBranches. Base
     * headers sit at 0, 4, 8 and 10, and a header at 20 opens the first extra section. With both
     * flags set and three categories, categories take positions 21 to 23, categoryEnd is 24 and
     * holds the BRANCHES header, and branches start at 25.
     */
    private void rebuildSections() {
        this.sectionTitles = eventDisplayHelper.getSectionTitles(false);

        // Generate section position list:
        if (!isTimeMode) {
            // A fresh list on each call, so repeated rebuilds do not pile extra positions onto
            // earlier ones.
            this.sectionPositions = new ArrayList<Integer>(Arrays.asList(0, 4, 8, 10));
        }

        // Titles are added in the same order as their positions, which keeps the index pairing:
        // CATEGORIES goes with 20 and BRANCHES with categoryEnd.
        if (this.hasCategories && this.hasBranches) {
            this.sectionTitles.add("CATEGORIES");
            this.sectionPositions.add(20);
            this.otherSectionStart = 21;

            this.sectionTitles.add("BRANCHES");
            this.categoryEnd = 21+this.categories.size();
            this.sectionPositions.add(this.categoryEnd);
            this.branchStart = this.categoryEnd+1;
        } else {

            // With a single extra section the header at 20 takes whichever title applies, and the
            // contains checks stop the same title being added twice.
            if (this.hasCategories) {
                if (!this.sectionTitles.contains("CATEGORIES")) {
                    this.sectionTitles.add("CATEGORIES");
                }
            } else if (this.hasBranches) {
                if (!this.sectionTitles.contains("BRANCHES")) {
                    this.sectionTitles.add("BRANCHES");
                }
            }

            this.sectionPositions.add(20);
            this.otherSectionStart = 21;
        }
    }

    @Override
    public int getItemCount() {

        // Counts one cell per filter and per header title, plus categories and branches only when
        // their flags are set. For example, 16 filters, six titles, three categories and two
        // branches give 27 cells, positions 0 to 26, which matches the layout from
        // rebuildSections.
        int count = 0;

        count = filters.size() + sectionTitles.size();
        if(hasBranches) count += branches.size();
        if(hasCategories) count += categories.size();
        return count;
    }

    @Override
    public int getItemViewType(int position) {

        // Header positions give type 0. Other cells below 8 use the grid layout (type 1) and the
        // rest use the list layout (type 2), so only the filters at positions 1 to 3 and 5 to 7
        // use the grid layout.
        if (sectionPositions.contains(position)) {
            return 0;
        } else if (position < 8) {
            return 1;
        }else {
            return 2;
        }
    }

    public void setBranches(List<Branch> branches) {
        // Stored before the mode check, so time mode keeps the list even though it never shows it.
        this.branches = branches;
        // Time mode shows no branches or categories and keeps its fixed headers.
        if (isTimeMode) return;
        // The flag needs at least two branches; a single branch gets no section.
        if (!branches.isEmpty() && branches.size() > 1) this.hasBranches = true;
        rebuildSections();
        notifyDataSetChanged();
    }

    public void setCategories(List<Category> categories) {
        if (isTimeMode) return;
        // Unlike setBranches, nothing is stored in time mode, and at least two categories are
        // needed before the section appears.
        if (!categories.isEmpty() && categories.size() > 1) this.hasCategories = true;
        this.categories = categories;
        // Rebuilding before notifyDataSetChanged makes getItemCount and the offsets in
        // onBindViewHolder match the new list before cells are requested.
        rebuildSections();
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Log.d("FILTER", "List position is: "+position);
        // The holder type follows getItemViewType, so a SectionViewHolder only arrives at a header
        // position.
        if (holder instanceof SectionViewHolder) {
            // This is a section:
                Log.d("FILTER","Display Section");

            SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            if (getItemViewType(position) == 0) {
                // A header's index in sectionPositions is also its title's index; with positions
                // 0, 4, 8, 10 and 20, the header at 8 shows title 2.
                int sectionIndex = this.sectionPositions.indexOf(position);
                if (this.sectionTitles.get(sectionIndex) != null) {
                    sectionHolder.titleView.setText(this.sectionTitles.get(sectionIndex));
                }

            }
        } else {
            Log.d("FILTER","Display Filter");
            // This is a filter
            int offset = 1;

            // Below 20, offset is the number of headers before this position, so position minus
            // offset indexes filters. In time mode, position 6 has headers at 0 and 4 before it,
            // so offset is 2 and it reads filter 4.
            if (isTimeMode) {

                // Set an offset to compensate for any "Section Items"
                if (position > 4 && position < 8) {
                    offset = 2;
                } else if (position > 8) {
                    offset = 3;
                }
            } else {
                // Non-time mode has a fourth header at 10, so positions 11 to 19 subtract 4 and
                // position 11 reads filter 7.
                if (position > 4 && position < 8) {
                    offset = 2;
                } else if (position > 8 && position < 10) {
                    offset = 3;
                } else if (position > 10 && position < 20) {
                    offset = 4;
                } else if (position > 20) {

                    //Category Or Branch Scenario
                    if (this.hasCategories && this.hasBranches) {

                        // Branch case after the categories, else category case
                        if (position > this.categoryEnd) {
                            offset = this.branchStart;
                        } else {
                            offset = this.otherSectionStart;
                        }
                    } else {
                        // Only One section
                        offset = this.otherSectionStart;
                    }
                } else {
                    // Positions 1 to 3 follow only the header at 0.
                    offset = 1;
                }
            }

            // Get reference to the view holder
            FilterViewHolder filterHolder = (FilterViewHolder) holder;

            Log.d("FILTER","Offset position is: "+offset);
            //Default Behavior For Filters
            if(position <20) {
                EventFilter filter = filters.get(position - offset);

                // Bind data to view holder
                if (filter != null) {
                    filterHolder.bindFilter(filter, selected(filter));
                    filterHolder.bindFilterClick(filter, filterClickListener);
                }

            }else if(position >20) {
                //Category Or Branch Scenario
                if(this.hasCategories && this.hasBranches) {
                    // Category Case
                    if(position < this.categoryEnd) {
                        // The index is position minus 21, so positions 21 to categoryEnd minus 1
                        // map to categories 0 to size minus 1. Position categoryEnd itself is the
                        // BRANCHES header and matches neither test.
                        Category category = categories.get(position - offset);
                        if (category != null) {
                            // Categories and branches are selected by id in the search filter's
                            // lists, not by object.
                            filterHolder.bindCategory(category, searchFilter.getCategoryFilters().contains(category.getCategoryId()));
                            filterHolder.bindCategoryClick(category, filterClickListener);
                        }
                        // Branch Case
                    } else if (position > this.categoryEnd) {
                        Branch branch = branches.get(position - offset);
                        if(branch != null) {
                            filterHolder.bindBranch(branch, searchFilter.getBranchFilters().contains(branch.getId()));
                            filterHolder.bindBranchClick(branch, filterClickListener);
                        }
                    }
                } else {

                    //Only 1 Section based on hasCategories and hasBranches, must be categories.
                    if(this.hasCategories) {
                        Category category = categories.get(position - offset);
                        if (category != null) {
                            filterHolder.bindCategory(category, searchFilter.getCategoryFilters().contains(category.getCategoryId()));
                            filterHolder.bindCategoryClick(category, filterClickListener);
                        }

                        // or must be branches
                    } else {
                        Branch branch = branches.get(position - offset);
                        if(branch != null) {
                            filterHolder.bindBranch(branch, searchFilter.getBranchFilters().contains(branch.getId()));
                            filterHolder.bindBranchClick(branch, filterClickListener);
                        }
                    }
                }
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View types 0, 1 and 2 from getItemViewType pick the header layout, the grid filter
        // layout and the list filter layout; types 1 and 2 share FilterViewHolder.
        int layout = 0;

        // Check viewType:
        if (viewType == 0) {
            layout = R.layout.grid_item_section;
        } else if (viewType == 1) {
            layout = R.layout.grid_item_event_filter;
        } else if (viewType == 2) {
            layout = R.layout.grid_item_event_list_filter;
        }

        // Inflate view:
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        // Make ViewHolder:
        if (viewType == 0) {
            return new SectionViewHolder(v);
        } else {
            return new FilterViewHolder(v, viewType);
        }
    }

    /**
     * Decides a filter cell's selected look from the shared search filter. Time and distance
     * compare by equals with the single current value, perks and themes check list membership, and
     * for Location any set location filter marks every location cell selected. All other types are
     * never selected.
     */
    private boolean selected(EventFilter filter) {
        if (filter.getType() == EventFilterType.Time) {

            // Selected only if it matches the current time filter
            return !(searchFilter.getTimeFilter() == null || !searchFilter.getTimeFilter().equals(filter));
        } else if (filter.getType() == EventFilterType.Distance) {

            // Selected only if it matches the current distance filter
            return !(searchFilter.getDistanceFilter() == null || !searchFilter.getDistanceFilter().equals(filter));
        } else if (filter.getType() == EventFilterType.Perk) {

            // The filter is in the list of selected perks
            return searchFilter.getPerkFilters().contains(filter);

        } else if (filter.getType() == EventFilterType.Theme) {

            // The filter is in the list of selected themes
            return searchFilter.getThemeFilters().contains(filter);
        }
        else if(filter.getType() == EventFilterType.Location) {

            // A location filter is set
            return !(searchFilter.getLocationFilter() == null);
        }
        return false;

    }

    /**
     * {@link FilterViewHolder} is a view holder which reflects a light-weight display of a
     * filter, category or branch.
     */
    public class FilterViewHolder extends RecyclerView.ViewHolder {

        /**
         * Both views are TextViews; the icon is drawn as a glyph in an icon font. The class is an
         * inner class so the bind methods can reach the adapter's context for resources.
         */
        private TextView iconView;
        private TextView titleView;

        public FilterViewHolder(View itemView, int viewType) {
            super(itemView);

            this.iconView = itemView.findViewById(R.id.filter_grid_item_icon);
            this.titleView = itemView.findViewById(R.id.filter_grid_item_title);
        }

        /**
         * Each bind replaces the earlier listener on the recycled itemView, so a tap reports only
         * the item currently bound.
         */
        public void bindBranchClick(final Branch branch, final FilterClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBranchClick(branch);
                }
            });
        }

        public void bindCategoryClick(final Category category, final FilterClickListener listener ) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCategoryClick(category);
                }
            });
        }

        public void bindFilterClick(final EventFilter filter, final FilterClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFilterClick(filter);
                }
            });
        }

        /**
         * Every visual property is reset to its default before the selected style is applied,
         * because holders are recycled and would otherwise keep the look of an earlier selected
         * item.
         */
        public void bindBranch(final Branch branch, boolean selected) {

            this.iconView.setText("\uf0e8");
            this.iconView.setTextSize(18);
            this.iconView.setTypeface(FontService.getInstance().getTypeface(FontService.AppFont.FONT_AWESOME));
            this.iconView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.filter_background_round_default, null));
            this.iconView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.event_filter_default, null));
            this.titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.event_filter_default, null));
            this.titleView.setText(branch.getName());

            if (selected) {
                this.titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.corq_orange, null));
                this.iconView.setTextColor(Color.WHITE);
                this.iconView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.filter_background_selected, null));
            }

            // The spoken description carries the selection state, which is otherwise shown only
            // through colour and background.
            String description = String.format("Branch. %s. %s", branch.getName(), selected ? "selected" : "not selected");
            this.titleView.setContentDescription(description);
        }

        public void bindCategory(final Category category, boolean selected) {

            // Follows the same reset-then-select pattern as bindBranch, with a different glyph,
            // text size and font.
            this.iconView.setText("\uf2aa");
            this.iconView.setTextSize(20);
            this.iconView.setTypeface(FontService.getInstance().getTypeface(FontService.AppFont.ION_ICONS));
            this.iconView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.filter_background_round_default, null));
            this.iconView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.event_filter_default, null));
            this.titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.event_filter_default, null));
            this.titleView.setText(category.getName());

            if (selected) {
                this.titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.corq_orange, null));
                this.iconView.setTextColor(Color.WHITE);
                this.iconView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.filter_background_selected, null));
            }

            String description = String.format("Category. %s. %s", category.getName(), selected ? "selected" : "not selected");
            this.titleView.setContentDescription(description);
        }

        public void bindFilter(EventFilter filter, boolean selected) {

            this.iconView.setText(filter.getIcon());
            this.iconView.setTypeface(FontService.getInstance().getTypeface(FontService.AppFont.ION_ICONS));

            // Location filters switch to a solid icon font at size 15; other types keep the icon
            // font set just above.
            if (filter.getType() == EventFilterType.Location) {
                this.iconView.setTypeface(FontService.getInstance().getTypeface(FontService.AppFont.FONT_AWESOME_SOLID));
                this.iconView.setTextSize(15);
            }
            this.iconView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.filter_background_round_default, null));
            this.iconView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.event_filter_default, null));
            this.titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.event_filter_default, null));
            this.titleView.setText(filter.getTitle());

            if (filter.getType() == EventFilterType.Theme) {
                this.iconView.setTextColor(filter.getColor());

                // Theme backgrounds are looked up by resource name: a value of Arts resolves
                // filter_background_round_arts among the app's drawables.
                String drawable_path = "filter_background_round_" + filter.getValue().toLowerCase();

                int drawable_id = context.getResources().getIdentifier(drawable_path, "drawable", context.getPackageName());
                this.iconView.setBackground(ResourcesCompat.getDrawable(context.getResources(), drawable_id, null));
            }
            // The selected style is applied last, so it overrides the theme colour and background
            // set above.
            if (selected) {
                this.titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.corq_orange, null));
                this.iconView.setTextColor(Color.WHITE);
                this.iconView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.filter_background_selected, null));
            }
            String description = String.format("Filter by %s. %s. %s", filter.getType().toString(), filter.getTitle(), selected ? "selected" : "not selected");
            // Theme and location cells put the description on the title; all other types put it on
            // the icon.
            if (filter.getType() == EventFilterType.Theme || filter.getType() == EventFilterType.Location) {
                this.titleView.setContentDescription(description);
            } else {
                this.iconView.setContentDescription(description);
            }
        }
    }

    /**
     * Static because it needs nothing from the adapter; it only holds the header title view.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.grid_item_section_title);
        }
    }

    /**
     * Contains callbacks for branch, category and filter clicks.
     */
    public interface FilterClickListener {
        /**
         * Implemented in the adapter's constructor, where each callback edits the shared search
         * filter and refreshes the grid.
         */
        void onBranchClick(Branch branch);
        void onCategoryClick(Category category);
        void onFilterClick(EventFilter filter);
    }
}
