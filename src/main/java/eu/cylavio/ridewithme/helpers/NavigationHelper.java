package eu.cylavio.ridewithme.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences the navigation keeps between runs.
 */
public class NavigationHelper {

    static final String PREFS = "user_local_preferences";
    static final String KEY_RESET_TIMESTAMP = "freeride_mapbounds_resettimestamp";
    static final String[] FREE_RIDE_BOUNDS_KEYS = {
            "freeride_mapbounds_northeast_lat1",
            "freeride_mapbounds_northeast_lon1",
            "freeride_mapbounds_southwest_lat1",
            "freeride_mapbounds_southwest_lon1"
    };

    /**
     * Forgets the area free ride has already asked the server about (so it asks again) and
     * records now as the time of the reset; RouteNavigationService resets again once a day has
     * passed since then.
     */
    public static void removeFreeRideMapBounds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : FREE_RIDE_BOUNDS_KEYS)
            editor.remove(key);
        editor.putLong(KEY_RESET_TIMESTAMP, System.currentTimeMillis());
        editor.commit();
    }
}
