// Stand-in for the road-routing engine behind routes.example: there is no road network here, so a
// leg between two waypoints is the great-circle arc between their stored coordinates, cut into a
// few steps and ridden at a fixed speed, written in the shape of a Google Directions reply.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Directions {

    static final double EARTH_RADIUS_M = 6371008.8;
    private static final String[] COMPASS = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};

    private Directions() {
    }

    /** {lat, lon} in degrees from a waypoint's "location". */
    static double[] latLon(JSONObject waypoint) throws JSONException {
        JSONObject loc = waypoint.getJSONObject("location");
        return new double[] {loc.getDouble("lat"), loc.getDouble("lon")};
    }

    /** Great-circle (haversine) distance in metres. */
    static double metres(double[] a, double[] b) {
        return EARTH_RADIUS_M * angle(a, b);
    }

    static double seconds(double metres, double speedKmh) {
        return metres / (speedKmh / 3.6);
    }

    private static double angle(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]);
        double dp = p2 - p1, dl = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Initial bearing from a to b in degrees, 0 = north, clockwise. */
    static double bearing(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** The point at fraction f of the great-circle arc from a to b. */
    static double[] along(double[] a, double[] b, double f) {
        double d = angle(a, b);
        if (d < 1e-12)
            return new double[] {a[0], a[1]};
        double p1 = Math.toRadians(a[0]), l1 = Math.toRadians(a[1]), p2 = Math.toRadians(b[0]), l2 = Math.toRadians(b[1]);
        double ka = Math.sin((1 - f) * d) / Math.sin(d), kb = Math.sin(f * d) / Math.sin(d);
        double x = ka * Math.cos(p1) * Math.cos(l1) + kb * Math.cos(p2) * Math.cos(l2);
        double y = ka * Math.cos(p1) * Math.sin(l1) + kb * Math.cos(p2) * Math.sin(l2);
        double z = ka * Math.sin(p1) + kb * Math.sin(p2);
        return new double[] {Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x))};
    }

    /** A Google-Directions-shaped reply for riding from one waypoint to the next. */
    static JSONObject leg(JSONObject from, JSONObject to, double speedKmh) throws JSONException {
        double[] a = latLon(from), b = latLon(to);
        double total = metres(a, b);
        // Unlike Google's steps, which follow turns on roads, the leg is cut into equal arcs: one
        // per started 300 m, with at least 1 and at most 6. So 1000 m gives 4 steps of 250 m, and
        // 5 km gives 6.
        int stepCount = (int) Math.max(1, Math.min(6, Math.ceil(total / 300)));
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= stepCount; i++)
            points.add(along(a, b, (double) i / stepCount));

        String toName = name(to);
        JSONArray steps = new JSONArray();
        long legMetres = 0, legSeconds = 0;
        for (int i = 0; i < stepCount; i++) {
            double[] p = points.get(i), q = points.get(i + 1);
            long m = Math.round(metres(p, q));
            long s = Math.round(seconds(m, speedKmh));
            legMetres += m;
            legSeconds += s;
            String heading = COMPASS[(int) Math.round(bearing(p, q) / 45) % 8];
            String html = i == 0 ? "Head <b>" + heading + "</b> toward <b>" + toName + "</b>"
                    : "Continue <b>" + heading + "</b>";
            if (i == stepCount - 1)
                html += "<div style=\"font-size:0.9em\">Destination: <b>" + toName + "</b></div>";
            steps.put(new JSONObject()
                    .put("distance", distance(m))
                    .put("duration", duration(s))
                    .put("start_location", location(p))
                    .put("end_location", location(q))
                    .put("polyline", new JSONObject().put("points", encode(List.of(p, q))))
                    .put("html_instructions", html)
                    .put("travel_mode", "BICYCLING"));
        }
        JSONObject legJson = new JSONObject()
                .put("distance", distance(legMetres))
                .put("duration", duration(legSeconds))
                .put("start_location", location(a))
                .put("end_location", location(b))
                .put("start_address", name(from))
                .put("end_address", toName)
                .put("steps", steps);
        JSONObject bounds = new JSONObject()
                .put("northeast", location(new double[] {Math.max(a[0], b[0]), Math.max(a[1], b[1])}))
                .put("southwest", location(new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1])}));
        JSONObject route = new JSONObject()
                .put("summary", name(from) + " - " + toName)
                .put("bounds", bounds)
                .put("legs", new JSONArray().put(legJson))
                .put("overview_polyline", new JSONObject().put("points", encode(points)))
                .put("warnings", new JSONArray())
                .put("copyrights", "Great-circle estimate of the local server replacement");
        // A Google reply also carries geocoded_waypoints, and each of its routes has a
        // waypoint_order; this reply has only status and routes.
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    private static String name(JSONObject waypoint) {
        String name = waypoint.optString("name_en", waypoint.optString("name_pl", ""));
        return name.isEmpty() ? waypoint.optString("id") : name;
    }

    private static JSONObject location(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    static JSONObject distance(long metres) throws JSONException {
        String text = metres < 1000 ? metres + " m" : String.format(java.util.Locale.US, "%.1f km", metres / 1000.0);
        return new JSONObject().put("value", metres).put("text", text);
    }

    static JSONObject duration(long seconds) throws JSONException {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String text = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : (minutes / 60) + (minutes / 60 == 1 ? " hour " : " hours ") + (minutes % 60) + " mins";
        return new JSONObject().put("value", seconds).put("text", text);
    }

    /** Google's encoded polyline of points {lat, lon}. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lon - lastLon, out);
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
