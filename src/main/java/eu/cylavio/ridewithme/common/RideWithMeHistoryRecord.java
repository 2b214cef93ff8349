package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import eu.cylavio.ridewithme.databases.FreeRideWaypointsCache;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase;
import eu.cylavio.ridewithme.databases.MyWaypointsHistoryDatabase;
import eu.cylavio.ridewithme.helpers.FormattingHelper;
import eu.cylavio.ridewithme.helpers.GeoHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One ride of the history as the history list and the goodbye window show it: the ride's row
 * (record), its recorded points (details, oldest first) and the route as it was navigated (route,
 * read from the row's route JSON). calculateVariablesFromHistoryPoints works out the ride's
 * distance, time, altitudes, climbs and speeds from the points; the *Formatted methods give
 * them as short texts. The summary record is the header row of the history list (all rides'
 * totals) and has no ride.
 */
public class RideWithMeHistoryRecord implements SearchableActivityRecyclerItem {

    /** Half the side (degrees) of the box around a point where a free ride's waypoint is looked up. */
    private static final double CACHE_LOOKUP_BOX = 0.05;

    public final MyRoutesHistoryDatabase.HistoryRecord record;
    public final List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> details;
    /** The navigated route, null for the summary record or when the ride has no route JSON. */
    public RideWithMeRoute route;
    private final boolean summary;

    /** Metres. */
    private double distance;
    /** Seconds. */
    private long duration;
    /** Metres; NaN when there is no point. */
    private double altMin = Double.NaN;
    private double altMax = Double.NaN;
    /** Metres climbed and descended. */
    private double distanceUp;
    private double distanceDown;
    /** km/h. */
    private double speedMax;
    private double speedAvg;
    /** Distinct waypoints reached during the ride. */
    private int executedWaypoints;

    public RideWithMeHistoryRecord(MyRoutesHistoryDatabase.HistoryRecord record,
                                   List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> details) {
        this(record, details, false);
    }

    private RideWithMeHistoryRecord(MyRoutesHistoryDatabase.HistoryRecord record,
                                    List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> details,
                                    boolean summary) {
        this.record = record;
        this.details = details != null ? details : new ArrayList<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord>();
        this.summary = summary;
        if (record != null)
            this.route = readRoute(record);
    }

    /** The header row of the history list; its texts are the totals of all rides. */
    public static RideWithMeHistoryRecord createSummaryRecord() {
        return new RideWithMeHistoryRecord(null, null, true);
    }

    public boolean isSummaryRecord() {
        return summary;
    }

    /** The route stored with the ride ({id, ...} as RideWithMeRoute.toJson writes it). */
    private static RideWithMeRoute readRoute(MyRoutesHistoryDatabase.HistoryRecord record) {
        if (record.routejson == null || record.routejson.isEmpty())
            return null;
        try {
            JSONObject doc = new JSONObject(record.routejson);
            JSONObject envelope = new JSONObject();
            envelope.put("doc", doc);
            envelope.put("id", doc.optString("id", record.routeref));
            RideWithMeRoute route = RideWithMeRoute.fromJson(envelope);
            if (route.id == null)
                route.id = record.routeref;
            return route;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works out distance, time, altitudes, climbs, speeds and the reached waypoints from the
     * points. The time is the ride's start to end, or first to last point while it has not
     * ended; the average speed is distance over that time (the mean of the points' speeds when
     * the time is 0).
     */
    public void calculateVariablesFromHistoryPoints(Context context) {
        distance = 0;
        distanceUp = 0;
        distanceDown = 0;
        speedMax = 0;
        speedAvg = 0;
        altMin = Double.NaN;
        altMax = Double.NaN;
        double speedSum = 0;
        Set<String> reached = new LinkedHashSet<>();
        MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord previous = null;
        for (MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord p : details) {
            if (previous != null) {
                float[] result = new float[1];
                Location.distanceBetween(previous.lat, previous.lon, p.lat, p.lon, result);
                distance += result[0];
                double climb = p.alt - previous.alt;
                if (climb > 0)
                    distanceUp += climb;
                else
                    distanceDown -= climb;
            }
            altMin = Double.isNaN(altMin) ? p.alt : Math.min(altMin, p.alt);
            altMax = Double.isNaN(altMax) ? p.alt : Math.max(altMax, p.alt);
            double kmph = GeoHelper.convertSpeedFromMps2Kmph(p.speed);
            speedMax = Math.max(speedMax, kmph);
            speedSum += kmph;
            if (p.waypointid != null && !p.waypointid.isEmpty())
                reached.add(p.waypointid);
            previous = p;
        }

        duration = record != null ? record.getDurationSeconds() : 0;
        if (duration == 0 && details.size() > 1)
            duration = Math.max(0, details.get(details.size() - 1).entered - details.get(0).entered);

        if (duration > 0)
            speedAvg = distance / 1000.0 / (duration / 3600.0);
        else if (!details.isEmpty())
            speedAvg = speedSum / details.size();

        executedWaypoints = Math.max(reached.size(), record != null ? record.visitedwaypoints : 0);
    }

    /** Metres as "850 m" / "12.3 km"; valueOnly leaves the unit out. */
    public static String totalDistanceFormatted(float meters, boolean valueOnly) {
        return FormattingHelper.formatDistance(meters, valueOnly);
    }

    /** Seconds as "12 min", "1 h 05 min". */
    public static String totalTimeFormatted(long seconds) {
        return FormattingHelper.formatInTime(seconds / 60, false);
    }

    public String totalDistanceFormatted() {
        return totalDistanceFormatted((float) distance, false);
    }

    public String totalTimeFormatted() {
        return totalTimeFormatted(duration);
    }

    /** Waypoints reached, "2 / 5" when the route has a known number of waypoints. */
    public String waypointsCountFormatted() {
        int inRoute = route != null && !isFreeRide() ? route.getWaypointsSize() : 0;
        return inRoute > 0 ? executedWaypoints + " / " + inRoute : Integer.toString(executedWaypoints);
    }

    public String altMinFormatted() {
        return Double.isNaN(altMin) ? "-" : FormattingHelper.formatAltitude(altMin);
    }

    public String altMaxFormatted() {
        return Double.isNaN(altMax) ? "-" : FormattingHelper.formatAltitude(altMax);
    }

    public String distanceUpFormatted() {
        return FormattingHelper.formatAltitude(distanceUp);
    }

    public String distanceDownFormatted() {
        return FormattingHelper.formatAltitude(distanceDown);
    }

    public String speedMaxFormatted() {
        return FormattingHelper.formatSpeed(speedMax);
    }

    public String speedAvgFormatted() {
        return FormattingHelper.formatSpeed(speedAvg);
    }

    private boolean isFreeRide() {
        return route != null && route.id != null && route.id.startsWith("freeRideID");
    }

    /**
     * The waypoints reached during the ride, in the order they were reached, numbered from 1.
     * Each is taken from the ride's route, else from the free-ride cache near the point where it
     * was reached, else made from that point and the name the visit history kept. With
     * addToRoute they are also added to the ride's route (e.g. to share a free ride).
     */
    public List<RideWithMeWaypointOrdered> readWaypointsFromHistoryDetails(Context context, boolean addToRoute) {
        List<RideWithMeWaypointOrdered> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        FreeRideWaypointsCache cache = null;
        MyWaypointsHistoryDatabase visits = null;
        for (MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord p : details) {
            if (p.waypointid == null || p.waypointid.isEmpty() || !seen.add(p.waypointid))
                continue;
            RideWithMeWaypointOrdered waypoint = null;
            RideWithMeWaypointOrdered inRoute = route != null ? route.getWaypointById(p.waypointid) : null;
            if (inRoute != null) {
                waypoint = new RideWithMeWaypointOrdered();
                waypoint.updateBy(inRoute);
            }
            if (waypoint == null) {
                if (cache == null)
                    cache = new FreeRideWaypointsCache(context);
                for (RideWithMeWaypoint w : cache.getAll(p.lat - CACHE_LOOKUP_BOX, p.lon - CACHE_LOOKUP_BOX,
                        p.lat + CACHE_LOOKUP_BOX, p.lon + CACHE_LOOKUP_BOX, null)) {
                    if (p.waypointid.equals(w.id)) {
                        waypoint = new RideWithMeWaypointOrdered();
                        waypoint.updateBy(w);
                        break;
                    }
                }
            }
            if (waypoint == null) {
                if (visits == null)
                    visits = new MyWaypointsHistoryDatabase(context);
                List<MyWaypointsHistoryDatabase.HistoryRecord> visit = visits.getAllByWaypointId(p.waypointid, 1);
                waypoint = new RideWithMeWaypointOrdered();
                waypoint.id = p.waypointid;
                waypoint.name_pl = visit.isEmpty() ? null : visit.get(0).name;
                waypoint.description_pl = "";
                waypoint.location = new LatLng(p.lat, p.lon);
                waypoint.created = p.entered;
                waypoint.setTags(Collections.<String>emptyList());
            }
            // the lists show the description; a waypoint without one shows an empty text
            if (waypoint.description_pl == null)
                waypoint.description_pl = "";
            waypoint.order = result.size() + 1;
            result.add(waypoint);
        }
        if (addToRoute && route != null) {
            for (RideWithMeWaypointOrdered w : result)
                route.addWaypointsSafe(w, null);
        }
        return result;
    }
}
