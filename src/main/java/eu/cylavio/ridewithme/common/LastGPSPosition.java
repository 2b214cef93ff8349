/*
 * Carries the last known location fix between components, as Intent extras and as JSON. Each
 * writer skips everything while isempty is true, and each reader clears isempty only when it finds
 * both coordinates, so a fix without a position round-trips as empty.
 */
package eu.cylavio.ridewithme.common;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class LastGPSPosition {
    /**
     * -1 and 0 mark fields that were never filled; position defaults to 0,0 and counts only when
     * isempty is false.
     */
    public int accuracy = -1;
    public int altitude = -1;
    public long locationdate = 0;
    public LatLng position = new LatLng(0,0);
    public boolean isempty = true;

    /**
     * Keys are the prefix plus a dotted suffix: prefix "last" gives "last.accuracy" and
     * "last.position_lat".
     */
    public void toIntent(String prefix, Intent intent) {
        if(isempty) {
            return;
        }

        intent.putExtra(prefix + ".accuracy", accuracy);
        intent.putExtra(prefix + ".altitude", altitude);
        intent.putExtra(prefix + ".locationdate", locationdate);
        intent.putExtra(prefix + ".position_lat", position.latitude);
        intent.putExtra(prefix + ".position_lon", position.longitude);
    }

    /**
     * Never returns null; missing extras keep the defaults, and a coordinate pair with only one
     * half present leaves the result empty.
     */
    public static LastGPSPosition fromIntent(String prefix, Intent intent) {
        LastGPSPosition p = new LastGPSPosition();

        if(intent.hasExtra(prefix + ".accuracy")) {
            p.accuracy = intent.getIntExtra(prefix + ".accuracy", -1);
        }

        if(intent.hasExtra(prefix + ".altitude")) {
            p.altitude = intent.getIntExtra(prefix + ".altitude", -1);
        }

        if(intent.hasExtra(prefix + ".locationdate")) {
            p.locationdate = intent.getLongExtra(prefix + ".locationdate", 0);
        }

        if(intent.hasExtra(prefix + ".position_lat") && intent.hasExtra(prefix + ".position_lon")) {
            double lat = intent.getDoubleExtra(prefix + ".position_lat", 0);
            double lon = intent.getDoubleExtra(prefix + ".position_lon", 0);
            p.position = new LatLng(lat, lon);
            p.isempty = false;
        }

        return p;
    }

    /**
     * Stores the fix as a nested object under the key prefix in json, with latitude as x and
     * longitude as y; fromJson expects that nested object, not the outer one.
     */
    public void toJson(String prefix, JSONObject json) {
        if(isempty) {
            return;
        }

        JSONObject location = new JSONObject();
        try {
            location.put("accuracy", accuracy);
            location.put("altitude", altitude);
            location.put("locationdate", locationdate);


            JSONObject position_json = new JSONObject();

            position_json.put("x", position.latitude);
            position_json.put("y", position.longitude);


            location.put("position", position_json);

            json.put(prefix, location);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when a present field cannot be read as the expected type, such as an accuracy
     * that is not a number; absent fields keep their defaults.
     */
    public static LastGPSPosition fromJson(JSONObject location) {
        LastGPSPosition p = new LastGPSPosition();

        try {
            if(location.has("accuracy")) {
                p.accuracy = location.getInt("accuracy");
            }

            if(location.has("altitude")) {
                p.altitude = location.getInt("altitude");
            }

            if(location.has("locationdate")) {
               p.locationdate = location.getLong("locationdate");
            }

            if(location.has("position")) {
                JSONObject jpos = location.getJSONObject("position");

                if(jpos.has("x") && jpos.has("y")) {
                    // x and y map back to latitude and longitude, mirroring toJson.
                    double lat = jpos.getDouble("x");
                    double lon = jpos.getDouble("y");
                    p.position = new LatLng(lat, lon);
                    p.isempty = false;
                }
            }
            return p;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
