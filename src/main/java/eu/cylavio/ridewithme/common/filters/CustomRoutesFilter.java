package eu.cylavio.ridewithme.common.filters;

import android.content.SharedPreferences;

/**
 * A filter of the routes/waypoints search, shown as one row of the filters spinner. Each filter
 * can be switched off without removing it (active flag), knows its own kind, and saves itself
 * under a key prefix; every subclass has a static loadFilter(prefix, prefs) reading that back.
 */
public abstract class CustomRoutesFilter {

    private boolean active = true;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Short text of the filter, as shown in the spinner. */
    public abstract String getText();

    public boolean isCategoryFilter() {
        return false;
    }

    public boolean isFreeCommercialFilter() {
        return false;
    }

    public boolean isGeoFilter() {
        return false;
    }

    public boolean isUserOwnerFilter() {
        return false;
    }

    /** Writes prefix + "active"; subclasses add their own keys under the same prefix. */
    public void saveFilter(String prefix, SharedPreferences.Editor editor) {
        editor.putBoolean(prefix + "active", active);
    }

    /** Reads back what saveFilter wrote for the base part. */
    protected void loadBase(String prefix, SharedPreferences prefs) {
        active = prefs.getBoolean(prefix + "active", true);
    }

    @Override
    public String toString() {
        return getText();
    }
}
