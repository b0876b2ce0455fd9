/*
 * Shows a list of organizations in a RecyclerView and narrows it by category tags, branch ids and
 * a name search. Each public setter stores its input and calls applyFilters, which picks a path:
 * category filters are turned into ids, then filterByCategoryIds keeps organizations that share a
 * tag with those ids and whose branch is in the branch list, and its result goes to filterByName
 * when a query is set. Each stage is an RxJava pipeline delivering on the main thread.
 * displayOrganizations is where the shown list is swapped and the listener is told whether to show
 * the list or the empty state.
 */
package app.organization.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.OrganizationFilters;
import com.telbelio.corq.mobile.utility.FontService;
import com.google.common.primitives.Ints;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.ui.ImageHelper;

import rx.functions.Func1;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class OrganizationListAdapter extends RecyclerView.Adapter<OrganizationListAdapter.OrganizationViewHolder> {

  /**
   * Full, unfiltered list from the last setOrganizations call. It is stored by reference, not
   * copied, and every filter path starts from it.
   */
  private List<AbridgedOrganization> organizations;
  /**
   * What the RecyclerView shows: getItemCount and onBindViewHolder index into it. Only
   * displayOrganizations replaces it, sometimes with the same reference as organizations.
   */
  private List<AbridgedOrganization> filteredOrganizations;
  private Context context;
  private OrganizationListListener listener;
  private OrganizationFilters filters;
  private OrganizationClickListener clickListener;
  /**
   * Null or empty means no name search.
   */
  private String searchQuery;

  private FontService fontService;

  public OrganizationListAdapter(Context context) {
    this.context = context;
    this.organizations = new ArrayList<>();
    this.filteredOrganizations = new ArrayList<>();
    this.filters = new OrganizationFilters();

    this.fontService = FontService.getInstance();

    // The outer listener is looked up at tap time, so rows bound before setListener still reach it
    // once it is set. Taps do nothing while it is null.
    this.clickListener = new OrganizationClickListener() {
      @Override public void onOrganizationClick(AbridgedOrganization org) {
        if (listener != null) {
          listener.onOrganizationTapped(org);
          Log.d("OrganizationListAdapter", "I tapped an organization!!!");
        }
      }
    };
  }

  /**
   * Each setter reruns the whole chain from the full list, so organizations, query and filters can
   * arrive in any order.
   */
  public void setOrganizations(List<AbridgedOrganization> organizations) {
    this.organizations = organizations;
    applyFilters();
  }

  public void setSearchQuery(@Nullable String query) {
    this.searchQuery = query;
    applyFilters();
  }

  public void setFilters(OrganizationFilters filters) {
    this.filters = filters;
    applyFilters();
  }

  @Override public OrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(context).inflate(R.layout.list_item_organization, parent, false);
    return new OrganizationViewHolder(v);
  }

  /**
   * Rows are recycled, so icon and image visibility are reset here before the image load decides
   * which one shows.
   */
  @Override public void onBindViewHolder(final OrganizationViewHolder holder, int position) {
    final AbridgedOrganization org = filteredOrganizations.get(position);

    holder.titleView.setText(org.getName());

    holder.iconView.setVisibility(View.VISIBLE);
    holder.imageView.setVisibility(View.GONE);

    // A short name of "ACM" shows as "(ACM)". A null or empty short name hides the subtitle, so a
    // recycled row keeps no stale text.
    if (org.getShortName() != null && !org.getShortName().isEmpty()) {
      holder.subtitleView.setVisibility(View.VISIBLE);
      holder.subtitleView.setText(String.format("(%s)", org.getShortName()));
      holder.subtitleView.setContentDescription(".. " + org.getShortName());
    } else {
      holder.subtitleView.setVisibility(View.GONE);
    }

    // Placeholder glyph drawn with the Font Awesome solid typeface. It is hidden from
    // accessibility because the title already names the row.
    holder.iconView.setText("\uf0c0");
    holder.iconView.setTypeface(fontService.getTypeface(FontService.AppFont.FONT_AWESOME_SOLID));
    holder.iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    if (org.getProfilePicture() != null && !org.getProfilePicture().isEmpty()) {
      DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

      final String imageUrl = ImageHelper.normalizeImageUrl(org.getProfilePicture());

      // 48 dp converted to pixels. At density 2.0 this gives 96, so the image is requested at
      // 96x96 and center-cropped.
      int imgDim = (int) (48 * metrics.density);
      Glide.with(context)
          .load(imageUrl)
          .override(imgDim, imgDim)
          .apply(new RequestOptions().centerCrop())
          .listener(new RequestListener<Drawable>() {
            // Returning false lets Glide go on with its own failure handling. The icon stays
            // visible because it was shown before the load.
            @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
              Log.d("OrgListAdapter", String.format("Unable to download image with url: %s", imageUrl));
              holder.imageView.setVisibility(View.GONE);
              return false;
            }

            // Only a successful load swaps the icon for the image.
            @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
              holder.imageView.setVisibility(View.VISIBLE);
              holder.iconView.setVisibility(View.GONE);
              return false;
            }
          })
          .into(holder.imageView);
    } else {
      // Cancels a load still running for the organization this row showed before.
      Glide.with(context).clear(holder.imageView);
      holder.iconView.setVisibility(View.VISIBLE);
      holder.imageView.setVisibility(View.GONE);
    }

    // Rebound on every bind, so a tap reports the organization now at this position, not the one
    // the recycled row showed before.
    holder.bindClickListener(org, clickListener);
  }

  @Override public int getItemCount() {
    return filteredOrganizations.size();
  }

  public void setListener(OrganizationListListener listener) {
    this.listener = listener;
  }

  /**
   * Chooses a path. Category filters are mapped to ids and then filtered. Branch filters or a
   * non-empty query go to filterByCategoryIds with an empty id list, which passes every category.
   * Anything else shows the full list. For example, no categories, branches [5] and query "" take
   * the second path.
   */
  private void applyFilters() {
    if (filters != null) {
      if (filters.getCategoryFilters().size() > 0) {
        // An error here leaves the current list on screen, since onError does nothing.
        Observable.just(filters.getCategoryFilters())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapIterable(OrganizationListAdapter::toIterableCategories)
            .map(OrganizationListAdapter::categoryIdOf)
            .toList()
            .subscribe(new Subscriber<List<Integer>>() {
              @Override public void onCompleted() {
              }

              @Override public void onError(Throwable e) {
              }

              @Override public void onNext(List<Integer> categoryIds) {
                filterByCategoryIds(categoryIds);
              }
            });
      } else if (filters.getBranchFilters().size() > 0 || (searchQuery != null && !searchQuery.isEmpty())) {
        filterByCategoryIds(new ArrayList<>());
      } else {
        displayOrganizations(organizations);
      }
    } else if (searchQuery != null && !searchQuery.isEmpty()) {
      filterByCategoryIds(new ArrayList<>());
    } else {
      displayOrganizations(organizations);
    }
  }

  private static Integer categoryIdOf(Category category) {
    return category.getCategoryId();
  }

  /**
   * Hides loading first, then swaps the list and notifies, then chooses the empty state for zero
   * rows or the list otherwise.
   */
  private void displayOrganizations(List<AbridgedOrganization> orgs) {
    if (listener != null) {
      listener.hideLoadingIndicator();
    }

    filteredOrganizations = orgs;
    notifyDataSetChanged();

    if (listener != null && filteredOrganizations.size() == 0) {
      listener.showEmptyState();
    } else if (listener != null) {
      listener.showOrganizationList();
    }
  }

  /**
   * An empty categoryIds means no category restriction. Only branches and the query then narrow
   * the list.
   */
  private void filterByCategoryIds(List<Integer> categoryIds) {
    Log.d("OrgFilterListAdapter", "got here");
    // Read once, before the async work starts, so a later setFilters does not change this run's
    // branch list. With no filters, no branch is required.
    final List<Integer> branchFilters = filters != null ? filters.getBranchFilters() : new ArrayList<Integer>();

    if (listener != null) {
      listener.showLoadingIndicator();
    }

    // Because observeOn follows just directly, the flattening and both filters run on the main
    // thread. Each toList regathers the survivors so the next stage sees one list.
    Observable.just(organizations)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .flatMapIterable(OrganizationListAdapter::toIterableOrganizations)
        .filter(new Func1<AbridgedOrganization, Boolean>() {
          @Override
          public Boolean call(AbridgedOrganization org) {
            // Example: tags {3,7} and categoryIds [7,9] leave [7] after retainAll, so the
            // organization is kept. Null or empty tags are dropped whenever categories are chosen.
            if (categoryIds.size() > 0) {
              if (org.getTags() != null && org.getTags().length > 0) {
                // Ints.asList gives a fixed-size view backed by the organization's own array, so
                // retainAll runs on an ArrayList copy instead.
                List<Integer> orgCategoryIds = Ints.asList(org.getTags());

                ArrayList<Integer> matchedCategories = new ArrayList<Integer>(orgCategoryIds);
                matchedCategories.retainAll(categoryIds);

                return matchedCategories.size() > 0;
              } else {
                return false;
              }
            }

            return true;
          }
        })
        .toList()
        .flatMapIterable(OrganizationListAdapter::toIterableCategoryMatches)
        .filter(new Func1<AbridgedOrganization, Boolean>() {
          @Override
          public Boolean call(AbridgedOrganization org) {
            // Example: branchFilters [4,12] keeps branch 12 and drops branch 5 and a null branch.
            // An empty list keeps everything.
            if (branchFilters.size() > 0) {
              if (org.getBranchId() != null) {
                return branchFilters.contains(org.getBranchId());
              }
              return false;
            }

            return true;
          }
        })
        .toList()
        .subscribe(new Subscriber<List<AbridgedOrganization>>() {
          @Override public void onCompleted() {
            Log.d("OrgListAdapter", "DONE FILTERING!");
          }

          // Only the loading indicator is reset. The rows shown before this run stay on screen.
          @Override public void onError(Throwable e) {
            Log.d("OrgListAdapter", "Got an error");
            if (listener != null) {
              listener.hideLoadingIndicator();
            }
          }

          // The name search is the last stage and runs on the already filtered list.
          @Override public void onNext(List<AbridgedOrganization> orgs) {
            if (searchQuery != null && !searchQuery.isEmpty()) {
              filterByName(orgs);
              return;
            }

            displayOrganizations(orgs);
          }
        });

  }

  /**
   * If the query was cleared, the guard falls back to reapplying filters or showing the full list.
   */
  private void filterByName(List<AbridgedOrganization> orgs) {
    if (searchQuery == null || searchQuery.isEmpty()) {
      if (filters != null && filters.filterCount() > 0) {
        applyFilters();
      } else {
        displayOrganizations(organizations);
      }
      return;
    }

    // A null or empty input falls back to the full list. If category and branch filters matched
    // nothing and the query is "chess", every organization is searched.
    List<AbridgedOrganization> targetList = orgs == null || orgs.size() <= 0 ? organizations : orgs;

    Observable.just(targetList)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .flatMapIterable(OrganizationListAdapter::toIterableSearchMatches)
        .filter(new Func1<AbridgedOrganization, Boolean>() {
          @Override public Boolean call(AbridgedOrganization org) {
            // The query is reread for each item, then trimmed and lowercased. " Chess " matches
            // the name "Chess Club" or the short name "CHESS". The short name is checked only when
            // the name misses.
            if (searchQuery != null && !searchQuery.isEmpty()) {
              String normalizedQuery = searchQuery.trim().toLowerCase();

              if (org.getName().toLowerCase().contains(normalizedQuery)) {
                return true;
              } else if (org.getShortName() != null && !org.getShortName().isEmpty()) {
                return org.getShortName().toLowerCase().contains(normalizedQuery);
              }
              return false;
            }

            return true;
          }
        })
        .toList()
        .subscribe(new Subscriber<List<AbridgedOrganization>>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
          }

          @Override public void onNext(List<AbridgedOrganization> filteredOrgs) {
            displayOrganizations(filteredOrgs);
          }
        });
  }

  // Identity mappings that let a single emitted list be flattened into its items.
  private static <T> Iterable<T> toIterableCategories(List<T> list) {
    return list;
  }

  private static <T> Iterable<T> toIterableOrganizations(List<T> list) {
    return list;
  }

  private static <T> Iterable<T> toIterableCategoryMatches(List<T> list) {
    return list;
  }

  private static <T> Iterable<T> toIterableSearchMatches(List<T> list) {
    return list;
  }

  /**
   * Callbacks the adapter makes for loading, empty or list state and taps. The hosting fragment
   * implements them.
   */
  public interface OrganizationListListener {
    void hideLoadingIndicator();
    void showLoadingIndicator();
    void onOrganizationTapped(AbridgedOrganization org);
    void showEmptyState();
    void showOrganizationList();
  }

  public interface OrganizationClickListener {
    void onOrganizationClick(AbridgedOrganization org);
  }

  /**
   * Caches the four row views from list_item_organization so binding does no lookups.
   */
  class OrganizationViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    private TextView subtitleView;
    private TextView iconView;
    private RoundedImageView imageView;

    public OrganizationViewHolder(View itemView) {
      super(itemView);
      this.titleView = itemView.findViewById(R.id.list_item_org_name);
      this.subtitleView = itemView.findViewById(R.id.list_item_org_short_name);
      this.iconView = itemView.findViewById(R.id.list_item_org_profile_icon);
      this.imageView = itemView.findViewById(R.id.list_item_org_profile_image);
    }

    /**
     * Each call sets a new click handler on the row, replacing the previous one.
     */
    public void bindClickListener(final AbridgedOrganization org, final OrganizationClickListener listener) {
      this.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          listener.onOrganizationClick(org);
        }
      });
    }
  }
}
