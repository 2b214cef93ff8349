/*
 * Checks that the history totals add up distance and visited waypoints from every ride, but time
 * only from rides with an end time. It also checks that removing a ride takes its share out of all
 * three totals. The expected distances come from Location.distanceBetween on the same coordinates,
 * and both databases are opened on the Robolectric application context.
 */
package eu.cylavio.ridewithme.databases;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The totals of the history's summary row. */
@RunWith(RobolectricTestRunner.class)
public class RoutesHistoryDatabaseTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void totalsCountEveryRideAndTheTimeOfEndedOnes() {
        MyRoutesHistoryDatabase history = new MyRoutesHistoryDatabase(ctx);
        MyRoutesHistoryDetailsDatabase details = new MyRoutesHistoryDetailsDatabase(ctx);

        // createNewRouteHistory returns the ride's id, which keys its points in the details
        // database. The ride starts at 1000 and ends at 1600 below, so it adds 600 to the total
        // time.
        int ended = history.createNewRouteHistory(1000, "route-a", "{}");
        details.addNewLocation(ended, 54.3500, 18.6500, 10, 1000, 4.0f, "");
        details.addNewLocation(ended, 54.3510, 18.6500, 12, 1060, 5.0f, "wp1");
        history.updateRouteVisitedWaypoints(ended, 2);
        history.updateRouteEndtime(ended, 1600);
        // still riding: its points and waypoints count, its time not yet
        int riding = history.createNewRouteHistory(5000, "route-b", "{}");
        details.addNewLocation(riding, 54.3600, 18.6500, 10, 5000, 4.0f, "");
        details.addNewLocation(riding, 54.3620, 18.6500, 10, 5060, 4.0f, "wp2");
        history.updateRouteVisitedWaypoints(riding, 1);

        float[] first = new float[1];
        float[] second = new float[1];
        Location.distanceBetween(54.3500, 18.6500, 54.3510, 18.6500, first);
        Location.distanceBetween(54.3600, 18.6500, 54.3620, 18.6500, second);
        // Each ride has one segment, so the total is the sum of the two distanceBetween results in
        // metres, within half a metre.
        assertEquals(first[0] + second[0], history.selectRouteTotalDistance(), 0.5);
        assertEquals(600, history.selectRouteTotalTime());
        // 3 is 2 + 1 from updateRouteVisitedWaypoints; counting points tagged with a waypoint name
        // would give only 2.
        assertEquals(3, history.selectTotalWaypoints());

        // The ride is removed from each database by its own call. Afterwards only the unfinished
        // ride is left, so its distance and its 1 waypoint remain and the time total falls to 0.
        history.removeRouteById(ended);
        details.removeByRouteId(ended);
        assertEquals(second[0], history.selectRouteTotalDistance(), 0.5);
        assertEquals(0, history.selectRouteTotalTime());
        assertEquals(1, history.selectTotalWaypoints());
    }
}
