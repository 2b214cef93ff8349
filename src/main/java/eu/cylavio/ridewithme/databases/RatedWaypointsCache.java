package eu.cylavio.ridewithme.databases;

import android.content.Context;

/**
 * The waypoints each signed-in user of this device has liked (see RatedItemsCache): the waypoint
 * browser adds a waypoint after a vote the server accepted or answered "already rated", removes
 * it after the vote was taken back, and asks isAlreadyVoted before sending a vote.
 */
public class RatedWaypointsCache extends RatedItemsCache {

    public static final String DATABASE_NAME = "ratedwaypointscache.db";

    public RatedWaypointsCache(Context context) {
        super(context, DATABASE_NAME);
    }
}
