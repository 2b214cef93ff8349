/*
 * Reports new waypoints through ReportNewWaypointWindow against the stub server, signed in as the
 * seeded account before each test. The window is reached from the main screen's fourth card or
 * from the browser's create button. opened() then waits for the window's fragment and map,
 * long-presses POINT and types a name. Each send ends in a thanks toast, after which
 * SearchWaypointsTask queries the server by the lowercased name to check what was stored. Names
 * carry System.nanoTime() in base 36, so a search matches only the waypoint this run reported.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import eu.cylavio.ridewithme.AppStart;
import eu.cylavio.ridewithme.AppTestRunner;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.tasks.SearchForWaypointsTaskResult;
import eu.cylavio.ridewithme.tasks.SearchWaypointsTask;
import stubserver.StubServer;

/** Reporting a new waypoint; the photo upload runs Apache httpclient, hence AppTestRunner. */
@RunWith(AppTestRunner.class)
public class ReportNewWaypointWindowTest {
    /**
     * Every report's location; stored and marker positions are compared with it exactly.
     */
    private static final LatLng POINT = new LatLng(51.3301, 21.9412);

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(s.getWindow().getDecorView(), R.id.input_email, "rider@ridewithme.local");
        type(s.getWindow().getDecorView(), R.id.input_password, "secret1");
        s.findViewById(R.id.btnSignIn).performClick();
        // The sign-in screen finishing marks the session as ready before any test opens the
        // window.
        Wait.until(s::isFinishing);
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    /** The window a host opened under tag, with its name typed and a map point long-pressed. */
    private static ReportNewWaypointWindow opened(FragmentActivity host, String tag, String name) throws Exception {
        // The window is added asynchronously, so its fragment is polled by tag before being cast.
        Wait.until(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ReportNewWaypointWindow w = (ReportNewWaypointWindow) host.getSupportFragmentManager().findFragmentByTag(tag);
        // A one-element array lets the map callback's lambda hand the map back out; the wait below
        // spins until it is set.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) w.getChildFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(m -> map[0] = m);
        Wait.until(() -> map[0] != null);
        // The long-press sets the point the report is sent with, and it needs the map, hence the
        // wait above.
        map[0].performMapLongClick(POINT);
        type(w.getView(), R.id.txtWaypointName, name);
        return w;
    }

    @Test
    public void reportWithPhotoFromMainScreenIsCreatedFoundAndPreviewed() throws Exception {
        FragmentActivity main = (FragmentActivity) AppStart.launch();
        RecyclerView cards = main.findViewById(R.id.recyclerRoutes);
        cards.scrollToPosition(3); // browser, editor, free ride, new waypoint
        // Scrolling only requests the position; the view holder exists after layout, so it is
        // polled.
        Wait.until(() -> cards.findViewHolderForAdapterPosition(3) != null);
        cards.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btnOpen).performClick();
        // Base-36 nanoTime makes the name unique, so the search below finds exactly this run's
        // waypoint.
        String name = "Spring " + Long.toString(System.nanoTime(), 36);
        View v = opened(main, "reportnewwaypoint", name).getView();
        type(v, R.id.txtDescription, "A cold spring under an old willow.");

        v.findViewById(R.id.imgImagePreviewPlaceHolder).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // gallery
        // The gallery pick is started for a result, which the test answers itself with a copied
        // stub image.
        Wait.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        File photo = new File(main.getCacheDir(), "picked.png");
        // The PNG is copied into the app's cache so the result can hand over a file Uri.
        Files.copy(new File("stubs/server/files/kd-tower.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The placeholder going away shows the picked image was taken for the preview.
        assertEquals(View.GONE, v.findViewById(R.id.imgImagePreviewPlaceHolder).getVisibility());

        v.findViewById(R.id.btnSend).performClick();
        // The toast is the only sign here that the report finished sending, so its text is polled.
        Wait.until(() -> main.getString(R.string.thanks_for_waypoint_reporting).equals(ShadowToast.getTextOfLatestToast()));

        // Searches the server by the lowercased name; the callback stores the result for the wait
        // below.
        SearchForWaypointsTaskResult[] found = new SearchForWaypointsTaskResult[1];
        new SearchWaypointsTask(null, Collections.singletonList(name.toLowerCase()), null, null, null, null, null,
                null, null, 0, 10, r -> found[0] = r).execute();
        Wait.until(() -> found[0] != null);
        // A single hit shows the report was stored once; its name, description, location and image
        // are then compared.
        assertEquals(1, found[0].waypoints.size());
        RideWithMeWaypoint w = found[0].waypoints.get(0);
        assertEquals(name, w.getNameLocal());
        assertEquals("A cold spring under an old willow.", w.description_pl);
        assertEquals(POINT, w.location);
        assertTrue(w.hasValidImage());

        // found in the browser (drawer, search), its row opens the preview
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_waypoints, 0);
        // The drawer entry starts the browser, and building it from that started intent reproduces
        // the app's own launch.
        WaypointsBrowserActivity browser = Robolectric.buildActivity(WaypointsBrowserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WaypointsBrowserActivityTest.search(browser, name);
        assertEquals(1, browser.adapter.getItemCount());
        WaypointsBrowserActivityTest.row(browser, 0).findViewById(R.id.parentLayout).performClick();
        // The preview's headline shows the row opened the reported waypoint.
        View preview = WaypointsBrowserActivityTest.shownPreview(browser);
        assertEquals(name, ((TextView) preview.findViewById(R.id.txtHeadline)).getText().toString());
    }

    /** The waypoint of that name the server's search finds, or null. */
    private static RideWithMeWaypoint found(String name) throws Exception {
        SearchForWaypointsTaskResult[] found = new SearchForWaypointsTaskResult[1];
        new SearchWaypointsTask(null, Collections.singletonList(name.toLowerCase()), null, null, null, null, null,
                null, null, 0, 10, r -> found[0] = r).execute();
        Wait.until(() -> found[0] != null);
        // An empty result gives null, which callers use to poll for a report that is still being
        // sent.
        return found[0].waypoints.isEmpty() ? null : found[0].waypoints.get(0);
    }

    /** Sends the report without a photo. */
    private static void sendWithoutPhoto(View v, String description) {
        type(v, R.id.txtDescription, description);
        v.findViewById(R.id.btnSend).performClick();
        // Send raises an alert when no photo was picked; its negative button is pressed so the
        // report goes without one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void markerPlacedBeforeTheGpsFixIsTheReportedPoint() throws Exception {
        WaypointsBrowserActivityTest.standAtWindmill();
        FragmentActivity browser = Robolectric.buildActivity(WaypointsBrowserActivity.class).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        // Registered recursively (true), so the window's child SupportMapFragment is caught as
        // soon as it is created and its map can be grabbed early.
        browser.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
                if (f instanceof SupportMapFragment)
                    ((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
            }
        }, true);
        browser.findViewById(R.id.fabCreateWaypoint).performClick();
        // the window's map comes before its GPS fix: the rider long-presses in between
        while (map[0] == null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Each pass runs one main-looper task, then long-presses; the loop stops at the first
        // marker, before the remaining queued tasks run.
        do {
            shadowOf(Looper.getMainLooper()).runOneTask();
            map[0].performMapLongClick(POINT);
        } while (map[0].getMarkers().isEmpty());
        // Idling runs the remaining tasks, the GPS fix among them; the marker must still sit at
        // POINT afterwards.
        ShadowLooper.idleMainLooper();
        assertEquals(POINT, map[0].getMarkers().get(0).getPosition());

        // Opened from the browser, the window is tagged dialog.
        View v = browser.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        String name = "Willow " + Long.toString(System.nanoTime(), 36);
        type(v, R.id.txtWaypointName, name);
        sendWithoutPhoto(v, "Shade by the river.");
        Wait.until(() -> browser.getString(R.string.thanks_for_waypoint_reporting).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(POINT, found(name).location);
    }

    @Test
    public void withoutGpsFixLocationTapAndClosingWhileSendingKeepTheAppRunning() throws Exception {
        // Unlike the previous test, no location is set up here, so the window gets no fix.
        FragmentActivity browser = Robolectric.buildActivity(WaypointsBrowserActivity.class).setup().get();
        browser.findViewById(R.id.fabCreateWaypoint).performClick();
        String name = "Pond " + Long.toString(System.nanoTime(), 36);
        View v = opened(browser, "dialog", name).getView();
        TextView location = v.findViewById(R.id.txtLocationName);
        String shown = location.getText().toString();
        location.performClick(); // no fix to go back to
        assertEquals(shown, location.getText().toString());

        sendWithoutPhoto(v, "Frogs at dusk.");
        // Closing right after the send leaves the report's task running without its window.
        v.findViewById(R.id.btnClose).performClick();
        // Waits until the server lists the name and background tasks have ended, so the send
        // completes after the close while the app keeps running.
        Wait.until(() -> found(name) != null && Wait.tasksDone());
        assertNull(browser.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void emptyDescriptionFromBrowserIsRefused() throws Exception {
        FragmentActivity browser = Robolectric.buildActivity(WaypointsBrowserActivity.class).setup().get();
        browser.findViewById(R.id.fabCreateWaypoint).performClick();
        View v = opened(browser, "dialog", "Nameless spring").getView();
        // With no description typed, Send is refused with an alert titled description_missing;
        // Send stays visible and no progress shows.
        v.findViewById(R.id.btnSend).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.description_missing), shadowOf(refused).getTitle().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnSend).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.progressReporting).getVisibility());
    }
}
