/*
 * Holds the free and paid flags next to the base filter's active flag, renders them as the spinner
 * text and saves them under the key prefix. Both setters and loadFilter restore the at-least-one
 * rule, so the two flags never end up false together. toggleLabelByName maps a tapped label back
 * onto the matching setter.
 */
package eu.cylavio.ridewithme.common.filters;

import android.content.Context;
import android.content.SharedPreferences;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;

/**
 * Free and/or paid (commercial) waypoints. Both are selected at first; at least one stays
 * selected: switching off the only selected one selects the other instead.
 */
public class FreeCommercialFilter extends CustomRoutesFilter {

    private boolean free = true;
    private boolean commercial = true;

    public FreeCommercialFilter() {
    }

    @Override
    public boolean isFreeCommercialFilter() {
        return true;
    }

    public boolean isFreeSelected() {
        return free;
    }

    public boolean isCommercialSelected() {
        return commercial;
    }

    public boolean isAllSelected() {
        return free && commercial;
    }

    public void setFreeSelected(boolean selected) {
        free = selected;
        // For example, with commercial already off, switching free off turns commercial back on,
        // leaving only paid selected.
        if (!free && !commercial)
            commercial = true;
    }

    public void setCommercialSelected(boolean selected) {
        commercial = selected;
        if (!free && !commercial)
            free = true;
    }

    public String getFreeText(Context ctx) {
        return ctx.getString(R.string.filter_free);
    }

    public String getCommercialText(Context ctx) {
        return ctx.getString(R.string.filter_commercial);
    }

    /**
     * Switches the option whose label text is given (getFreeText or getCommercialText); other
     * texts are ignored.
     */
    public void toggleLabelByName(Context ctx, String text) {
        if (text == null)
            return;
        // Matching is by localized label text, so ctx must yield the same strings that were shown
        // as labels.
        if (text.equals(getFreeText(ctx)))
            setFreeSelected(!free);
        else if (text.equals(getCommercialText(ctx)))
            setCommercialSelected(!commercial);
    }

    @Override
    public String getText() {
        Context ctx = MyApplication.context;
        // Without an application context the English fallbacks "free" and "paid" are used.
        String freeText = ctx != null ? getFreeText(ctx) : "free";
        String commercialText = ctx != null ? getCommercialText(ctx) : "paid";
        if (free && commercial)
            return freeText + ", " + commercialText;
        // Exactly one flag is set at this point, because both false cannot occur.
        return free ? freeText : commercialText;
    }

    @Override
    public void saveFilter(String prefix, SharedPreferences.Editor editor) {
        super.saveFilter(prefix, editor);
        editor.putBoolean(prefix + "free", free);
        editor.putBoolean(prefix + "commercial", commercial);
    }

    public static FreeCommercialFilter loadFilter(String prefix, SharedPreferences prefs) {
        FreeCommercialFilter f = new FreeCommercialFilter();
        f.free = prefs.getBoolean(prefix + "free", true);
        f.commercial = prefs.getBoolean(prefix + "commercial", true);
        // Stored data with both off resets to both on, not to just one of them.
        if (!f.free && !f.commercial) {
            f.free = true;
            f.commercial = true;
        }
        // The active flag is read from the same prefix that saveFilter wrote to.
        f.loadBase(prefix, prefs);
        return f;
    }
}
