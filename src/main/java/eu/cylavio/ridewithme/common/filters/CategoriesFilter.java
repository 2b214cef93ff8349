package eu.cylavio.ridewithme.common.filters;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.CategoryHelper;

/**
 * Which waypoint categories to show. It keeps the codes the user switched off, so every category
 * is selected at first and a category added to the list later starts selected too. The selected
 * codes are those of CategoryHelper's list minus the switched-off ones.
 */
public class CategoriesFilter extends CustomRoutesFilter {

    private final Set<String> deselected = new HashSet<>();

    public CategoriesFilter() {
    }

    @Override
    public boolean isCategoryFilter() {
        return true;
    }

    /** The selected category codes, in the order of the category list. */
    public Set<String> getCategoriesCodesAsSet() {
        Set<String> result = new LinkedHashSet<>();
        for (String code : CategoryHelper.getCategoryCodes(MyApplication.context)) {
            if (!deselected.contains(code))
                result.add(code);
        }
        return result;
    }

    public boolean isSelected(String code) {
        return code != null && !deselected.contains(code);
    }

    public void setSelected(String code, boolean selected) {
        if (code == null)
            return;
        if (selected)
            deselected.remove(code);
        else
            deselected.add(code);
    }

    /** Switches one category; returns whether it is selected now. */
    public boolean toggle(String code) {
        setSelected(code, !isSelected(code));
        return isSelected(code);
    }

    public boolean isAllSelected() {
        for (String code : CategoryHelper.getCategoryCodes(MyApplication.context)) {
            if (deselected.contains(code))
                return false;
        }
        return true;
    }

    /** Names of the selected categories, or the "all categories" text. */
    public String getText(Context ctx) {
        if (ctx != null && isAllSelected())
            return ctx.getString(R.string.categories_all);
        StringBuilder sb = new StringBuilder();
        for (String code : getCategoriesCodesAsSet()) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(ctx != null ? CategoryHelper.nameForCategory(ctx, code) : code);
        }
        return sb.toString();
    }

    @Override
    public String getText() {
        return getText(MyApplication.context);
    }

    /** The selected codes as the "categorycodes" array of a search request. */
    public JSONArray toJson() {
        JSONArray arr = new JSONArray();
        for (String code : getCategoriesCodesAsSet())
            arr.put(code);
        return arr;
    }

    /** Writes prefix + "deselected" (comma-joined codes) besides the active flag. */
    @Override
    public void saveFilter(String prefix, SharedPreferences.Editor editor) {
        super.saveFilter(prefix, editor);
        editor.putString(prefix + "deselected", String.join(",", deselected));
    }

    public static CategoriesFilter loadFilter(String prefix, SharedPreferences prefs) {
        CategoriesFilter f = new CategoriesFilter();
        String saved = prefs.getString(prefix + "deselected", "");
        if (saved != null && !saved.isEmpty()) {
            for (String code : Arrays.asList(saved.split(","))) {
                if (!code.trim().isEmpty())
                    f.deselected.add(code.trim());
            }
        }
        f.loadBase(prefix, prefs);
        return f;
    }
}
