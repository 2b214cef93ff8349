package eu.cylavio.ridewithme.map.utils.direction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDPath;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;
import eu.cylavio.ridewithme.map.utils.direction.util.Util;

@RunWith(RobolectricTestRunner.class)
public class DirectionsParsingTest {

    private static JSONObject loc(double lat, double lng) throws Exception {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    private static JSONObject valueText(long value, String text) throws Exception {
        return new JSONObject().put("value", value).put("text", text);
    }

    private static JSONObject step(List<LatLng> points, long meters, long seconds, String html) throws Exception {
        return new JSONObject()
                .put("distance", valueText(meters, meters + " m"))
                .put("duration", valueText(seconds, seconds + " s"))
                .put("html_instructions", html)
                .put("start_location", loc(points.get(0).latitude, points.get(0).longitude))
                .put("end_location", loc(points.get(points.size() - 1).latitude, points.get(points.size() - 1).longitude))
                .put("polyline", new JSONObject().put("points", Util.encodePoly(points)));
    }

    @Test
    public void decodesKnownPolyline() {
        List<LatLng> points = Util.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-6);
        assertEquals(-120.2, points.get(0).longitude, 1e-6);
        assertEquals(40.7, points.get(1).latitude, 1e-6);
        assertEquals(-120.95, points.get(1).longitude, 1e-6);
        assertEquals(43.252, points.get(2).latitude, 1e-6);
        assertEquals(-126.453, points.get(2).longitude, 1e-6);
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", Util.encodePoly(points));
    }

    @Test
    public void truncatedPolylineKeepsCompletePoints() {
        assertEquals(1, Util.decodePoly("_p~iF~ps|U_ulL").size());
        assertTrue(Util.decodePoly("").isEmpty());
    }

    @Test
    public void parsesRoutesLegsAndSteps() throws Exception {
        List<LatLng> s1 = Arrays.asList(new LatLng(54.35201, 18.64660), new LatLng(54.35300, 18.64800), new LatLng(54.35400, 18.65000));
        List<LatLng> s2 = Arrays.asList(new LatLng(54.35400, 18.65000), new LatLng(54.35500, 18.65300));
        JSONObject leg = new JSONObject()
                .put("distance", valueText(1234, "1.2 km"))
                .put("duration", valueText(300, "5 mins"))
                .put("start_location", loc(54.35201, 18.64660))
                .put("end_location", loc(54.35500, 18.65300))
                .put("steps", new JSONArray().put(step(s1, 900, 200, "Head <b>north</b>")).put(step(s2, 334, 100, "Turn right")));
        JSONObject json = new JSONObject().put("status", "OK")
                .put("routes", new JSONArray().put(new JSONObject().put("summary", "Main St").put("legs", new JSONArray().put(leg))));

        List<GDirection> dirs = Util.parseJsonGDir(json);
        assertEquals(1, dirs.size());
        GDirection d = dirs.get(0);
        assertEquals("Main St", d.getSummary());
        assertEquals(1, d.getLegsList().size());
        GDLegs l = d.getLegsList().get(0);
        assertEquals(1234, l.getmDistance());
        assertEquals(300, l.getmDuration());
        assertEquals(2, l.getPathsList().size());
        GDPath p = l.getPathsList().get(0);
        assertEquals(900, p.getDistance());
        assertEquals("Head <b>north</b>", p.getHtmlText());
        assertEquals(3, p.getPath().size());
        assertEquals(54.353, p.getPath().get(1).latitude, 1e-6);
        // the shared point between the two steps is drawn once
        assertEquals(4, d.getAllPoints().size());
        assertEquals(1234, d.getTotalDistance());
        assertEquals(300, d.getTotalDuration());
    }

    @Test
    public void otherStatusOrNoRoutesGiveNothing() throws Exception {
        assertTrue(Util.parseJsonGDir(new JSONObject().put("status", "ZERO_RESULTS").put("routes", new JSONArray())).isEmpty());
        assertTrue(Util.parseJsonGDir(new JSONObject()).isEmpty());
    }

    @Test
    public void legWithoutStepsFallsBackToOverviewLine() throws Exception {
        List<LatLng> overview = Arrays.asList(new LatLng(50.0, 19.0), new LatLng(50.01, 19.02), new LatLng(50.02, 19.05));
        JSONObject leg = new JSONObject()
                .put("distance", valueText(4000, "4 km"))
                .put("duration", valueText(600, "10 mins"))
                .put("start_location", loc(50.0, 19.0))
                .put("end_location", loc(50.02, 19.05));
        JSONObject json = new JSONObject().put("routes", new JSONArray().put(new JSONObject()
                .put("overview_polyline", new JSONObject().put("points", Util.encodePoly(overview)))
                .put("legs", new JSONArray().put(leg))));
        GDirection d = Util.parseJsonGDir(json).get(0);
        assertEquals(3, d.getAllPoints().size());
        assertEquals(50.01, d.getAllPoints().get(1).latitude, 1e-6);
    }

    @Test
    public void sameContentSameText() throws Exception {
        JSONObject leg = new JSONObject().put("distance", valueText(10, "10 m")).put("duration", valueText(5, "5 s"))
                .put("start_location", loc(1, 2)).put("end_location", loc(3, 4));
        JSONObject json = new JSONObject().put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
        assertEquals(Util.parseJsonGDir(json).toString(), Util.parseJsonGDir(json).toString());
    }
}
