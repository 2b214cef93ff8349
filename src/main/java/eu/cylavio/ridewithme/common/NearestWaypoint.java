package eu.cylavio.ridewithme.common;

import android.location.Location;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import eu.cylavio.ridewithme.helpers.FormattingHelper;

/**
 * A waypoint with its straight-line distance from a location, and an estimate of the way there:
 * the road is taken as 25% longer than the straight line, ridden at the speed the location
 * reports when moving faster than walking pace, otherwise at an average 15 km/h.
 */
public class NearestWaypoint {

    /** Roads wind: the way is estimated this much longer than the straight line. */
    public static final double ROAD_FACTOR = 1.25;
    /** Average riding speed used when the location reports no useful speed (15 km/h). */
    public static final double DEFAULT_SPEED_MPS = 15.0 / 3.6;
    /** Slower reported speeds are treated as standing still. */
    public static final double MIN_MOVING_SPEED_MPS = 2.0;

    public RideWithMeWaypointOrdered waypoint;
    public float distanceInMeters;

    private boolean estimated = false;
    private double estimatedDistanceInMeters = 0;
    private long estimatedTimeInMinutes = 0;
    private long estimatedArriveTimeMs = 0;

    public NearestWaypoint() {
    }

    public NearestWaypoint(float distanceInMeters, RideWithMeWaypointOrdered waypoint) {
        this.distanceInMeters = distanceInMeters;
        this.waypoint = waypoint;
    }

    /**
     * Estimates the remaining way and time from location to the waypoint (distanceInMeters, the
     * distance found when this object was made, is left as it is). Does nothing without a
     * location or a waypoint position.
     */
    public void calculateEstimatedDistanceAndArriveTime(Location location) {
        if (location == null || waypoint == null || waypoint.location == null)
            return;

        float[] dist = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                waypoint.location.latitude, waypoint.location.longitude, dist);

        double speed = DEFAULT_SPEED_MPS;
        if (location.hasSpeed() && location.getSpeed() >= MIN_MOVING_SPEED_MPS)
            speed = location.getSpeed();

        estimatedDistanceInMeters = dist[0] * ROAD_FACTOR;
        double seconds = estimatedDistanceInMeters / speed;
        estimatedTimeInMinutes = Math.round(seconds / 60.0);
        estimatedArriveTimeMs = System.currentTimeMillis() + (long) (seconds * 1000.0);
        estimated = true;
    }

    /** Estimated way in metres; 0 before calculateEstimatedDistanceAndArriveTime. */
    public double getEstimatedDistanceInMeters() {
        return estimatedDistanceInMeters;
    }

    /** Estimated time in whole minutes (rounded); 0 before calculateEstimatedDistanceAndArriveTime. */
    public long getEstimatedTimeInMinutes() {
        return estimatedTimeInMinutes;
    }

    /**
     * Shows the estimate: with asClockTime the arrival clock time ("14:17"), otherwise the time
     * left ("12 min", "1 h 05 min"). "-" when nothing was estimated yet.
     */
    public void fillArriveTime(TextView textView, boolean asClockTime) {
        if (textView == null)
            return;
        if (!estimated) {
            textView.setText("-");
            return;
        }
        if (asClockTime)
            textView.setText(new SimpleDateFormat("HH:mm").format(new Date(estimatedArriveTimeMs)));
        else
            textView.setText(FormattingHelper.formatInTime(estimatedTimeInMinutes, false));
    }

    /**
     * Shows the estimated way ("850 m", "12.3 km"); without withUnit only the number. "-" when
     * nothing was estimated yet.
     */
    public void fillDistance(TextView textView, boolean withUnit) {
        if (textView == null)
            return;
        if (!estimated) {
            textView.setText("-");
            return;
        }
        textView.setText(FormattingHelper.formatDistance(estimatedDistanceInMeters, !withUnit));
    }

    @Override
    public String toString() {
        return "NearestWaypoint{" + (waypoint != null ? waypoint.id : "null") + ", " + distanceInMeters + " m}";
    }
}
