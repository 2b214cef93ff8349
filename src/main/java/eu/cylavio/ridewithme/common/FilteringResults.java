package eu.cylavio.ridewithme.common;

import java.util.ArrayList;
import java.util.List;

/**
 * What a change of the waypoint filter did: ids of waypoints that became visible (added) and of
 * those now filtered out (removed).
 */
public class FilteringResults {
    public final List<String> added = new ArrayList<>();
    public final List<String> removed = new ArrayList<>();
}
