package eu.cylavio.ridewithme.common;

/**
 * The "browse routes" card of the main screen: no waypoints of its own; its open button shows the
 * server's routes (MapsActivity with actAsRoutesSearch). While a route navigation runs, the card
 * offers to go back to it or to stop it.
 */
public class RideWithMeRouteBrowser extends RideWithMeRoute {
    public static final String ROUTE_ID = "browser";

    private boolean navigationRunning = false;

    public RideWithMeRouteBrowser() {
        id = ROUTE_ID;
        createWaypointsArray();
    }

    @Override
    public RideWithMeRouteType getRouteType() {
        return RideWithMeRouteType.BROWSER;
    }

    /** Whether a route navigation (not a free ride) is running. */
    public boolean isNavigationRunning() {
        return navigationRunning;
    }

    public void setNavigationRunning(boolean running) {
        navigationRunning = running;
    }
}
