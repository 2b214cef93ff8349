package eu.cylavio.ridewithme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormattingHelperTest {

    @Test
    public void distances() {
        assertEquals("850", FormattingHelper.formatDistance(849.6, true));
        assertEquals("m", FormattingHelper.formatDistanceDim(849.6));
        assertEquals("12.3", FormattingHelper.formatDistance(12345, true));
        assertEquals("km", FormattingHelper.formatDistanceDim(12345));
        assertEquals("12.3 km", FormattingHelper.formatDistance(12345, false));
        assertEquals("0 m", FormattingHelper.formatDistance(-5, false));
    }

    @Test
    public void times() {
        assertEquals("< 1 min", FormattingHelper.formatInTime(0, false));
        assertEquals("in 12 min", FormattingHelper.formatInTime(12, true));
        assertEquals("1 h 05 min", FormattingHelper.formatInTime(65, false));
    }

    @Test
    public void altitudeAndSpeed() {
        assertEquals("312 m", FormattingHelper.formatAltitude(311.6));
        assertEquals("23.4 km/h", FormattingHelper.formatSpeed(23.42));
        assertEquals("0.0 km/h", FormattingHelper.formatSpeed(Double.NaN));
    }

    @Test
    public void freeRideBoundsAreForgotten() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        prefs.edit().putString("freeride_mapbounds_northeast_lat1", "54.1").putString("freeride_mapbounds_southwest_lon1", "18.1").commit();
        NavigationHelper.removeFreeRideMapBounds(ctx);
        assertFalse(prefs.contains("freeride_mapbounds_northeast_lat1"));
        assertFalse(prefs.contains("freeride_mapbounds_southwest_lon1"));
        assertTrue(System.currentTimeMillis() - prefs.getLong("freeride_mapbounds_resettimestamp", 0) < 60000);
    }
}
