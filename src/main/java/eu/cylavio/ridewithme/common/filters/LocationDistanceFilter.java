/*
 * Holds a centre point and a distance string for a geo search, converts the distance to metres
 * with parseDistanceInMeters, and puts both forms into the request JSON. Coordinates are saved as
 * strings under the key prefix and parsed back by loadFilter, with 0,0 as the fallback.
 */
package eu.cylavio.ridewithme.common.filters;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Keeps waypoints within a distance of a point. The distance is a string with a unit, as the
 * callers write it: "15km", "500m", "2.5km"; a bare number is metres.
 */
public class LocationDistanceFilter extends CustomRoutesFilter {

    public double lat;
    public double lon;
    public String distance = "5km";

    /** The distance in metres; -1 when the string cannot be read. */
    public double getDistanceInMeters() {
        return parseDistanceInMeters(distance);
    }

    public static double parseDistanceInMeters(String distance) {
        if (distance == null)
            return -1;
        // Case and a decimal comma are normalised: " 2,5 KM" becomes "2.5km", which gives 2.5 ×
        // 1000 = 2500.
        String d = distance.trim().toLowerCase(Locale.ROOT).replace(",", ".");
        double factor = 1;
        // "km" is tested before "m" because it also ends in m; "500m" gives 500 with factor 1.
        if (d.endsWith("km")) {
            factor = 1000;
            d = d.substring(0, d.length() - 2);
        } else if (d.endsWith("m")) {
            d = d.substring(0, d.length() - 1);
        }
        try {
            double v = Double.parseDouble(d.trim());
            // Negative values and unreadable text both give -1, e.g. "-3m" or "five km".
            return v < 0 ? -1 : v * factor;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean isGeoFilter() {
        return true;
    }

    @Override
    public String getText() {
        return "< " + distance;
    }

    /** {"lat": .., "lon": .., "distance": "15km", "distance_m": 15000} */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("lat", lat);
        json.put("lon", lon);
        json.put("distance", distance);
        // distance_m is -1 when the distance string cannot be read.
        json.put("distance_m", getDistanceInMeters());
        return json;
    }

    @Override
    public void saveFilter(String prefix, SharedPreferences.Editor editor) {
        super.saveFilter(prefix, editor);
        // Stored as strings because SharedPreferences has no double type.
        editor.putString(prefix + "lat", Double.toString(lat));
        editor.putString(prefix + "lon", Double.toString(lon));
        editor.putString(prefix + "distance", distance);
    }

    public static LocationDistanceFilter loadFilter(String prefix, SharedPreferences prefs) {
        LocationDistanceFilter f = new LocationDistanceFilter();
        try {
            f.lat = Double.parseDouble(prefs.getString(prefix + "lat", "0"));
            f.lon = Double.parseDouble(prefs.getString(prefix + "lon", "0"));
        } catch (NumberFormatException e) {
            // One unreadable coordinate resets both to 0.
            f.lat = 0;
            f.lon = 0;
        }
        f.distance = prefs.getString(prefix + "distance", "5km");
        f.loadBase(prefix, prefs);
        return f;
    }
}
