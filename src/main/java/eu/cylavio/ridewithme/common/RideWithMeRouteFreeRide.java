package eu.cylavio.ridewithme.common;

/**
 * A free ride: a route without fixed waypoints; the navigation finds the waypoints around the
 * rider as they go. Also the "free ride" card of the main screen, which shows whether a free ride
 * is running.
 */
public class RideWithMeRouteFreeRide extends RideWithMeRoute {
    /** Id of the free ride, also the name of its cache folder. */
    public static final String ROUTE_ID = "freeride";

    private boolean navigationRunning = false;

    public RideWithMeRouteFreeRide() {
        id = ROUTE_ID;
        createWaypointsArray();
    }

    @Override
    public RideWithMeRouteType getRouteType() {
        return RideWithMeRouteType.FREERIDE;
    }

    /** Whether a free-ride navigation is running. */
    public boolean isNavigationRunning() {
        return navigationRunning;
    }

    public void setNavigationRunning(boolean running) {
        navigationRunning = running;
    }
}
