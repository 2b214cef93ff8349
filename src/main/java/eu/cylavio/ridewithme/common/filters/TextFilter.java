package eu.cylavio.ridewithme.common.filters;

import android.content.SharedPreferences;

/**
 * A search term typed by the user; the search looks for it in waypoint names, descriptions and
 * tags.
 */
public class TextFilter extends CustomRoutesFilter {

    private String text;

    public TextFilter(String text) {
        this.text = text == null ? "" : text.trim();
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void saveFilter(String prefix, SharedPreferences.Editor editor) {
        super.saveFilter(prefix, editor);
        editor.putString(prefix + "text", text);
    }

    public static TextFilter loadFilter(String prefix, SharedPreferences prefs) {
        TextFilter f = new TextFilter(prefs.getString(prefix + "text", ""));
        f.loadBase(prefix, prefs);
        return f;
    }
}
