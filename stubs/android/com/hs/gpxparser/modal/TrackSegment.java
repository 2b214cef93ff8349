// Stand-in for gpxparser's TrackSegment: an ordered run of track points.
package com.hs.gpxparser.modal;

import java.util.ArrayList;
import java.util.List;

public class TrackSegment {
    private final List<Waypoint> waypoints = new ArrayList<>();

    public void addWaypoint(Waypoint waypoint) {
        waypoints.add(waypoint);
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }
}
