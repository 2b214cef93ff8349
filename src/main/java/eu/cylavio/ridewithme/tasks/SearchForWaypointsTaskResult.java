package eu.cylavio.ridewithme.tasks;

import eu.cylavio.ridewithme.common.RideWithMeWaypoint;

import java.util.List;

/**
 * One page of a waypoint search. waypoints is null when the search failed (no connection, HTTP
 * error, unreadable reply) and empty when nothing matched. from is the offset of the page, size
 * the number of waypoints in it, total the number of all matches.
 */
public class SearchForWaypointsTaskResult {

    public interface SearchWaypointsTaskResultsListener {
        void gotResults(SearchForWaypointsTaskResult results);
    }

    public List<RideWithMeWaypoint> waypoints;
    public int from;
    public int size;
    public int total;
    /** HTTP status of the reply; -1 when no reply came. */
    public int httpresult = -1;

    public SearchForWaypointsTaskResult() {
    }

    /** " [id1 name1, id2 name2]" for log lines; " []" when empty or failed. */
    public String waypointsAsShortString() {
        StringBuilder sb = new StringBuilder(" [");
        if (waypoints != null) {
            boolean first = true;
            for (RideWithMeWaypoint wp : waypoints) {
                if (wp == null)
                    continue;
                if (!first)
                    sb.append(", ");
                sb.append(wp.id).append(' ').append(wp.getNameLocalShort());
                first = false;
            }
        }
        return sb.append(']').toString();
    }
}
