/*
 * Runs an EndomondoUploader on three track points in a Robolectric activity, then waits until the
 * stub server's kept workouts grow and reads the new workout. It checks that each line carries a
 * UTC time, an instruction code and a distance in kilometres that accumulates segment by segment,
 * as Location.distanceBetween measures it. It also checks the workout's total distance, mean
 * speed, duration and numeric client id.
 */
package eu.cylavio.ridewithme.export.endomondo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord;
import stubserver.Kept;

/** The track lines and figures a ride's upload hands the Endomondo replacement. */
@RunWith(RobolectricTestRunner.class)
public class EndomondoUploaderTest {

    /**
     * Longitude and altitude are fixed, so only latitude, time and speed differ between points.
     */
    private static HistoryDetailsRecord point(double lat, long entered, double speed) {
        HistoryDetailsRecord p = new HistoryDetailsRecord();
        p.lat = lat;
        p.lon = 18.65;
        p.alt = 100;
        p.entered = entered;
        p.speed = speed;
        return p;
    }

    @Test
    public void linesCarryTheRunningDistanceInKmAndTheRideItsMeanSpeed() throws Exception {
        List<HistoryDetailsRecord> points = new ArrayList<>();
        points.add(point(54.35, 1_700_000_000L, 2));
        points.add(point(54.35004, 1_700_000_010L, 4));   // a short segment of 4.5 m
        points.add(point(54.36, 1_700_000_130L, 6));
        float[] a = new float[1];
        float[] b = new float[1];
        Location.distanceBetween(54.35, 18.65, 54.35004, 18.65, a);
        Location.distanceBetween(54.35004, 18.65, 54.36, 18.65, b);

        // The kept list may already hold workouts from other tests on the same server, so the new
        // one is found at the count taken before the upload rather than at index 0.
        int before = Kept.workouts().size();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new EndomondoUploader(activity, "device-1", "rider@ridewithme.local", "secret1", points).execute();
        Wait.until(() -> Kept.workouts().size() > before);

        JSONObject workout = Kept.workouts().get(before);
        JSONArray lines = workout.getJSONArray("points");
        // The expected string is the first entered value read as seconds since the epoch, not
        // milliseconds.
        assertEquals("2023-11-14 22:13:20 UTC", lines.getJSONObject(0).getString("time"));
        assertEquals("2", lines.getJSONObject(0).getString("instruction"));
        assertEquals("3", lines.getJSONObject(2).getString("instruction"));
        // Distances are running totals: 0 at the first line, then a/1000 km, then (a+b)/1000 km.
        assertEquals(0, lines.getJSONObject(0).getDouble("distance"), 1e-9);
        assertEquals(a[0] / 1000.0, lines.getJSONObject(1).getDouble("distance"), 1e-6);
        assertEquals((a[0] + b[0]) / 1000.0, lines.getJSONObject(2).getDouble("distance"), 1e-6);
        // The workout's distance equals the last line's running total.
        assertEquals((a[0] + b[0]) / 1000.0, workout.getDouble("distance"), 1e-6);
        // 4.0 is the mean of the point speeds 2, 4 and 6. Distance over duration (about 1.1 km in
        // 130 s) would give a different figure.
        assertEquals(4.0, workout.getDouble("speed"), 1e-9);
        // The duration is the last entered value minus the first: 1_700_000_130 − 1_700_000_000 =
        // 130.
        assertEquals(130, workout.getLong("duration"));
        assertTrue(workout.getString("client_workout_id").matches("\\d+"));
    }
}
