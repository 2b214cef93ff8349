package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import eu.cylavio.ridewithme.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter over the sorting options of a search, a row per option with its icon and
 * label. The chosen sorting is saved in the "route_sorting" preferences under a
 * caller-given prefix.
 */
public class SortingOptionsSpinnerAdapter extends TextAndIconSpinnerAdapter<SortingOptionsSpinnerAdapter.SortingOption> {

    private static final String PREFS = "route_sorting";

    private final String mSavePrefix;

    /** One option: the field it sorts by, its label and its icon. */
    public static class SortingOption {
        public final SortStruct.SortField field;
        public final int textRes;
        public final int iconRes;

        public SortingOption(SortStruct.SortField field, int textRes, int iconRes) {
            this.field = field;
            this.textRes = textRes;
            this.iconRes = iconRes;
        }
    }

    public static class SortingOptionsSpinnerAdapterOptions {
        public final List<SortingOption> options = new ArrayList<>();
    }

    /**
     * The five options in the positions WaypointsBrowserActivity handles: 0 nearest (geo),
     * 1 recently updated, 2 by name, 3 best match (mostaccurate), 4 most liked (currentscore).
     */
    public static SortingOptionsSpinnerAdapterOptions createOptions() {
        SortingOptionsSpinnerAdapterOptions o = new SortingOptionsSpinnerAdapterOptions();
        o.options.add(new SortingOption(SortStruct.SortField.geo, R.string.sort_nearest, android.R.drawable.ic_menu_mylocation));
        o.options.add(new SortingOption(SortStruct.SortField.updated, R.string.sort_recently_updated, android.R.drawable.ic_menu_recent_history));
        o.options.add(new SortingOption(SortStruct.SortField.name_pl, R.string.sort_by_name, android.R.drawable.ic_menu_sort_alphabetically));
        o.options.add(new SortingOption(SortStruct.SortField.mostaccurate, R.string.sort_most_accurate, android.R.drawable.ic_menu_search));
        o.options.add(new SortingOption(SortStruct.SortField.currentscore, R.string.sort_best_rated, android.R.drawable.btn_star_big_on));
        return o;
    }

    public SortingOptionsSpinnerAdapter(Context ctx, SortingOptionsSpinnerAdapterOptions options, String saveSortingPrefix) {
        super(ctx, options.options);
        this.mSavePrefix = saveSortingPrefix == null ? "" : saveSortingPrefix;
    }

    @Override
    protected void fill(int position, ImageView icon, TextView text) {
        SortingOption option = getItem(position);
        if (option != null) {
            if (icon != null)
                icon.setImageResource(option.iconRes);
            if (text != null)
                text.setText(option.textRes);
        }
    }

    /** Saves field, order and, for geo, the point. A null sorting clears what was saved. */
    public void saveSorting(Context ctx, SortStruct sorting) {
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (sorting == null || sorting.field == null) {
            e.remove(mSavePrefix + "sortField");
            e.remove(mSavePrefix + "sortOrder");
            e.remove(mSavePrefix + "sortLat");
            e.remove(mSavePrefix + "sortLon");
        } else {
            e.putString(mSavePrefix + "sortField", sorting.field.name());
            e.putString(mSavePrefix + "sortOrder", (sorting.order != null ? sorting.order : SortStruct.SortOrder.asc).name());
            e.putString(mSavePrefix + "sortLat", Double.toString(sorting.lat));
            e.putString(mSavePrefix + "sortLon", Double.toString(sorting.lon));
        }
        e.commit();
    }

    /** The saved sorting, or null when none was saved (or it cannot be read). */
    public SortStruct loadSavedSorting(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String field = sp.getString(mSavePrefix + "sortField", null);
        if (field == null)
            return null;
        try {
            SortStruct.SortField f = SortStruct.SortField.valueOf(field);
            SortStruct.SortOrder o = SortStruct.SortOrder.valueOf(sp.getString(mSavePrefix + "sortOrder", "asc"));
            double lat = Double.parseDouble(sp.getString(mSavePrefix + "sortLat", "0"));
            double lon = Double.parseDouble(sp.getString(mSavePrefix + "sortLon", "0"));
            return new SortStruct(f, lat, lon, o);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
