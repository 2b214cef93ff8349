/*
 * A spinner adapter for route filters: the closed spinner summarises the active filters, and the
 * dropdown lists one row per filter with a checkbox, a delete icon for user-added filters, and
 * label rows for category and free/commercial choices. The constructor restores the list from the
 * route_filters SharedPreferences under a key prefix, and every change is written back through
 * saveFilters. The category and free/commercial filters, when enabled by the options, stay at the
 * end of the list, so each addFilter inserts new entries before them. Checkbox and delete changes
 * broadcast an immediate route reload, while label clicks only raise a flag that the owner reads
 * via reloadRoutesWhenClosed.
 */
package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.autolabel.AutoLabelUI;
import eu.cylavio.ridewithme.autolabel.AutoLabelUISettings;
import eu.cylavio.ridewithme.autolabel.Label;
import eu.cylavio.ridewithme.common.filters.CategoriesFilter;
import eu.cylavio.ridewithme.common.filters.CustomRoutesFilter;
import eu.cylavio.ridewithme.common.filters.FreeCommercialFilter;
import eu.cylavio.ridewithme.common.filters.LocationDistanceFilter;
import eu.cylavio.ridewithme.common.filters.TextFilter;
import eu.cylavio.ridewithme.common.filters.UserOwnerFilter;

import java.util.ArrayList;
import java.util.List;

public class FilteringOptionsSpinnerAdapter extends BaseAdapter {


    /**
     * Inflated once in the constructor and returned on every dropdown request for the matching
     * special filter, so each of these two rows is a single shared view.
     */
    final private View viewCategoriesItem;
    final private View viewFreeCommercialItem;

    /**
     * Ordered list backing both spinner views; user-added text, geo and owner filters come first,
     * and the category and free/commercial filters, when enabled, are kept as the last entries.
     */
    private List<CustomRoutesFilter> filters = new ArrayList<>();
    /**
     * Prepended to every SharedPreferences key so that separate adapters can keep separate filter
     * sets in the same preferences file.
     */
    final private String mSaveFiltersPrefix;

    /**
     * Also stored inside filters; kept here so the label views and the getters can reach it
     * directly. Stays null when its option is off.
     */
    private CategoriesFilter mCategoriesFilter;
    private FreeCommercialFilter mFreeCommercialFilter;

    private AutoLabelUI mAutoLabelCategories;
    private AutoLabelUI mAutoLabelFreeCommercial;

    private final FilteringOptionsSpinnerAdapterOptions mOptions;
    private final Context ctx;

    /**
     * Set by label clicks, which change filters without broadcasting a reload; exposed through
     * reloadRoutesWhenClosed.
     */
    private boolean mReloadRoutesWhenComboBoxClosed = false;

    public FilteringOptionsSpinnerAdapter(Context ctx,
                                          FilteringOptionsSpinnerAdapterOptions options,
                                          String saveFilterPrefix) {
        this.ctx = ctx;
        this.mOptions = options;
        this.mSaveFiltersPrefix = saveFilterPrefix;

        // Loading reads mOptions, ctx and the key prefix, so it must follow the three assignments
        // above.
        loadSavedFilters();

        this.viewCategoriesItem = LayoutInflater.from(ctx).inflate(R.layout.spinner_filter_item_categories, null);
        this.viewFreeCommercialItem = LayoutInflater.from(ctx).inflate(R.layout.spinner_filter_item_freecommercial, null);


    }

    private void setupAutoLabelFreeCommercial(View rootView) {

        if (!mOptions.showFreeCommercialFilter) {
            return;
        }

        mAutoLabelFreeCommercial = rootView.findViewById(R.id.autoLabelCategories);

        // At most two labels, one for free and one for commercial, each clickable to toggle and
        // shown without a remove cross.
        AutoLabelUISettings settings = new AutoLabelUISettings.Builder()
                .withMaxLabels(2)
                .withLabelsClickables(true)
                .withShowCross(false)
                .withTextSize(R.dimen.label_title_size)
                .withLabelPadding(R.dimen.label_padding)
                .build();
        mAutoLabelFreeCommercial.setSettings(settings);
        mAutoLabelFreeCommercial.setOnLabelClickListener(new AutoLabelUI.OnLabelClickListener() {
            @Override
            public void onClickLabel(Label label) {

                String text = label.getText();

                // The label text identifies which option to toggle. The labels are then rebuilt to
                // show the new state, the change is persisted, and the closed spinner summary is
                // refreshed. Routes are not reloaded here; the flag lets the owner reload once the
                // dropdown closes.
                mFreeCommercialFilter.toggleLabelByName(ctx, text);
                reloadFreeCommercialTypes();
                saveFilters(ctx);
                notifyDataSetChanged();
                mReloadRoutesWhenComboBoxClosed = true;

            }
        });

        // Builds the initial labels; this runs on every getDropDownView call for this row, so the
        // labels are recreated each time the row is requested.
        reloadFreeCommercialTypes();

    }

    private void setupAutoLabel(View rootView) {

        if (!mOptions.showCategoriesFilter) {
            return;
        }

        mAutoLabelCategories = rootView.findViewById(R.id.autoLabelCategories);
        // CategoryHelper builds the labels and applies the toggle to mCategoriesFilter; the
        // callback only rebuilds, saves, refreshes and marks the deferred reload.
        CategoryHelper.setupCategoriesFilter(ctx, mAutoLabelCategories, mCategoriesFilter, new CategoryHelper.CategoriesFilterInterface() {
            @Override
            public void onClickLabel(Label label) {
                reloadCategories();
                saveFilters(ctx);
                notifyDataSetChanged();
                mReloadRoutesWhenComboBoxClosed = true;
            }
        });
        reloadCategories();

    }

    private void reloadFreeCommercialTypes() {

        // Clearing before re-adding keeps exactly two labels across repeated calls.
        mAutoLabelFreeCommercial.clear();

        boolean freeSelected = mFreeCommercialFilter.isFreeSelected();
        boolean commercialSelected = mFreeCommercialFilter.isCommercialSelected();

        // Background and text color are set on the container just before each addLabel call,
        // choosing the filled primary style for a selected option and the gray outline otherwise;
        // the commercial label below repeats the same choice.
        if (freeSelected) {
            GradientDrawable gradientDrawable = (GradientDrawable) ctx.getDrawable(R.drawable.round_corner_background);
            gradientDrawable.setColor(ContextCompat.getColor(ctx,R.color.primary));

            mAutoLabelFreeCommercial.setBackground(gradientDrawable);
            mAutoLabelFreeCommercial.setTextColor(R.color.white);
        } else {
            GradientDrawable gradientDrawable = (GradientDrawable) ctx.getDrawable(R.drawable.round_corner_background_outline);
            mAutoLabelFreeCommercial.setBackground(gradientDrawable);
            mAutoLabelFreeCommercial.setTextColor(R.color.darker_gray);
        }

        mAutoLabelFreeCommercial.addLabel(mFreeCommercialFilter.getFreeText(ctx), freeSelected);

        if (commercialSelected) {
            GradientDrawable gradientDrawable = (GradientDrawable) ctx.getDrawable(R.drawable.round_corner_background);
            gradientDrawable.setColor(ContextCompat.getColor(ctx,R.color.primary));
            mAutoLabelFreeCommercial.setBackground(gradientDrawable);
            mAutoLabelFreeCommercial.setTextColor(R.color.white);
        } else {
            GradientDrawable gradientDrawable = (GradientDrawable) ctx.getDrawable(R.drawable.round_corner_background_outline);
            mAutoLabelFreeCommercial.setBackground(gradientDrawable);
            mAutoLabelFreeCommercial.setTextColor(R.color.darker_gray);
        }
        mAutoLabelFreeCommercial.addLabel(mFreeCommercialFilter.getCommercialText(ctx), commercialSelected);

    }

    private void reloadCategories() {

        CategoryHelper.reloadCategories(ctx, mAutoLabelCategories, mCategoriesFilter);

    }

    @Override
    public int getCount() {
        // One row per filter, special filters included.
        return filters.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows read from filters directly, so no item object or id is exposed.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View item = view;

        if (item == null) {
            LayoutInflater factory = LayoutInflater.from(viewGroup.getContext());
            item = factory.inflate(R.layout.spinner_text_and_icon_selected, null);
        }

        ImageView v = item.findViewById(R.id.imageView);
        TextView tv = item.findViewById(R.id.textView);

        if (tv != null) {

            int activesCount = getActiveFiltersCount();
            int allCount = getFiltersCount();

            if (activesCount > 0) {
                if (activesCount == 1) {
                    // getFirstActiveFilter cannot return null here, because exactly one filter is
                    // active.
                    tv.setText(getFirstActiveFilter().getText());
                } else {
                    tv.setText(activesCount + " " + ctx.getString(R.string.text_filters_2));
                }
            } else if (allCount > 0) {
                tv.setText(allCount + " not active filters");
            } else {
                tv.setText("");
            }

        }
        if (v != null) {
            v.setImageResource(R.drawable.ic_format_list_checks_black_24dp);
        }
        return item;
    }

    public int getFiltersCount() {
        return filters.size();
    }

    private CustomRoutesFilter getFirstActiveFilter() {
        for (CustomRoutesFilter f : filters) {
            if (f.isActive()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Counts every filter whose isActive is true, special filters included.
     */
    public int getActiveFiltersCount() {
        int count = 0;
        for (CustomRoutesFilter f : filters) {
            if (f.isActive()) {
                count++;
            }
        }
        return count;
    }


    private View createCategoriesView(int position, View view, ViewGroup viewGroup) {
        return this.viewCategoriesItem;

    }

    private View createFreeCommercialView(int position, View view, ViewGroup viewGroup) {
        return this.viewFreeCommercialItem;

    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {

        View item;

        if (filters.get(position).isCategoryFilter()) {
            item = createCategoriesView(position, view, viewGroup);
            setupAutoLabel(item);
        } else if (filters.get(position).isFreeCommercialFilter()) {
            item = createFreeCommercialView(position, view, viewGroup);
            setupAutoLabelFreeCommercial(item);
        } else {

            LayoutInflater factory = LayoutInflater.from(viewGroup.getContext());
            item = factory.inflate(R.layout.spinner_filter_item, null);

            ImageView v = item.findViewById(R.id.imageView);
            TextView tv = item.findViewById(R.id.textView);
            if (tv != null) {
                tv.setText(filters.get(position).getText());
            }
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removing by the captured position shifts later entries down; the change
                        // is saved and routes are reloaded at once.
                        filters.remove(position);

                        notifyDataSetChanged();
                        saveFilters(ctx);

                        reloadRoutes();

                    }
                });
            }

        }


        CheckBox chkActive = item.findViewById(R.id.chkActiveFilter);
        if (chkActive != null) {
            // The checkbox mirrors isActive; toggling it saves, refreshes the summary and reloads
            // routes immediately, unlike label clicks.
            chkActive.setChecked(this.filters.get(position).isActive());
        }

        if (chkActive != null) {
            chkActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    filters.get(position).setActive(b);
                    saveFilters(ctx);
                    notifyDataSetChanged();

                    reloadRoutes();

                }
            });
        }

        return item;
    }

    /**
     * Only one geo filter is kept, and an existing one is replaced in place: in [text, geo,
     * category] the loop stops with replaceIndex 1. Otherwise the new filter goes before the
     * special filters: with [text, category, freecommercial] and both options on,
     * countSpecialFilters gives 2, so it is inserted at 3 - 2 = 1.
     */
    public void addFilter(LocationDistanceFilter filter) {

        boolean replaced = false;
        int replaceIndex = 0;
        for (CustomRoutesFilter f : filters) {
            if (f.isGeoFilter()) {
                replaced = true;
                break;
            }
            // Counts positions up to the first geo filter; when none matches, replaceIndex ends at
            // the list size and is not used.
            replaceIndex++;
        }

        if (replaced) {
            filters.set(replaceIndex, filter);
        } else {
            if ((mOptions.showCategoriesFilter || mOptions.showFreeCommercialFilter) && filters.size() > 0) {
                int cnt = countSpecialFilters();
                filters.add(filters.size() - cnt, filter);
            } else {
                filters.add(filter);
            }

        }

        saveFilters(this.ctx);
        notifyDataSetChanged();

    }


    /**
     * The number of trailing special filters is derived from the options, not the list. This
     * matches because loadSavedFilters appends exactly one entry per enabled option.
     */
    private int countSpecialFilters() {

        int cnt = 0;
        if (mOptions.showCategoriesFilter) {
            cnt++;
        }

        if (mOptions.showFreeCommercialFilter) {
            cnt++;
        }

        return cnt;

    }

    private void saveFilters() {

        Intent intent = new Intent("action-posts-list-action");
        intent.putExtra("action", "saveroutefilters");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

    }

    /**
     * Asks receivers of the local broadcast action-posts-list-action to reload routes.
     */
    private void reloadRoutes() {
        Intent intent = new Intent("action-posts-list-action");
        intent.putExtra("action", "reloadroutes");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

    }

    /**
     * Same replace-or-insert rule as the geo overload, keyed on isUserOwnerFilter.
     */
    public void addFilter(UserOwnerFilter filter) {

        boolean replaced = false;
        int replaceIndex = 0;
        for (CustomRoutesFilter f : filters) {
            if (f.isUserOwnerFilter()) {
                replaced = true;
                break;
            }
            replaceIndex++;
        }

        if (replaced) {
            filters.set(replaceIndex, filter);
        } else {
            if ((mOptions.showCategoriesFilter || mOptions.showFreeCommercialFilter) && filters.size() > 0) {
                int cnt = countSpecialFilters();
                filters.add(filters.size() - cnt, filter);
            } else {
                filters.add(filter);
            }
        }

        saveFilters(this.ctx);
        notifyDataSetChanged();


    }

    /**
     * Text filters are never replaced, so duplicates are accepted; the new one still goes before
     * the special filters.
     */
    public void addFilter(String text) {

        if ((mOptions.showCategoriesFilter || mOptions.showFreeCommercialFilter) && filters.size() > 0) {
            int cnt = countSpecialFilters();
            filters.add(filters.size() - cnt, new TextFilter(text));
        } else {
            filters.add(new TextFilter(text));
        }

        notifyDataSetChanged();

        saveFilters(this.ctx);

    }

    /**
     * Counts every entry, including the special filters, against maxNumberOfTerms.
     */
    public boolean isNumberOfFiltersReached() {
        // With the default limit of 8 and both special filters enabled, six user filters reach the
        // limit.
        return filters.size() >= mOptions.maxNumberOfTerms;
    }

    /**
     * Writes the count, then for each index i writes a type tag under prefix + "filter" + i +
     * "type" and lets the filter store its own fields under prefix + "filter" + i; with prefix
     * "p", the first tag key is "pfilter0type". commit writes synchronously. Keys at higher
     * indexes left over from a longer list are not removed, but loading stops at the saved count.
     */
    public void saveFilters(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("route_filters", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();

        se.putLong(mSaveFiltersPrefix + "routeFiltersCount", filters.size());
        int i = 0;
        // Owner and geo are tested before category and free/commercial, and anything else is
        // tagged text; on restore the tag picks the loader.
        for (CustomRoutesFilter f : filters) {
            if (f.isUserOwnerFilter()) {
                se.putString(mSaveFiltersPrefix + "filter" + i + "type", "owner");
            } else if (f.isGeoFilter()) {
                se.putString(mSaveFiltersPrefix + "filter" + i + "type", "geo");
            } else if (f.isCategoryFilter()) {
                se.putString(mSaveFiltersPrefix + "filter" + i + "type", "category");
            } else if (f.isFreeCommercialFilter()) {
                se.putString(mSaveFiltersPrefix + "filter" + i + "type", "freecommercial");
            } else {
                se.putString(mSaveFiltersPrefix + "filter" + i + "type", "text");
            }

            f.saveFilter(mSaveFiltersPrefix + "filter" + i, se);
            i++;
        }


        se.commit();
    }


    /**
     * Rebuilds filters from the saved entries in order, then appends the category and
     * free/commercial filters at the end whatever index they were saved at, creating fresh ones
     * when none was saved. Unknown or missing type tags are skipped, as are special entries whose
     * option is now off.
     */
    private void loadSavedFilters() {
        SharedPreferences sp = this.ctx.getSharedPreferences("route_filters", Context.MODE_PRIVATE);
        long cnt = sp.getLong(mSaveFiltersPrefix + "routeFiltersCount", 0);
        boolean shouldNotify = false;
        if (cnt > 0) {
            for (int i = 0; i < cnt; i++) {
                String type = sp.getString(mSaveFiltersPrefix + "filter" + i + "type", "");
                if (type.equals("text")) {
                    TextFilter f = TextFilter.loadFilter(mSaveFiltersPrefix + "filter" + i, sp);

                    filters.add(f);
                } else if (type.equals("geo")) {
                    LocationDistanceFilter f = LocationDistanceFilter.loadFilter(mSaveFiltersPrefix + "filter" + i, sp);

                    filters.add(f);
                } else if (type.equals("owner")) {
                    UserOwnerFilter f = UserOwnerFilter.loadFilter(mSaveFiltersPrefix + "filter" + i, sp);

                    filters.add(f);
                } else if (type.equals("category") && mOptions.showCategoriesFilter) {
                    mCategoriesFilter = CategoriesFilter.loadFilter(mSaveFiltersPrefix + "filter" + i, sp);
                    shouldNotify = true;
                } else if (type.equals("freecommercial") && mOptions.showFreeCommercialFilter) {
                    mFreeCommercialFilter = FreeCommercialFilter.loadFilter(mSaveFiltersPrefix + "filter" + i, sp);
                    shouldNotify = true;
                }

            }
            shouldNotify = true;
        }


        // Creating absent special filters means that each enabled one appears in the list exactly
        // once.
        if (mOptions.showCategoriesFilter && mCategoriesFilter == null) {
            mCategoriesFilter = new CategoriesFilter();
            shouldNotify = true;
        }

        if (mOptions.showFreeCommercialFilter && mFreeCommercialFilter == null) {
            mFreeCommercialFilter = new FreeCommercialFilter();
            shouldNotify = true;
        }


        if (mOptions.showCategoriesFilter && mCategoriesFilter != null) {
            filters.add(mCategoriesFilter);
            shouldNotify = true;
        }

        if (mOptions.showFreeCommercialFilter && mFreeCommercialFilter != null) {
            filters.add(mFreeCommercialFilter);
            shouldNotify = true;
        }

        if (shouldNotify) {
            notifyDataSetChanged();
        }
    }

    public List<String> getTextFiltersAsList() {
        List<String> result = new ArrayList<>();
        for (CustomRoutesFilter f : filters) {
            // Only active plain text filters, in list order.
            if (!f.isUserOwnerFilter() && !f.isGeoFilter() && !f.isCategoryFilter() && !f.isFreeCommercialFilter() && f.isActive()) {
                result.add(f.getText());
            }
        }
        return result;
    }

    public LocationDistanceFilter getDistanceFilter() {
        for (CustomRoutesFilter f : filters) {
            // The first active geo filter, or null when there is none or it is switched off.
            if (f.isGeoFilter() && f.isActive()) {
                return (LocationDistanceFilter) f;
            }
        }
        return null;
    }

    public UserOwnerFilter getUserOwnerFilter() {
        for (CustomRoutesFilter f : filters) {
            if (f.isUserOwnerFilter() && f.isActive()) {
                return (UserOwnerFilter) f;
            }
        }
        return null;

    }

    public CategoriesFilter getCategoriesFilter() {
        // Null when showCategoriesFilter was false at construction.
        return this.mCategoriesFilter;
    }

    public FreeCommercialFilter getFreeCommercialFilter() {
        return this.mFreeCommercialFilter;
    }


    /**
     * The flags are read while the constructor loads filters and again when new filters are
     * placed, so they must be set before the adapter is built and left unchanged.
     */
    public static class FilteringOptionsSpinnerAdapterOptions {
        public boolean showCategoriesFilter = true;
        public boolean showFreeCommercialFilter = true;
        public int maxNumberOfTerms = 8;
    }


    public boolean reloadRoutesWhenClosed() {
        // True once any category or free/commercial label has been clicked.
        return mReloadRoutesWhenComboBoxClosed;
    }


}
