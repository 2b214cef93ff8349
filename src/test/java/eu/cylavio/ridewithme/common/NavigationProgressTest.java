package eu.cylavio.ridewithme.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationProgressTest {

    @Test
    public void progressTravelsInAnIntent() {
        NavigationProgress p = new NavigationProgress();
        p.nextPointRemainingDistanceMeters = 1234.5;
        p.nextPointEstTime = 7;
        p.nextPointProgressPercent = 42.9;
        p.routeRemainingDistanceMeters = 20500;
        p.routeEstTime = 80;
        p.routeProgressPercent = 33.3;
        Intent intent = new Intent("action-notify-about-navigation-progress");
        p.toIntent(intent);

        NavigationProgress back = NavigationProgress.fromIntent(intent);
        assertEquals(1234.5, back.nextPointRemainingDistanceMeters, 0);
        assertEquals(7, back.nextPointEstTime);
        assertEquals(42.9, back.nextPointProgressPercent, 0);
        assertEquals(20500, back.routeRemainingDistanceMeters, 0);
        assertEquals(80, back.routeEstTime);
        assertEquals(33.3, back.routeProgressPercent, 0);
    }

    @Test
    public void filteringResultsStartEmpty() {
        FilteringResults r = new FilteringResults();
        assertTrue(r.isEmpty());
        r.added.add("a");
        assertEquals(1, r.added.size());
    }

    @Test
    public void nearestWaypointEstimatesWayAndTime() {
        RideWithMeWaypointOrdered wp = new RideWithMeWaypointOrdered();
        wp.id = "w1";
        wp.location = new LatLng(54.3600, 18.6500);
        NearestWaypoint nw = new NearestWaypoint(0f, wp);

        TextView time = new TextView(RuntimeEnvironment.getApplication());
        TextView distance = new TextView(RuntimeEnvironment.getApplication());
        nw.fillDistance(distance, true);
        assertEquals("-", distance.getText().toString());

        Location here = new Location("test");
        here.setLatitude(54.3500);
        here.setLongitude(18.6500);
        nw.calculateEstimatedDistanceAndArriveTime(here);

        float[] d = new float[1];
        Location.distanceBetween(54.35, 18.65, 54.36, 18.65, d);
        assertEquals(d[0] * 1.25, nw.getEstimatedDistanceInMeters(), 0.01);
        // standing still: average 15 km/h
        assertEquals(Math.round(d[0] * 1.25 / (15 / 3.6) / 60.0), nw.getEstimatedTimeInMinutes());

        nw.fillDistance(distance, true);
        assertTrue(distance.getText().toString().endsWith(" km"));
        nw.fillArriveTime(time, false);
        assertTrue(time.getText().toString().endsWith("min"));
        nw.fillArriveTime(time, true);
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));

        // riding at 10 m/s
        here.setSpeed(10f);
        nw.calculateEstimatedDistanceAndArriveTime(here);
        assertEquals(Math.round(d[0] * 1.25 / 10 / 60.0), nw.getEstimatedTimeInMinutes());
    }
}
