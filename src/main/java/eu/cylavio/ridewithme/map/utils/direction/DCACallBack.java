package eu.cylavio.ridewithme.map.utils.direction;

import java.util.HashMap;
import java.util.List;

import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;

/**
 * Receives calculated directions.
 */
public interface DCACallBack {

    /**
     * Directions for many waypoint pairs at once: the key is the pair key
     * (RideWithMeRoute.generateDirectionsKey) and the value the directions between those two
     * waypoints. The timestamp is the one the request was started with, so a caller can tell
     * which request the answer belongs to. Called on the UI thread.
     */
    void onDirectionLoaded(HashMap<String, List<GDirection>> waypointDirections, long requestTimestamp);

    /**
     * Directions of a single request together with the raw reply they were parsed from.
     */
    void onDirectionLoaded(List<GDirection> directions, String response);
}
