/*
 * Covers two jobs of Util. It decodes an encoded polyline into LatLng points, and it turns a
 * Directions-style JSON reply into GDirection objects whose legs carry distance, duration and one
 * path per step. The reply's leg starts and ends at the first and last points of the decoded
 * example line, and the joined line drawn from its steps is checked against those same
 * coordinates.
 */
package eu.cylavio.ridewithme.map.utils.direction;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDPath;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;
import eu.cylavio.ridewithme.map.utils.direction.util.Util;

/** Reading direction/calculate's reply (Google Directions shape) and its encoded lines. */
@RunWith(RobolectricTestRunner.class)
public class DirectionsParsingTest {

    /**
     * The tolerance is 1e-6 degrees because encoded polylines hold coordinates in steps of 1e-5
     * degrees, and the decoded values are doubles.
     */
    private static void assertAt(double lat, double lng, LatLng p) {
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(lng, p.longitude, 1e-6);
    }

    /** Google's documented example line. */
    @Test
    public void decodesAnEncodedLine() {
        List<LatLng> points = Util.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertAt(38.5, -120.2, points.get(0));
        assertAt(40.7, -120.95, points.get(1));
        assertAt(43.252, -126.453, points.get(2));
    }

    /** One leg as the server replacement writes it: two steps, each with its own line. */
    @Test
    public void parsesTheServersReply() throws Exception {
        // The reply uses unquoted keys and single-quoted strings, which org.json's lenient parser
        // accepts.
        JSONObject reply = new JSONObject("{status: 'OK', routes: [{summary: 'Rynek - Zamek', legs: [{"
                + "distance: {value: 1234, text: '1.2 km'}, duration: {value: 300, text: '5 mins'},"
                + "start_location: {lat: 38.5, lng: -120.2}, end_location: {lat: 43.252, lng: -126.453}, steps: ["
                + "{distance: {value: 900, text: '900 m'}, duration: {value: 200, text: '4 mins'},"
                + " html_instructions: 'Head <b>north</b>', polyline: {points: '_p~iF~ps|U_ulLnnqC'}},"
                + "{distance: {value: 334, text: '334 m'}, duration: {value: 100, text: '2 mins'},"
                + " html_instructions: 'Continue', polyline: {points: '_flwFn`faV_mqNvxq`@'}}]}]}]}");

        // The reply holds one route, so exactly one GDirection is expected back.
        List<GDirection> directions = Util.parseJsonGDir(reply);
        assertEquals(1, directions.size());
        GDLegs leg = directions.get(0).getLegsList().get(0);
        // The leg's distance and duration come from the numeric value fields (1234 and 300), not
        // from the text fields.
        assertEquals(1234, leg.getmDistance());
        assertEquals(300, leg.getmDuration());
        // Each of the two steps becomes one GDPath, in reply order.
        assertEquals(2, leg.getPathsList().size());
        GDPath first = leg.getPathsList().get(0);
        assertEquals(900, first.getDistance());
        // Markup in html_instructions is kept as written, not stripped.
        assertEquals("Head <b>north</b>", first.getHtmlText());
        // the line drawn: both steps, the point they share once
        List<LatLng> line = directions.get(0).getAllPoints();
        assertEquals(3, line.size());
        // The shared point sits at index 1, and the last point matches the leg's end_location.
        assertAt(40.7, -120.95, line.get(1));
        assertAt(43.252, -126.453, line.get(2));
    }
}
