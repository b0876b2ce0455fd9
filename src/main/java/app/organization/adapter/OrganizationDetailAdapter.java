/*
 * Displays one organization's detail page as a single scrolling list: an organization header at
 * position 0, an events section header at position 1, then one row per event, or a single "no
 * events" card when the event list is null or empty. Callers give the adapter an organization
 * through setOrganization and an event list through setEvents, and setEvents refreshes the list.
 * getItemViewType maps each position to a row type, onCreateViewHolder inflates the layout for
 * that type, and onBindViewHolder fills the row by checking the type stored in the holder. Taps on
 * event rows go through an internal click listener, which passes them on to the
 * EventSelectListener if one has been registered.
 */
package app.organization.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.Organization;
import com.telbelio.corq.mobile.utility.FontService;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppSettings;
import app.ui.DialogHelper;
import app.ui.ImageHelper;
import app.ui.ListTagHandler;
import app.ui.StyledTypefaceSpan;
import app.ui.ThemeInfo;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class OrganizationDetailAdapter extends RecyclerView.Adapter<OrganizationDetailAdapter.DetailViewHolder>{

    /**
     * Source for the header row; onBindViewHolder reads it with no null check, so it must be set
     * before a header row is bound.
     */
    private Organization organization;
    /**
     * Event rows, where position p shows events.get(p - 2); may be null, which means no event
     * rows.
     */
    private List<AbridgedEvent> events;
    private Context context;
    private FontService fontService;
    /**
     * Shared settings object used to format event dates and look up theme icons and colours.
     */
    private AppSettings eventFormatter;
    private EventSelectListener selectListener;
    /**
     * Built once in the constructor and handed to every event row, so that rows never hold
     * selectListener directly and pick up a listener set later.
     */
    private EventClickListener eventClickListener;

    public OrganizationDetailAdapter(Context context) {
        this.context = context;
        eventFormatter = AppSettings.getInstance();
        fontService = FontService.getInstance();
        eventClickListener = new EventClickListener() {
            @Override
            public void onEventClick(AbridgedEvent event) {
                // Taps before setSelectListener is called, or after it is set to null, are
                // dropped.
                if (selectListener != null) {
                    selectListener.onEventSelected(event);
                    Log.d("OrganizationDetail", "I tapped an org event!!!");
                }
            }
        };
    }

    /**
     * Converts the organization's HTML description into styled text for the header, and returns an
     * empty span when there is no description, so the TextView is always cleared rather than left
     * with a recycled value.
     */
    private Spanned getDescriptionSpanned() {
        Spanned spannedDescription;
        if (organization.getDetailDescription() != null) {
            // Custom list tag transformations are only applied on API 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and up, Html.fromHtml handles ul and li itself, so those tags are
                // renamed to names it does not know; that sends them to ListTagHandler instead.
                // Two line breaks are added after each closing list tag so the next paragraph does
                // not run into the list.
                String customHtml = organization.getDetailDescription()
                        .replaceAll("<ul", "<newul")
                        .replaceAll("</ul>", "</newul><br><br>")
                        .replaceAll("</ol>", "</ol><br><br>")
                        .replaceAll("<li", "<newli")
                        .replaceAll("</li>", "</newli>");
                spannedDescription = Html.fromHtml(customHtml, Html.FROM_HTML_MODE_LEGACY, null, new ListTagHandler());
            } else {
                spannedDescription = Html.fromHtml(organization.getDetailDescription(), null, new ListTagHandler());
            }
        } else {
            spannedDescription = new SpannableString("");
        }
        return spannedDescription;
    }

    /**
     * Waits 800 ms on the main thread, then sends a focus accessibility event from the header
     * title, so the organization name is announced after the header is laid out. Only called from
     * the header bind when the organization has a primary contact.
     */
    private void announceSection(final DetailViewHolder holder) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Move accessibility focus to the title after a short delay.
                if (holder != null) {
                    holder.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        }, 800);
    }

    /**
     * Two fixed rows plus the events; for example, 3 events give 5 rows (positions 2 to 4 are
     * events). With no events but an organization set, 3 rows are shown and the third is the
     * no-events card. With neither, the list is empty.
     */
    @Override
    public int getItemCount() {
        if (events != null && events.size() > 0) {
            return (2 + events.size());
        } else if (organization != null) {
            return 3;
        }
        return 0;
    }

    /**
     * Types are 0 for the header, 1 for the section header, 2 for an event and 3 for the no-events
     * card. Positions past 2 keep the default of 2, so only position 2 can become the empty card.
     */
    @Override
    public int getItemViewType(int position) {
        //position 0 = org header, position 1 = events header, position 2 = first position of events list
        int viewType = 2;
        switch (position) {
            case 0:
                viewType = 0;
                break;
            case 1:
                viewType = 1;
                break;
            case 2:
                if (events == null || events.size() <= 0) {
                    viewType = 3;
                }
                break;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(DetailViewHolder holder, int position) {
        // Switches on the type stored in the holder, not on the position, so each case only
        // touches the views its constructor looked up.
        switch (holder.getViewType()) {
            case 0:
                // Icon-font glyph that stays visible as a fallback until the banner image loads;
                // onResourceReady hides it.
                holder.iconView.setText("\uf0c0");

                holder.iconView.setTypeface(fontService.getTypeface(FontService.AppFont.FONT_AWESOME_SOLID));

                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                if (organization.getProfilePicturePath() != null && !organization.getProfilePicturePath().isEmpty()) {
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Requests the image at full screen width by 150 dp; for example, at density
                    // 2.0 on a 1080-pixel-wide screen the override is 1080 by 300 pixels.
                    int height = (int) (dm.density * 150);
                    int width = dm.widthPixels;

                    final String url = ImageHelper.normalizeImageUrl(organization.getProfilePicturePath());
                    Glide.with(context).load(ImageHelper.passThrough(url)).override(width, height)
                            .apply(new RequestOptions().centerCrop())
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    Log.d("OrgDetailListAdapter", String.format("Unable to download image with url: %s", url));
                                    if (context != null) {
                                        DialogHelper.showInfoDialog(context, context.getString(R.string.err_fetching_iamge_title), context.getString(R.string.err_fetching_image_message));
                                    }
                                    // Returning false lets Glide go on with its usual failure
                                    // handling for the target, after the dialog has been shown.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // INVISIBLE instead of GONE keeps the icon's space in the
                                    // layout, so the header does not shift when the image appears.
                                    holder.iconView.setVisibility(View.INVISIBLE);
                                    return false;
                                }

                            })
                            .into(holder.imageView);
                }

                if (organization.getCommunity() != null && organization.getCommunity().getName() != null) {
                    holder.institutionView.setText(organization.getCommunity().getName());
                    holder.institutionView.setContentDescription("Organization in " + organization.getCommunity().getName() + " community");
                }

                holder.titleView.setText(organization.getName());
                if (organization.getMemberCount() != null) {
                    // Plural is chosen by count: 0 uses the "no members" string, 1 gives "1
                    // Member", 3 gives "3 Members". A null count clears the view instead.
                    String memberText = "\uf0c0  " + context.getString(R.string.org_detail_no_members);
                    if (organization.getMemberCount() > 0) {
                        String memberLabel = (organization.getMemberCount() > 1 ? "s" : "");
                        memberText = "\uf0c0  " + organization.getMemberCount() + " Member" + memberLabel;
                    }
                    SpannableString memberCountText = new SpannableString(memberText);
                    // The span covers only character 0, the people glyph, so only that glyph uses
                    // the icon font and the count text keeps the normal font.
                    memberCountText.setSpan(new StyledTypefaceSpan("", fontService.getTypeface(FontService.AppFont.FONT_AWESOME_SOLID)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.memberCountView.setText(memberCountText);
                } else {
                    holder.memberCountView.setText("");
                }

                holder.descriptionView.setText(getDescriptionSpanned());
                // LinkMovementMethod makes links inside the HTML description respond to taps.
                holder.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

                if (organization.getCategories() != null && organization.getCategories().size() > 0) {
                    SpannableStringBuilder categoryList = new SpannableStringBuilder();
                    List<String> categoryNames = new ArrayList<>();
                    for (Category category : organization.getCategories()) {
                        // Each category becomes one line made of an icon glyph, two spaces and the
                        // name. The icon glyph alone gets the icon font and is scaled to 1.2 times
                        // the text size.
                        String text = "\uf2aa  " + category.getName() + "\n";
                        SpannableString categoryText = new SpannableString(text);
                        categoryText.setSpan(new StyledTypefaceSpan("", fontService.getTypeface(FontService.AppFont.ION_ICONS)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        categoryText.setSpan(new RelativeSizeSpan(1.2f), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        categoryList.append(categoryText);
                        categoryNames.add(category.getName());
                    }
                    holder.categoriesView.setText(categoryList);
                    // Screen readers hear the plain names joined by commas, for example "Listed
                    // under Arts,Sports", and not the icon glyphs.
                    holder.categoriesView.setContentDescription("Listed under " + TextUtils.join(",", categoryNames.toArray()));
                }

                if (organization.getPrimaryContact() != null) {
                    if (organization.getPrimaryContact().getName() != null) {
                        holder.contactNameView.setText(organization.getPrimaryContact().getName());
                    }
                    holder.contactIconView.setText("\uf007");
                    holder.contactIconView.setTypeface(fontService.getTypeface(FontService.AppFont.FONT_AWESOME_SOLID));
                    holder.contactIconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    if (organization.getPrimaryContact().getProfileImagePath() != null && !organization.getPrimaryContact().getProfileImagePath().isEmpty()) {
                        final String url = ImageHelper.normalizeImageUrl(organization.getPrimaryContact().getProfileImagePath());
                        // Contact avatar is requested as a 48 dp square, which is 96 by 96 pixels
                        // at density 2.0.
                        int pixels = (int) (dm.density * 48);
                        Glide.with(context).load(ImageHelper.passThrough(url)).override(pixels, pixels)
                                .apply(new RequestOptions().centerCrop())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                        Log.d("OrgDetailListAdapter", String.format("Unable to download image with url: %s", url));
                                        if (context != null) {
                                            DialogHelper.showInfoDialog(context, context.getString(R.string.err_fetching_iamge_title), context.getString(R.string.err_fetching_image_message));
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // GONE removes the placeholder icon entirely, so the
                                        // loaded avatar takes its place.
                                        holder.contactIconView.setVisibility(View.GONE);

                                        return false;
                                    }

                                })
                                .into(holder.contactImageView);
                    }
                    announceSection(holder);
                } else {
                    holder.contactLayout.setVisibility(View.GONE);
                }
                break;
            case 1:
                holder.titleView.setText(context.getString(R.string.organization_detail_event_section));
                break;
            case 3: // No events card, nothing to bind
                break;
            default:
                // Skips the two header rows; position 2 maps to the first event.
                int adjPos = position - 2;
                final AbridgedEvent event = events.get(adjPos);
                holder.titleView.setText(event.getName());

                // getEventDateMeta returns a pair: index 0 is the date text shown on screen and
                // index 1 is the spoken description.
                String[] dateTexts = eventFormatter.getEventDateMeta(event, true);
                holder.dateView.setText(dateTexts[0]);
                holder.dateView.setContentDescription(dateTexts[1]);

                String location = event.getLocation();
                if (location != null && !location.isEmpty()) {
                    // The location row begins with a pin glyph; the span limits the icon font to
                    // that first character.
                    String locationText = '\uF3A3' + "  " + location;
                    SpannableString pinText = new SpannableString(locationText);
                    pinText.setSpan(new StyledTypefaceSpan("", fontService.getTypeface(FontService.AppFont.ION_ICONS)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.locationView.setText(pinText);
                    holder.locationView.setContentDescription("Taking place at " + location);
                    holder.locationView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    holder.locationView.setText("");
                    // With no location the empty row is hidden from screen readers, and a recycled
                    // holder that had a location gets reset here.
                    holder.locationView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }

                ThemeInfo themeInfo = eventFormatter.getThemeInfo(event.getTheme());
                // Theme icon and colour are only changed when a theme is found; otherwise the
                // holder keeps whatever it showed before.
                if (themeInfo != null) {
                    holder.themeIconView.setText(themeInfo.getIcon());
                    holder.themeIconView.setTypeface(fontService.getTypeface(FontService.AppFont.ION_ICONS));
                    holder.themeIconView.setBackgroundColor(themeInfo.getBackgroundColor());
                }

                // Sets the click listener again on each bind, so a recycled row always reports the
                // event it is showing now.
                holder.bindClick(event, eventClickListener);
        }
    }

    @Override
    public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutId;

        // Types 0, 1 and 3 have their own layouts. Any other type, which in practice is 2, uses
        // the event row layout.
        switch (viewType) {
            case 0:
                layoutId = R.layout.list_item_org_detail;
                break;

            case 1:
                layoutId = R.layout.list_item_org_section;
                break;
            case 3: // no events yet item
                layoutId = R.layout.list_item_no_event;
                break;
            default:
                layoutId = R.layout.list_item_event;
        }

        View detailView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new DetailViewHolder(detailView, viewType);
    }

    /**
     * Holds view references for all four row types. Only the fields for its own viewType are
     * looked up in the constructor; the rest stay null.
     */
    protected class DetailViewHolder extends RecyclerView.ViewHolder {
        private int viewType;
        //list item views
        private TextView titleView;
        private TextView themeIconView;

        private TextView dateView;
        private TextView locationView;

        //org detail views
        private ImageView imageView;
        private TextView iconView;
        private TextView institutionView;
        private TextView memberCountView;
        private TextView descriptionView;
        private TextView categoriesView;
        //primary contact info
        private LinearLayout contactLayout;
        private RoundedImageView contactImageView;
        private TextView contactIconView;
        private TextView contactNameView;

        private void bindClick(final AbridgedEvent event, final EventClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onEventClick(event);
                }
            });
        }

        private int getViewType() {
            return viewType;
        }

        /**
         * Looks up views by the type passed from onCreateViewHolder. The default branch serves
         * both event rows and the no-events card, so both layouts are searched for the event view
         * IDs.
         */
        private DetailViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            switch (viewType) {
                case 0: // organization header
                    titleView = itemView.findViewById(R.id.org_detail_name);
                    imageView = itemView.findViewById(R.id.org_detail_image);
                    iconView = itemView.findViewById(R.id.org_detail_icon);
                    institutionView = itemView.findViewById(R.id.org_detail_institution_name);
                    memberCountView = itemView.findViewById(R.id.org_detail_member_count);
                    descriptionView = itemView.findViewById(R.id.org_detail_description);
                    categoriesView = itemView.findViewById(R.id.org_detail_categories);
                    contactLayout = itemView.findViewById(R.id.org_detail_contact_layout);
                    contactImageView = itemView.findViewById(R.id.org_detail_contact_profile);
                    contactIconView = itemView.findViewById(R.id.org_detail_contact_icon);
                    contactNameView = itemView.findViewById(R.id.org_detail_contact_name);
                    break;
                case 1: // Section header
                    titleView = itemView.findViewById(R.id.list_item_section_title);
                    break;
                default: // event item and no events item
                    titleView = itemView.findViewById(R.id.event_list_item_title);
                    themeIconView = itemView.findViewById(R.id.event_list_item_theme_icon);
                    dateView = itemView.findViewById(R.id.event_list_item_date);
                    locationView = itemView.findViewById(R.id.event_list_item_location);
            }

        }
    }

    public void setSelectListener(EventSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Replaces the events and refreshes the whole list, because a change in the event count also
     * changes getItemCount and the type of position 2.
     */
    public void setEvents(List<AbridgedEvent> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list; the new organization appears on the next refresh, such as the one
     * setEvents triggers.
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public interface EventSelectListener {
        void onEventSelected(AbridgedEvent event);
    }

    public interface EventClickListener {
        public void onEventClick(AbridgedEvent event);
    }

}
