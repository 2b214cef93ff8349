package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.autolabel.AutoLabelUI;
import eu.cylavio.ridewithme.autolabel.AutoLabelUISettings;
import eu.cylavio.ridewithme.autolabel.Label;
import eu.cylavio.ridewithme.common.filters.CategoriesFilter;

/**
 * The waypoint/route categories, from one list in resources (res/values/arrays_core-search.xml):
 * R.array.category_codes (the codes stored in "categorycodes"), R.array.category_names (their
 * display names, same order) and R.array.category_colors (a colour per category, same order).
 * The index of a category is its position in that list; "other" is the default and also the
 * category of anything without a known code.
 */
public class CategoryHelper {

    public static final String DEFAULT_CATEGORY = "other";

    private static String[] sCodes;
    private static int[] sColors;

    public interface CategoriesFilterInterface {
        /** Called after the clicked label's category was switched in the filter. */
        void onClickLabel(Label label);
    }

    private static synchronized void load(Context ctx) {
        if (sCodes != null)
            return;
        if (ctx == null)
            ctx = MyApplication.context;
        if (ctx == null)
            return;
        Resources res = ctx.getResources();
        String[] codes = res.getStringArray(R.array.category_codes);
        int[] colors = new int[codes.length];
        TypedArray ta = res.obtainTypedArray(R.array.category_colors);
        try {
            for (int i = 0; i < codes.length; i++) {
                // An entry left as @null (the "other" one) takes the shared "other" colour.
                int id = i < ta.length() ? ta.getResourceId(i, 0) : 0;
                colors[i] = id != 0 ? id : R.color.waypointCategoryOther;
            }
        } finally {
            ta.recycle();
        }
        sColors = colors;
        sCodes = codes;
    }

    /** All category codes in list order; empty when no context is known yet. */
    public static String[] getCategoryCodes(Context ctx) {
        load(ctx);
        return sCodes != null ? sCodes.clone() : new String[0];
    }

    /** Display names in list order (the same order as getCategoryCodes). */
    public static String[] getCategoryNames(Context ctx) {
        return ctx.getResources().getStringArray(R.array.category_names);
    }

    /** Display name of a code; the code itself when it is not in the list. */
    public static String nameForCategory(Context ctx, String code) {
        int idx = categoryIdxByCode(ctx, code);
        if (idx < 0)
            return code;
        String[] names = getCategoryNames(ctx);
        return idx < names.length ? names[idx] : code;
    }

    /** Code of a display name, or null. */
    public static String categoryCodeByName(Context ctx, String name) {
        if (name == null)
            return null;
        String[] names = getCategoryNames(ctx);
        String[] codes = getCategoryCodes(ctx);
        for (int i = 0; i < names.length && i < codes.length; i++) {
            if (names[i].equals(name))
                return codes[i];
        }
        return null;
    }

    /** Colour resource (R.color...) of a category; waypointCategoryOther for unknown codes. */
    public static int colorForCategory(String code) {
        load(null);
        if (sCodes != null && code != null) {
            for (int i = 0; i < sCodes.length; i++) {
                if (sCodes[i].equals(code))
                    return sColors[i];
            }
        }
        return R.color.waypointCategoryOther;
    }

    /** Code at a list position; the default code for a position outside the list. */
    public static String categoryCodeByIdx(int idx) {
        load(null);
        if (sCodes == null || idx < 0 || idx >= sCodes.length)
            return DEFAULT_CATEGORY;
        return sCodes[idx];
    }

    /** List position of a code, or -1 when it is unknown. */
    public static int categoryIdxByCode(Context ctx, String code) {
        load(ctx);
        if (sCodes == null || code == null)
            return -1;
        for (int i = 0; i < sCodes.length; i++) {
            if (sCodes[i].equals(code))
                return i;
        }
        return -1;
    }

    /** Position of the default category ("other"); 0 if it is missing from the list. */
    public static int getDefaultCategoryIDx() {
        int idx = categoryIdxByCode(null, DEFAULT_CATEGORY);
        return idx < 0 ? 0 : idx;
    }

    /**
     * Makes the label view a clickable, cross-less list of the categories: a click switches that
     * category in the filter, then the listener is told (it redraws and saves).
     */
    public static void setupCategoriesFilter(final Context ctx, AutoLabelUI autoLabel,
                                             final CategoriesFilter filter,
                                             final CategoriesFilterInterface listener) {
        if (autoLabel == null)
            return;
        AutoLabelUISettings settings = new AutoLabelUISettings.Builder()
                .withMaxLabels(Math.max(1, getCategoryCodes(ctx).length))
                .withLabelsClickables(true)
                .withShowCross(false)
                .withTextSize(R.dimen.category_label_text_size)
                .withLabelPadding(R.dimen.category_label_padding)
                .build();
        autoLabel.setSettings(settings);
        autoLabel.setOnLabelClickListener(new AutoLabelUI.OnLabelClickListener() {
            @Override
            public void onClickLabel(Label label) {
                String code = categoryCodeByName(ctx, label.getText());
                if (code != null && filter != null)
                    filter.toggle(code);
                if (listener != null)
                    listener.onClickLabel(label);
            }
        });
    }

    /**
     * Redraws one label per category: filled with the category colour when selected, outlined
     * and grey when not.
     */
    public static void reloadCategories(Context ctx, AutoLabelUI autoLabel, CategoriesFilter filter) {
        if (autoLabel == null)
            return;
        autoLabel.clear();
        String[] codes = getCategoryCodes(ctx);
        String[] names = getCategoryNames(ctx);
        float density = ctx.getResources().getDisplayMetrics().density;
        for (int i = 0; i < codes.length; i++) {
            boolean selected = filter == null || filter.isSelected(codes[i]);
            int color = ContextCompat.getColor(ctx, colorForCategory(codes[i]));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(12 * density);
            if (selected) {
                background.setColor(color);
                autoLabel.setBackground(background);
                autoLabel.setTextColor(android.R.color.white);
            } else {
                background.setColor(0x00000000);
                background.setStroke(Math.max(1, (int) density), color);
                autoLabel.setBackground(background);
                autoLabel.setTextColor(android.R.color.darker_gray);
            }
            autoLabel.addLabel(i < names.length ? names[i] : codes[i], selected);
        }
    }
}
