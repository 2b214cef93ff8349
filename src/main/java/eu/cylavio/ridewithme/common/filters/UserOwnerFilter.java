/*
 * Selects items by the owner's email, carries a display name for the spinner, and saves both under
 * the key prefix beside the base active flag.
 */
package eu.cylavio.ridewithme.common.filters;

import android.content.SharedPreferences;

/**
 * Keeps only what one user owns, by the owner's e-mail (the owner_email of waypoints and
 * routes); name is only for display.
 */
public class UserOwnerFilter extends CustomRoutesFilter {

    public String email;
    public String name;

    public UserOwnerFilter() {
    }

    public UserOwnerFilter(String email, String name) {
        this.email = email;
        this.name = name;
    }

    @Override
    public boolean isUserOwnerFilter() {
        return true;
    }

    @Override
    public String getText() {
        // Spinner text prefers the name, then the email, then an empty string when both are null.
        if (name != null && !name.isEmpty())
            return name;
        return email == null ? "" : email;
    }

    @Override
    public void saveFilter(String prefix, SharedPreferences.Editor editor) {
        super.saveFilter(prefix, editor);
        // A null value removes the key in SharedPreferences, and loadFilter's null defaults read
        // it back as null.
        editor.putString(prefix + "email", email);
        editor.putString(prefix + "name", name);
    }

    public static UserOwnerFilter loadFilter(String prefix, SharedPreferences prefs) {
        UserOwnerFilter f = new UserOwnerFilter(prefs.getString(prefix + "email", null),
                prefs.getString(prefix + "name", null));
        f.loadBase(prefix, prefs);
        return f;
    }
}
