package eu.cylavio.ridewithme.map.utils.direction.util;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDPath;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;

/**
 * Reading directions replies.
 */
public class Util {

    /**
     * Parses a reply shaped like Google's Directions answer:
     * {status?, routes:[{summary?, copyrights?, overview_polyline?:{points},
     *   legs:[{distance:{value,text}, duration:{value,text}, start_location:{lat,lng},
     *          end_location:{lat,lng}, start_address?, end_address?,
     *          steps:[{distance, duration, html_instructions, start_location, end_location,
     *                  polyline:{points}}]}]}]}
     * into one GDirection per route. Distances are metres, durations seconds, polylines use the
     * Google encoded polyline format. A status other than "OK" (or "ok") gives an empty list; a
     * missing status counts as OK. Missing optional parts are left empty.
     */
    public static List<GDirection> parseJsonGDir(JSONObject json) throws JSONException {
        List<GDirection> directions = new ArrayList<>();
        if (json == null)
            return directions;

        String status = json.optString("status", "OK");
        if (!"OK".equalsIgnoreCase(status))
            return directions;

        JSONArray routes = json.optJSONArray("routes");
        if (routes == null)
            return directions;

        for (int r = 0; r < routes.length(); r++) {
            JSONObject route = routes.getJSONObject(r);
            List<GDLegs> legs = new ArrayList<>();
            JSONArray legsJson = route.optJSONArray("legs");
            if (legsJson != null) {
                for (int l = 0; l < legsJson.length(); l++) {
                    legs.add(parseLeg(legsJson.getJSONObject(l)));
                }
            }
            GDirection direction = new GDirection(legs);
            if (route.has("summary"))
                direction.setSummary(route.getString("summary"));
            if (route.has("copyrights"))
                direction.setCopyrights(route.getString("copyrights"));
            JSONObject overview = route.optJSONObject("overview_polyline");
            if (overview != null && overview.has("points"))
                direction.setOverviewPath(decodePoly(overview.getString("points")));
            directions.add(direction);
        }
        return directions;
    }

    private static GDLegs parseLeg(JSONObject leg) throws JSONException {
        List<GDPath> paths = new ArrayList<>();
        JSONArray steps = leg.optJSONArray("steps");
        if (steps != null) {
            for (int s = 0; s < steps.length(); s++) {
                paths.add(parseStep(steps.getJSONObject(s)));
            }
        }
        GDLegs legs = new GDLegs(paths);
        JSONObject distance = leg.optJSONObject("distance");
        if (distance != null) {
            legs.setmDistance(distance.optLong("value", 0));
            legs.setmDistanceText(distance.optString("text", null));
        }
        JSONObject duration = leg.optJSONObject("duration");
        if (duration != null) {
            legs.setmDuration(duration.optLong("value", 0));
            legs.setmDurationText(duration.optString("text", null));
        }
        legs.setmStartLocation(parseLocation(leg.optJSONObject("start_location")));
        legs.setmEndLocation(parseLocation(leg.optJSONObject("end_location")));
        if (leg.has("start_address"))
            legs.setmStartAddress(leg.getString("start_address"));
        if (leg.has("end_address"))
            legs.setmEndAddress(leg.getString("end_address"));
        return legs;
    }

    private static GDPath parseStep(JSONObject step) throws JSONException {
        LatLng start = parseLocation(step.optJSONObject("start_location"));
        LatLng end = parseLocation(step.optJSONObject("end_location"));

        List<LatLng> points;
        JSONObject polyline = step.optJSONObject("polyline");
        if (polyline != null && polyline.has("points")) {
            points = decodePoly(polyline.getString("points"));
        } else {
            // Without a polyline the step is drawn as a straight line between its ends.
            points = new ArrayList<>();
            if (start != null) points.add(start);
            if (end != null) points.add(end);
        }

        GDPath path = new GDPath(points);
        JSONObject distance = step.optJSONObject("distance");
        if (distance != null) {
            path.setDistance(distance.optInt("value", 0));
            path.setDistanceText(distance.optString("text", null));
        }
        JSONObject duration = step.optJSONObject("duration");
        if (duration != null) {
            path.setDuration(duration.optInt("value", 0));
            path.setDurationText(duration.optString("text", null));
        }
        path.setHtmlText(step.optString("html_instructions", ""));
        path.setStartLocation(start);
        path.setEndLocation(end);
        return path;
    }

    private static LatLng parseLocation(JSONObject loc) throws JSONException {
        if (loc == null || !loc.has("lat") || !loc.has("lng"))
            return null;
        return new LatLng(loc.getDouble("lat"), loc.getDouble("lng"));
    }

    /**
     * Decodes an encoded polyline: each value is the difference to the previous coordinate,
     * times 1e5, stored sign-folded (shifted left by one, inverted when negative) in 5-bit groups
     * from the lowest, each group plus 63 as one character, with 0x20 set on all but the last
     * group. Latitude and longitude alternate. A truncated string ends the list at the last
     * complete point.
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> points = new ArrayList<>();
        if (encoded == null)
            return points;

        int index = 0;
        int len = encoded.length();
        long lat = 0;
        long lng = 0;

        while (index < len) {
            long[] value = new long[1];
            index = readValue(encoded, index, value);
            if (index < 0)
                break;
            lat += value[0];

            index = readValue(encoded, index, value);
            if (index < 0)
                break;
            lng += value[0];

            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /** Reads one value starting at index; returns the index after it, or -1 if the text ends first. */
    private static int readValue(String encoded, int index, long[] out) {
        long result = 0;
        int shift = 0;
        while (true) {
            if (index >= encoded.length())
                return -1;
            int b = encoded.charAt(index++) - 63;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
            if (b < 0x20)
                break;
        }
        out[0] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
        return index;
    }
}
