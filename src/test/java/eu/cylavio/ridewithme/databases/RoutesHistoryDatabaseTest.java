package eu.cylavio.ridewithme.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutesHistoryDatabaseTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void rideIsRecordedSearchedTotalledAndRemoved() {
        MyRoutesHistoryDatabase history = new MyRoutesHistoryDatabase(ctx);
        MyRoutesHistoryDetailsDatabase details = new MyRoutesHistoryDetailsDatabase(ctx);

        int first = history.createNewRouteHistory(1000, "route-a", "{\"id\":\"route-a\"}");
        int second = history.createNewRouteHistory(5000, "route-a", "{\"id\":\"route-a\"}");
        int other = history.createNewRouteHistory(6000, "route-b", "{}");
        assertTrue(first > 0 && second > first);

        details.addNewLocation(second, 54.3500, 18.6500, 10, 5000, 4.0f, "");
        details.addNewLocation(second, 54.3510, 18.6500, 12, 5060, 5.0f, "wp1");
        details.addNewLocation(second, 54.3520, 18.6500, 15, 5120, 6.0f, "");
        history.updateRouteEndtime(second, 5600);
        history.updateRouteVisitedWaypoints(second, 1);
        history.updateRouteEndtime(first, 1300);
        history.updateRouteVisitedWaypoints(first, 2);

        // newest ride of the route first, as the goodbye window asks
        List<MyRoutesHistoryDatabase.HistoryRecord> found = history.search(null, null, "_id", 0, 1, "route-a", null, null);
        assertEquals(1, found.size());
        MyRoutesHistoryDatabase.HistoryRecord rec = found.get(0);
        assertEquals(second, rec._id);
        assertEquals("route-a", rec.routeref);
        assertEquals(5000, rec.started);
        assertEquals(5600, rec.ended);
        assertEquals(1, rec.visitedwaypoints);

        assertEquals(3, history.search(null, null, "started", 0, 0, null, null, null).size());
        assertEquals(2, history.search(null, null, "started", 0, 0, null, true, null).size());
        assertEquals(first, history.search(null, null, "started", 0, 1, null, null, true).get(0)._id);
        assertEquals(other, history.search(4000L, null, "started; DROP TABLE routehistory", 0, 1, null, null, null).get(0)._id);

        List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> points = details.getAllForRoute(second);
        assertEquals(3, points.size());
        assertEquals(5060, points.get(1).entered);
        assertEquals("wp1", points.get(1).waypointid);
        assertEquals(12, points.get(1).alt, 1e-9);
        assertEquals(5.0, points.get(1).speed, 1e-9);
        assertEquals(2, details.search(5050, 5200).size());

        float[] d = new float[1];
        Location.distanceBetween(54.3500, 18.6500, 54.3520, 18.6500, d);
        assertEquals(d[0], history.selectRouteTotalDistance(), 1.0);
        assertEquals(600 + 300, history.selectRouteTotalTime());
        assertEquals(3, history.selectTotalWaypoints());

        history.markDontAsk4Rating(second);
        history.markAsk4RatingLater(first);
        assertTrue(history.getById(second).dontask4rating);
        assertTrue(history.getById(first).ask4ratinglater > 0);

        history.removeRouteById(second);
        details.removeByRouteId(second);
        assertNull(history.getById(second));
        assertTrue(details.getAllForRoute(second).isEmpty());
        assertEquals(0, history.selectRouteTotalDistance(), 1e-6);
        assertEquals(first, history.search(null, null, "_id", 0, 1, "route-a", null, null).get(0)._id);
    }

    @Test
    public void unsavedRecordForSimulation() {
        MyRoutesHistoryDetailsDatabase details = new MyRoutesHistoryDetailsDatabase(ctx);
        MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord r = details.createHistoryDetailsRecord(54.1, 18.2);
        assertEquals(54.1, r.lat, 0);
        assertEquals(18.2, r.lon, 0);
        assertTrue(details.search(0, Long.MAX_VALUE).isEmpty());
    }
}
