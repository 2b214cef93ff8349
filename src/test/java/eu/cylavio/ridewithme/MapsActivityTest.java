package eu.cylavio.ridewithme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.cylavio.ridewithme.activity.MapsActivity;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Test
    public void launcherStartsAndShowsMainScreen() throws Exception {
        Activity activity = AppStart.launch();
        assertEquals(MapsActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.main_layout).isShown());
    }
}
