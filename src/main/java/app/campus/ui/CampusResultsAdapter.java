/*
 * Feeds a RecyclerView with institution results, optionally followed by one extra row that opens
 * campus search. View type 0 is a result row and type 1 is the search row. getItemViewType,
 * onCreateViewHolder, the holder constructor and onBindViewHolder all branch on that value to
 * choose the layout, the views to find and the data to bind. A tap goes from the holder to an
 * internal ResultClickListener, which routes it by view type to the external ResultActionListener.
 */
package app.campus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.InstitutionResult;
import com.telbelio.corq.mobile.utility.FontService;

import java.util.List;

public class CampusResultsAdapter extends RecyclerView.Adapter<CampusResultsAdapter.ResultViewHolder> {

    public class ResultViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public TextView iconText;
        /**
         * Kept so a click can be routed by row type without asking the adapter.
         */
        private int viewType;

        public ResultViewHolder(View itemView, int type) {
            super(itemView);
            viewType = type;
            // Type 1 rows have an icon and a title; result rows have only a name, so iconText
            // stays null for them.
            if (type != 1) {
                nameText = itemView.findViewById(R.id.institution_name);
            } else {
                iconText = itemView.findViewById(R.id.list_item_search_campuses_icon);
                nameText = itemView.findViewById(R.id.list_item_search_campuses_title);
            }
        }

        public void bindResult(final InstitutionResult result,
                               final ResultClickListener listener) {
            // Each bind installs a fresh listener, replacing the one left over from the recycled
            // view's previous position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onResultTapped(result, viewType);
                }
            });
        }
    }

    /**
     * Implemented by the host screen to react to a tap on the search row or on a result.
     */
    public interface ResultActionListener {
        void onSearchRowTapped();

        void onResultSelected(InstitutionResult result);
    }

    public interface ResultClickListener {
        void onResultTapped(InstitutionResult result, int viewType);
    }

    private Context context;
    private List<InstitutionResult> results;
    private boolean showSearchItem = false;
    private ResultClickListener clickListener;
    private ResultActionListener listener;

    public CampusResultsAdapter(Context context, List<InstitutionResult> results, boolean showSearchItem) {
        this.context = context;
        this.results = results;
        this.showSearchItem = showSearchItem;
        // Routes a tap by view type: type 1 goes to onSearchRowTapped, and result taps are ignored
        // until setListener supplies a listener.
        clickListener = new ResultClickListener() {
            @Override
            public void onResultTapped(InstitutionResult result, int viewType) {
                if (viewType == 1) {
                    listener.onSearchRowTapped();
                } else {
                    if (CampusResultsAdapter.this.listener != null) {
                        CampusResultsAdapter.this.listener.onResultSelected(result);
                    }
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        // The search row binds a null result; the router never reads it for type 1.
        InstitutionResult result = null;
        if (holder.viewType != 1) {
            result = results.get(position);
            holder.nameText.setText(results.get(position).getName());
        } else {
            // The icon is a character drawn with the icon typeface set on the next line, not
            // readable text.
            holder.iconText.setText("\uf21f");
            holder.iconText.setTypeface(FontService.getInstance().getTypeface(FontService.AppFont.ION_ICONS));
        }
        holder.bindResult(result, clickListener);
    }

    @Override
    public int getItemCount() {
        // The search row adds one item. With 3 results there are 4 items: positions 0 to 2 are
        // results and 3 is the search row. An empty list gives a single search row.
        if (showSearchItem) {
            return results.size() + 1;
        } else {
            return results.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (showSearchItem) {
            // A position below the result count is a result row; with an empty list, position 0
            // falls through to type 1.
            if (results.size() > 0 && position < results.size()) {
                return 0;
            } else {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // This default is overwritten in both branches below.
        int layoutid = R.layout.list_item_institution_result;
        if (viewType != 1) {
            layoutid = R.layout.list_item_institution_result;
        } else {
            layoutid = R.layout.list_item_search_campuses;
        }
        // Passing false for attachToRoot lets the RecyclerView attach the row view itself.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                                .inflate(layoutid, viewGroup, false);
        return new ResultViewHolder(itemView, viewType);
    }

    public void setListener(ResultActionListener listener) {
        this.listener = listener;
    }
}
