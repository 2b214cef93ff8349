package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.databases.MyWaypointsHistoryDatabase;

/** The navigation service's rules: when a waypoint counts as reached, and what the progress bars show. */
@RunWith(RobolectricTestRunner.class)
public class RouteNavigationServiceTest extends NavigationTestBase {
    private static final double METRE_OF_LONGITUDE = 1 / 69585.0; // at 51.32° N

    private static double[] west(double[] p, double metres) {
        return new double[]{p[0], p[1] - metres * METRE_OF_LONGITUDE};
    }

    private static double[] mid(double[] p, double[] q) {
        return new double[]{(p[0] + q[0]) / 2, (p[1] + q[1]) / 2};
    }

    private static int visits(MyWaypointsHistoryDatabase history) {
        return history.getAllByWaypointId("kd-market-square", 0).size();
    }

    @Test
    public void aWaypointIsReachedInsideItsAccuracyRadiusAndOnlyOnce() throws Exception {
        RouteNavigationActivity3 a = navigateOldTown();
        try (MyWaypointsHistoryDatabase history = new MyWaypointsHistoryDatabase(app)) {
            at(WEST);
            at(west(MARKET, 80)); // the market square's radius is 60 m
            assertEquals(0, visits(history));
            assertFalse(a.findViewById(R.id.layoutLastExecutedWaypoint).isShown());
            at(west(MARKET, 40));
            assertEquals(1, visits(history));
            Wait.until(() -> text(a.findViewById(R.id.layoutLastExecutedWaypoint)).contains(MARKET_NAME));
            at(WEST);
            at(MARKET); // back again: not a second time
            assertEquals(1, visits(history));
        }
    }

    @Test
    public void progressBarsShowTheShareOfTheWayToTheNextWaypointAndOfTheRoute() throws Exception {
        RouteNavigationActivity3 a = navigateOldTown();
        ProgressBar next = a.findViewById(R.id.progressBarNextWaypointRouteProgress);
        ProgressBar route = a.findViewById(R.id.progressBarOverallRouteProgress);
        at(WEST);
        assertEquals(10, next.getProgress()); // the least shown
        assertEquals(5, route.getProgress()); // the least shown
        at(mid(WEST, MARKET));
        assertEquals(50, next.getProgress(), 1); // half of the way from the first fix
        at(MARKET);
        assertEquals(10, next.getProgress()); // the way to the next one starts
        assertEquals(25, route.getProgress()); // 1 of 4
        at(mid(MARKET, CROSSES));
        assertEquals(50, next.getProgress(), 1); // half of the way from the last reached one
        assertEquals(25, route.getProgress());
    }

    @Test
    public void aFreeRideWithNoWaypointsAroundHasNoClosestWaypoint() throws Exception {
        freeRideAt(new double[]{52.0, 23.5}); // far from every waypoint
        assertNull(service.get().getClosestWaypoint());
    }
}
