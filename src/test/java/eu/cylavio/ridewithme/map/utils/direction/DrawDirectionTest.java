package eu.cylavio.ridewithme.map.utils.direction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;
import eu.cylavio.ridewithme.map.utils.direction.util.GDirectionMapsOptions;
import eu.cylavio.ridewithme.map.utils.direction.util.Util;

@RunWith(RobolectricTestRunner.class)
public class DrawDirectionTest {

    @Test
    public void drawsFromABackgroundThreadOnTheUiThreadAndKeepsTheLineVisible() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final GoogleMap[] holder = new GoogleMap[1];
        new MapView(ctx).getMapAsync(map -> holder[0] = map);
        ShadowLooper.idleMainLooper();
        final GoogleMap map = holder[0];
        assertNotNull(map);

        // the map shows the first waypoint closely, as after zooming to a route's markers
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(54.30, 18.50), 14f));
        ShadowLooper.idleMainLooper();
        assertTrue(!map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(54.50, 18.90)));

        List<LatLng> points = Arrays.asList(new LatLng(54.30, 18.50), new LatLng(54.40, 18.70), new LatLng(54.50, 18.90));
        JSONObject step = new JSONObject().put("html_instructions", "Go")
                .put("distance", new JSONObject().put("value", 30000))
                .put("polyline", new JSONObject().put("points", Util.encodePoly(points)));
        JSONObject json = new JSONObject().put("routes", new JSONArray().put(new JSONObject()
                .put("legs", new JSONArray().put(new JSONObject().put("steps", new JSONArray().put(step))))));
        final GDirection direction = Util.parseJsonGDir(json).get(0);

        final List<Polyline> added = new ArrayList<>();
        Thread worker = new Thread(() -> GDirectionsApiUtils.drawGDirection(ctx, direction, map,
                new GDirectionMapsOptions.Builder().setPolylineOptions(new PolylineOptions().width(10f).zIndex(5f)).build(),
                false, true, added::add));
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();

        assertEquals(1, added.size());
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, added.get(0).getPoints().size());
        assertEquals(54.40, added.get(0).getPoints().get(1).latitude, 1e-6);
        assertTrue(map.getMarkers().isEmpty());

        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        for (LatLng p : points)
            assertTrue(visible.contains(p));
    }
}
