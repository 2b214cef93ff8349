package eu.cylavio.ridewithme.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import eu.cylavio.ridewithme.common.RideWithMeWaypoint;

@RunWith(RobolectricTestRunner.class)
public class FreeRideCacheCheckForNewWaypointsVersionsTaskTest {

    @Test
    public void asksWithIdsAndVersionsAndReadsChangedWaypoints() throws Exception {
        RideWithMeWaypoint a = new RideWithMeWaypoint();
        a.id = "a";
        a.created = 100;
        RideWithMeWaypoint b = new RideWithMeWaypoint();
        b.id = "b";
        b.created = 100;
        b.updated = 250L;

        JSONObject request = FreeRideCacheCheckForNewWaypointsVersionsTask.buildRequest(Arrays.asList(a, b));
        assertEquals("a", request.getJSONArray("ids").getString(0));
        assertEquals("b", request.getJSONArray("ids").getString(1));
        assertEquals(100, request.getJSONArray("versions").getLong(0));
        assertEquals(250, request.getJSONArray("versions").getLong(1));

        String reply = "{\"success\":true,\"waypoints\":[{\"id\":\"b\",\"doc\":{\"name_en\":\"New name\",\"updated\":300,"
                + "\"location\":{\"lat\":54.1,\"lon\":18.2}}}]}";
        List<RideWithMeWaypoint> changed = FreeRideCacheCheckForNewWaypointsVersionsTask.parseReply(reply);
        assertEquals(1, changed.size());
        assertEquals("b", changed.get(0).id);
        assertEquals("New name", changed.get(0).name_en);
        assertEquals(Long.valueOf(300), changed.get(0).updated);
        assertEquals(new LatLng(54.1, 18.2).latitude, changed.get(0).location.latitude, 0);

        assertEquals(0, FreeRideCacheCheckForNewWaypointsVersionsTask.parseReply("{\"success\":true,\"waypoints\":[]}").size());
        assertNull(FreeRideCacheCheckForNewWaypointsVersionsTask.parseReply("{\"success\":false}"));
    }
}
