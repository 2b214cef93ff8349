/*
 * Opens the options window of a running navigation and checks that its switches change that
 * navigation: map tracking, voice and walking mode, and, for a free ride, the categories filter
 * that decides which markers stay on the map. Both tests reach the window through openOptions,
 * which first makes Android list the navigation service as running and then clicks the screen's
 * Options button. The effects are then checked with fixes fed after the window has been closed
 * with btnClose.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.Wait;

/** The navigation's options window (the screen's "Options" button) changes the running navigation. */
@RunWith(RobolectricTestRunner.class)
public class RouteNavigationOptionsWindowTest extends NavigationTestBase {

    /**
     * Returns the root view of the dialog fragment tagged dialogoptions. The main looper is idled
     * after the click so that the fragment transaction has run before the lookup.
     */
    private View openOptions(RouteNavigationActivity3 a) {
        // Android lists the navigation service as running; the window binds only to a running one
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RouteNavigationService.class);
        // The shadow's list of running services becomes this single entry, naming
        // RouteNavigationService.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        a.findViewById(R.id.layoutOptionsButton).performClick();
        ShadowLooper.idleMainLooper();
        return ((RouteNavigationOptionsWindow) a.getSupportFragmentManager().findFragmentByTag("dialogoptions")).requireView();
    }

    @Test
    public void togglesTrackingMyLocationVoiceAndBikeOrWalk() throws Exception {
        // The counter is read before the ride, so the unchanged figure at the end shows that no
        // audio play was reported.
        int played = stats("kd-market-square", "audioplay");
        RouteNavigationActivity3 a = navigateOldTown();
        at(WEST);
        GoogleMap map = map(a);
        View options = openOptions(a);
        // Tracking starts off and one click turns it on. Voice starts on and one click turns it
        // off.
        assertEquals(app.getString(R.string.text_off), label(options, R.id.txtTrackMyLocation));
        options.findViewById(R.id.layoutTrackMyLocation).performClick();
        assertEquals(app.getString(R.string.text_on), label(options, R.id.txtTrackMyLocation));
        options.findViewById(R.id.layoutVoiceOnOff).performClick();
        assertEquals(app.getString(R.string.text_off), label(options, R.id.txtVoiceOnOff));
        options.findViewById(R.id.layoutWalkMode).performClick();
        // The walk-mode row switches the service's route mode to walking.
        assertEquals(RouteNavigationService.RouteMode.walking, service.get().getRouteMode());
        options.findViewById(R.id.btnClose).performClick();

        at(MARKET);
        Wait.until(() -> text(a.findViewById(R.id.layoutLastExecutedWaypoint)).contains(MARKET_NAME));
        assertEquals(MARKET[0], map.getCameraPosition().target.latitude, 1e-6); // the map follows the rider
        assertFalse(service.get().isPlaying()); // reached in silence
        // The stub server saw no audio play for the market square, which matches the silent
        // arrival.
        assertEquals(played, stats("kd-market-square", "audioplay"));
    }

    @Test
    public void categoriesFilterOfAFreeRideKeepsOnlyTheChosenCategories() throws Exception {
        RouteNavigationActivity3 a = freeRideAt(new double[]{MARKET[0], MARKET[1] - 0.003});
        GoogleMap map = map(a);
        look(map, MARKET);
        // Markers must be present before filtering, or their disappearance could not be told apart
        // from their absence.
        Wait.until(() -> markerAt(map, MARKET) && markerAt(map, CASTLE));
        View options = openOptions(a);
        assertTrue(options.findViewById(R.id.layoutCategoriesFilter).isShown());
        // The third child of the categories label group is expected to be History, and the next
        // assertion guards that index.
        TextView history = (TextView) ((ViewGroup) options.findViewById(R.id.autoLabelCategories)).getChildAt(2);
        assertEquals("History", history.getText().toString());
        history.performClick(); // History off
        options.findViewById(R.id.btnClose).performClick();
        // the market square is history only; the castle is a viewpoint too
        Wait.until(() -> !markerAt(map, MARKET) && markerAt(map, CASTLE) && markerAt(map, CROSSES));
    }
}
