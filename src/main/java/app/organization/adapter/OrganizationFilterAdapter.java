/*
 * Shows a list of filter rows that can be toggled: a "CATEGORIES" header followed by one row per
 * category, then, only when there is more than one branch, a "BRANCHES" header followed by one row
 * per branch. Each tap adds or removes the item in the OrganizationFilters object given to the
 * constructor, which keeps branch IDs and Category objects, then redraws every row. Because that
 * object is changed in place, the caller sees the new selection without any callback. Row
 * positions are worked out from the current list sizes in getItemCount, getItemViewType and
 * onBindViewHolder, so the three must stay consistent.
 */
package app.organization.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Branch;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.OrganizationFilters;
import com.telbelio.corq.mobile.utility.FontService;

import java.util.ArrayList;
import java.util.List;

public class OrganizationFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Branch> branches;
    private List<Category> categories;
    private OrganizationFilters filters;
    private Context context;
    private FilterClickListener filterClickListener;

    public OrganizationFilterAdapter(Context context, OrganizationFilters orgFilters) {
        this.context = context;
        categories = new ArrayList<Category>();
        filters = orgFilters;
        branches = new ArrayList<Branch>();
        // Each handler works like a switch: an item that is already in the filter set is removed,
        // otherwise it is added. Branches are matched by ID and categories by the objects' equals
        // method.
        filterClickListener = new FilterClickListener() {
            @Override
            public void onBranchClick(Branch branch) {
                if (branch != null && filters.getBranchFilters().contains(branch.getId())) {
                    filters.getBranchFilters().remove(branch.getId());
                } else {
                    filters.getBranchFilters().add(branch.getId());
                }
                // Refreshes every row so the selected and unselected styling set by bindFilter
                // matches the filters.
                notifyDataSetChanged();
            }

            @Override
            public void onCategoryClick(Category category) {
                if (category != null && filters.getCategoryFilters().contains(category)) {
                    filters.getCategoryFilters().remove(category);
                } else {
                    filters.getCategoryFilters().add(category);
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Branches are shown only when there are at least two, header included. For example, 4
     * categories and 3 branches give 1 + 4 + 1 + 3 = 9 rows, while 4 categories and 1 branch give
     * 5 rows.
     */
    @Override
    public int getItemCount() {
        int categoryHeaderCount = 0;
        if (categories.size() > 0) {
            categoryHeaderCount += 1;
        }
        int branchHeaderCount = 0;
        if (branches.size() > 1) {
            branchHeaderCount += 1;
        }
        int branchCount = 0;
        if (branches.size() > 1) {
            branchCount += branches.size();
        }
        return categoryHeaderCount + Math.max(categories.size(), 0) + branchHeaderCount + branchCount;
    }

    @Override
    public int getItemViewType(int position) {
       // The first header is at position 0 when either section is shown. The branch header comes
       // after the category rows: with 4 categories it sits at position 5. With no categories,
       // position 0 is the branch header.
       if (position == 0 && (categories.size() > 0 || branches.size() > 1)) {
           return 0;
       } else if (branches.size() > 1 && categories.size() > 0 && position == (categories.size() + 1)) {
           return 0;
       }
       return 1;
    }

    public void setBranches(List<Branch> branchList) {
        branches = branchList;
        notifyDataSetChanged();
    }

    public void setCategories(List<Category> catList) {
        // Unlike setBranches this does not call notifyDataSetChanged, so the new categories appear
        // on the next refresh.
        categories = catList;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OrganizationFilterAdapter.SectionViewHolder) {
            OrganizationFilterAdapter.SectionViewHolder sectionHolder = (OrganizationFilterAdapter.SectionViewHolder) holder;
            String title = "CATEGORIES";
            // Position 0 is titled "BRANCHES" only when there are no categories. Any later header
            // can only be the branch header, so it is titled "BRANCHES" as well.
            if ((position == 0 && categories.size() == 0 && branches.size() > 1) || (position > 0 && branches.size() > 1)) {
                title = "BRANCHES";
            }
            sectionHolder.titleView.setText(title);
        } else {

            int categoryHeader = 0;
            if (categories.size() > 0) {
                categoryHeader = 1;
            }
            // Index of the branch header row, counting any category header. With 4 categories it
            // is 5, so position 6 maps to branches.get(0).
            int branchHeader = categories.size() + categoryHeader;
            FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
            if (branches.size() > 1 && position >= branchHeader + 1) {
                Branch currentBranch = branches.get(position - (branchHeader + 1));
                if (currentBranch != null) {
                    filterViewHolder.bindBranch(currentBranch, filters.getBranchFilters().contains(currentBranch.getId()));
                    filterViewHolder.bindBranchClick(currentBranch, filterClickListener);
                }
            } else if (categories.size() > 0) {
                // Takes the category header off the position; with a header, position 1 maps to
                // categories.get(0).
                Category currentCat = categories.get(position - categoryHeader);
                if (currentCat != null) {
                    filterViewHolder.bindCategory(currentCat, filters.getCategoryFilters().contains(currentCat));
                    filterViewHolder.bindCategoryClick(currentCat, filterClickListener);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_section, parent, false);
            return new SectionViewHolder(sectionView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_organization_filter, parent, false);
        return new FilterViewHolder(view);
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.grid_item_section_title);
        }
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView iconView;
        private TextView titleView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.filter_list_item_icon);
            titleView = itemView.findViewById(R.id.filter_list_item_title);
        }

        /**
         * Both click binders replace the same itemView listener, so a recycled row only reports
         * whatever it was last bound to.
         */
        public void bindBranchClick(final Branch branch, final FilterClickListener listener) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBranchClick(branch);
                }
            });
        }
        public void bindCategoryClick(final Category category, final FilterClickListener listener) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCategoryClick(category);
                }
            });
        }

        public void bindBranch(Branch branch, boolean isSelected) {
            bindFilter("branch", branch.getName(), isSelected);
        }

        public void bindCategory(Category category, boolean isSelected) {
            bindFilter("category", category.getName(), isSelected);
        }

        /**
         * Resets colours and background to the unselected style on every bind before applying the
         * selected style. Recycled rows would otherwise keep the highlight of an item they showed
         * earlier. The content description ends in "selected" or "not selected", for example
         * "branch: North: selected".
         */
        public void bindFilter(String type, String title, boolean isSelected) {
            StringBuilder accessibleText = new StringBuilder();
            if (type.equalsIgnoreCase("branch")) {
                accessibleText.append("branch");
                iconView.setText("\uf0e8");
                iconView.setTextSize(18);
                iconView.setTypeface(FontService.getInstance().getTypeface(FontService.AppFont.FONT_AWESOME));
            } else {
                accessibleText.append("category");
                iconView.setTextSize(20);
                iconView.setText("\uf2aa");
                iconView.setTypeface(FontService.getInstance().getTypeface(FontService.AppFont.ION_ICONS));
            }
            iconView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.filter_background_round_default, null));
            iconView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.event_filter_default, null));
            titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.event_filter_default, null));
            titleView.setText(title);
            accessibleText.append(": ").append(title).append(isSelected ? ": selected" : ": not selected");
            titleView.setContentDescription(accessibleText.toString());

            if (isSelected) {
                titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.corq_orange, null));
                iconView.setTextColor(Color.WHITE);
                iconView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.filter_background_selected, null));
            }
        }
    }
    public interface FilterClickListener {
        public void onBranchClick(Branch branch);
        public void onCategoryClick(Category category);
    }
}
