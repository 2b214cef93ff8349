package eu.cylavio.ridewithme.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eu.cylavio.ridewithme.common.RideWithMeWaypoint;

@RunWith(RobolectricTestRunner.class)
public class FreeRideWaypointsCacheTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static RideWithMeWaypoint wp(String id, double lat, double lon) {
        RideWithMeWaypoint w = new RideWithMeWaypoint();
        w.id = id;
        w.name_en = "Name " + id;
        w.created = 100;
        w.location = new LatLng(lat, lon);
        return w;
    }

    @Test
    public void keepsWaypointsAndFindsThemInTheBox() {
        FreeRideWaypointsCache cache = new FreeRideWaypointsCache(ctx);
        cache.addToCache(Arrays.asList(wp("a", 54.35, 18.65), wp("b", 54.40, 18.70), wp("far", 50.0, 19.9)));

        List<RideWithMeWaypoint> inBox = cache.getAll(54.30, 18.60, 54.45, 18.75, Collections.singletonList("b"));
        assertEquals(1, inBox.size());
        assertEquals("a", inBox.get(0).id);
        assertEquals("Name a", inBox.get(0).name_en);
        assertEquals(54.35, inBox.get(0).location.latitude, 1e-9);

        // a new copy replaces the old one
        RideWithMeWaypoint changed = wp("a", 54.36, 18.66);
        changed.updated = 200L;
        cache.addToCache(Collections.singletonList(changed));
        assertEquals(3, cache.count());
        assertEquals(54.36, cache.getAll(54.30, 18.60, 54.45, 18.75, Collections.singletonList("b")).get(0).location.latitude, 1e-9);
    }

    @Test
    public void onlyWaypointsNotCheckedLatelyNeedAsking() {
        FreeRideWaypointsCache cache = new FreeRideWaypointsCache(ctx);
        List<RideWithMeWaypoint> list = Arrays.asList(wp("x", 1, 1), wp("y", 2, 2));
        cache.addToCache(list.subList(0, 1));
        // just cached: x is current, y is unknown to the cache
        Set<String> stale = cache.filterOlderThan(list, 86400L);
        assertEquals(Collections.singleton("y"), stale);
        // with no tolerance everything is old
        assertEquals(2, cache.filterOlderThan(list, -1).size());
        cache.updateTS(list);
        assertTrue(cache.filterOlderThan(list.subList(0, 1), 86400L).isEmpty());
    }
}
