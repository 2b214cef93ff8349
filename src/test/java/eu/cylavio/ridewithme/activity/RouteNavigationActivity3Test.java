/*
 * Drives RouteNavigationActivity3 through a series of rider positions and checks what the screen,
 * the navigation service, the notification, the local history databases and the stub server's
 * statistics show as waypoints are approached and reached. Each test starts a navigation with
 * helpers inherited from NavigationTestBase, moves the rider with at(...), and polls with
 * Wait.until wherever the result arrives asynchronously. The inherited fields app and service are
 * shared by all tests. Counters from stats(...) are read before a test acts, so only their
 * increase is checked. Several tests go back to MapsActivity to cancel or reopen a running
 * navigation from its card.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyWaypointsHistoryDatabase;
import stubserver.Kept;

/** Navigating a route on RouteNavigationActivity3, driven by GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class RouteNavigationActivity3Test extends NavigationTestBase {

    @Test
    public void showsNearestAndNextWaypointWithDistanceTimeAndProgress() throws Exception {
        RouteNavigationActivity3 a = navigateOldTown();
        // The first fix lies west of the market square, so the market square is the waypoint shown
        // as nearest and the Three Crosses the one shown after it.
        at(WEST);
        // The waypoint list is filled after the fix is processed, so the test polls instead of
        // checking at once.
        Wait.until(() -> text(a.findViewById(R.id.listWaypoints)).contains(MARKET_NAME));
        assertTrue(text(a.findViewById(R.id.layoutNextAfterWaypoint)).contains(CROSSES_NAME));
        int metres = Integer.parseInt(label(a, R.id.txtRouteNextWaypointDistance));
        // The accepted range starts above the straight-line distance. It admits a figure that
        // follows the way, but rejects one far beyond it.
        assertTrue(metres + " m", metres > 607 && metres < 800); // 607 m as the crow flies
        assertEquals("m", label(a, R.id.txtRouteNextWaypointDistanceDim));
        assertTrue(label(a, R.id.txtRouteNextWaypointTimeInMinutes).matches("in \\d+ min"));
        // Five is the smallest value the overall bar shows, and it holds while no waypoint has
        // been reached.
        assertEquals(5, ((ProgressBar) a.findViewById(R.id.progressBarOverallRouteProgress)).getProgress());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen stays on
    }

    @Test
    public void reachingAWaypointPlaysItsAudioSendsStatsAndRecordsHistory() throws Exception {
        // Both counters come from the stub server and may already be raised by earlier tests, so
        // only their growth past these values is awaited.
        int executed = stats("kd-market-square", "executed"), played = stats("kd-market-square", "audioplay");
        RouteNavigationActivity3 a = navigateOldTown();
        // The approach fix comes first, so the market square is reached from a known earlier
        // position rather than on the very first fix.
        at(WEST);
        at(MARKET);
        Wait.until(() -> stats("kd-market-square", "executed") > executed
                && stats("kd-market-square", "audioplay") > played);
        // Right after both counters rose, the service must still report the waypoint's audio as
        // playing.
        assertTrue(service.get().isPlayingWaypointAudio());
        assertTrue(text(a.findViewById(R.id.layoutLastExecutedWaypoint)).contains(MARKET_NAME));
        try (MyWaypointsHistoryDatabase visits = new MyWaypointsHistoryDatabase(app);
             MyRoutesHistoryDatabase rides = new MyRoutesHistoryDatabase(app)) {
            // Exactly one visit is recorded for the market square, and the route's history row for
            // route-oldtown counts one visited waypoint.
            assertEquals(1, visits.getAllByWaypointId("kd-market-square", 0).size());
            assertEquals(1, rides.search(null, null, "_id", 0, 1, "route-oldtown", null, null).get(0).visitedwaypoints);
        }
    }

    @Test
    public void aWaypointReachedWhileAnotherOnesAudioPlaysIsHeardNext() throws Exception {
        // Every media file lasts a minute, so the market square's audio is still playing when the
        // castle is reached.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // a minute each
        int played = stats("kd-castle", "audioplay");
        navigateOldTown();
        at(MARKET);
        at(CASTLE); // the market square's audio still plays: the castle's waits
        service.get().resetLastProcessedLocation(); // as the screen does when it binds again
        // Moving the clock past the minute and running the main looper lets the market square's
        // audio end, after which the castle's waiting audio is played and reported.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ShadowLooper.idleMainLooper();
        Wait.until(() -> stats("kd-castle", "audioplay") > played);
    }

    @Test
    public void leavingTheScreenStopsTheInvitationsTicker() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // a minute each
        RouteNavigationActivity3 a = navigateOldTown();
        // The invitation timer is private, so it is read by reflection.
        Field field = RouteNavigationActivity3.class.getDeclaredField("mTimerInvitation");
        field.setAccessible(true);
        // The wait ends only once the invitation audio plays and the timer field has been set, so
        // the captured timer is the live one.
        Wait.until(() -> service.get().isPlayingInvitationAudio() && field.get(a) != null);
        Timer ticker = (Timer) field.get(a);
        a.onBackPressed();
        // Timer.schedule throws IllegalStateException on a cancelled timer, and the task is fresh,
        // so the throw shows that leaving the screen cancelled the timer.
        assertThrows(IllegalStateException.class, () -> ticker.schedule(new TimerTask() {
            public void run() {
            }
        }, 0)); // cancelled
    }

    @Test
    public void theMapFollowsTheRiderOnceLocationIsAllowedAndTakesFixesBeforeItIsReady() throws Exception {
        Intent start = navigation(0, "Stare Miasto");
        // Location is denied before the screen opens, so the screen has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RouteNavigationActivity3 a = open(start);
        GoogleMap map = map(a);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The answer is replayed with the request's own code. A zero-filled array means
        // PERMISSION_GRANTED for every permission asked.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        at(WEST);
        // After the grant, one fix is enough for the camera to centre on it within a millionth of
        // a degree.
        LatLng target = map.getCameraPosition().target;
        assertEquals(WEST[0], target.latitude, 1e-6);
        assertEquals(WEST[1], target.longitude, 1e-6);

        // a location from the service before the map is ready
        RouteNavigationActivity3 early = Robolectric.buildActivity(RouteNavigationActivity3.class,
                new Intent(app, RouteNavigationActivity3.class)).create().get();
        // This activity was only created, so its map is never ready. The synchronous broadcast
        // makes the screen handle a location at once, and the test passes as long as nothing
        // throws.
        LocalBroadcastManager.getInstance(early).sendBroadcastSync(new Intent("action-new-location-from-service")
                .putExtra("lat", WEST[0]).putExtra("lon", WEST[1])); // taken without a crash
    }

    @Test
    public void reachingTheLastWaypointOpensTheGoodbyeWindow() throws Exception {
        RouteNavigationActivity3 a = navigateOldTown();
        for (double[] p : new double[][]{MARKET, CASTLE, TOWER})
            at(p);
        // After the first three waypoints the finish window must not exist yet; only the last one
        // opens it.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("routefinishwindow"));
        at(CROSSES);
        Wait.until(() -> a.getSupportFragmentManager().findFragmentByTag("routefinishwindow") != null);
    }

    @Test
    public void remainingDistanceFollowsTheServersDirections() throws Exception {
        RouteNavigationActivity3 a = navigateOldTown();
        GoogleMap map = map(a);
        // The wait for the three leg lines ensures the server's directions are in before the rider
        // moves.
        Wait.until(() -> map.getPolylines().size() >= 3); // the route's three legs
        at(MARKET);
        // riding on: the end figure becomes the server's legs castle → tower (184 m) and tower →
        // Three Crosses (382 m), plus the way to the next waypoint, once those directions came
        double[][] on = {{MARKET[0], MARKET[1] + 0.0002}, {MARKET[0], MARKET[1] + 0.0004}};
        // The rider alternates between two points 0.0002° of longitude apart, so every fix differs
        // from the one before while the directions are awaited.
        AtomicInteger fixes = new AtomicInteger();
        Wait.until(() -> {
            at(on[fixes.incrementAndGet() % 2]);
            int next = Integer.parseInt(label(a, R.id.txtRouteNextWaypointDistance));
            // A 1 m tolerance absorbs rounding. For example, with 150 m to the next waypoint the
            // end figure must be 184 + 382 + 150 = 716, give or take one.
            return Math.abs(Integer.parseInt(label(a, R.id.txtRouteEndDistance)) - (184 + 382 + next)) <= 1;
        });
    }

    @Test
    public void withOneWaypointLeftTheEndFigureIsTheNextWaypoints() throws Exception {
        // along the Vistula: port, granary (hidden), windmill; once at the port only the windmill counts
        RouteNavigationActivity3 a = navigate(1, "Nad Wisłą");
        // The first fix is at the port, and the test waits until it shows as the last executed
        // waypoint.
        at(new double[] {51.3196, 21.9449});
        Wait.until(() -> text(a.findViewById(R.id.layoutLastExecutedWaypoint)).contains("Port nad Wisłą"));
        at(new double[] {51.3116, 21.9351});
        // At the second point only the windmill remains, so the end distance, its unit and its
        // time must equal those of the next waypoint.
        Wait.until(() -> label(a, R.id.txtRouteNextWaypointDistance).equals(label(a, R.id.txtRouteEndDistance)));
        assertEquals(label(a, R.id.txtRouteNextWaypointDistanceDim), label(a, R.id.txtRouteEndDistanceDim));
        assertEquals(label(a, R.id.txtRouteNextWaypointTimeInMinutes), label(a, R.id.txtRouteEndTimeInMinutes));
    }

    @Test
    public void notificationShowsWhileTheNavigationRuns() throws Exception {
        navigateOldTown();
        at(WEST);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The navigation posts one notification, which names the nearest waypoint in the title and
        // the one after it in the text.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Heading " + MARKET_NAME, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Heading next: " + CROSSES_NAME, n.extras.getString(Notification.EXTRA_TEXT));

        MapsActivity main = Robolectric.buildActivity(MapsActivity.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.recyclerRoutes);
        // While the navigation runs, the first card on the main screen shows a cancel button.
        Wait.until(() -> cards.getChildCount() > 0 && cards.getChildAt(0).findViewById(R.id.btnNavigationCancel).isShown());
        cards.getChildAt(0).findViewById(R.id.btnNavigationCancel).performClick();
        ShadowLooper.idleMainLooper();
        // The notification is gone once the cancel click has been processed on the main looper.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void reopeningARunningNavigationFromItsCardShowsIt() throws Exception {
        RouteNavigationActivity3 first = navigateOldTown();
        at(WEST);
        // Leaving the screen does not stop the navigation, so the card afterwards offers to show
        // the running one.
        first.onBackPressed(); // the screen goes, the navigation runs on

        MapsActivity main = Robolectric.buildActivity(MapsActivity.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.recyclerRoutes);
        Wait.until(() -> cards.getChildCount() > 0 && cards.getChildAt(0).findViewById(R.id.btnNavigationRunning).isShown());
        cards.getChildAt(0).findViewById(R.id.btnNavigationRunning).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(RouteNavigationActivity3.class.getName(), again.getComponent().getClassName());
        // The reopening intent carries no extras, so the waypoints and description shown must come
        // from the running navigation.
        assertNull(again.getExtras());
        RouteNavigationActivity3 a = open(again);
        Wait.until(() -> text(a.findViewById(R.id.listWaypoints)).contains(MARKET_NAME));
        assertTrue(label(a, R.id.txtRouteDescription).startsWith("Krótka trasa po zabytkach"));
        // started again with a known position, the service looks for hidden waypoints around: the granary
        Wait.until(() -> service.get().getRoute().getWaypointById("kd-granary") != null);
        at(MARKET);
        // The granary added around the rider does not change the share: one of four waypoints
        // reached gives 25.
        Wait.until(() -> ((ProgressBar) a.findViewById(R.id.progressBarOverallRouteProgress)).getProgress() == 25); // 1 of the route's 4
        for (double[] p : new double[][]{CASTLE, TOWER, CROSSES})
            at(p);
        Wait.until(() -> a.getSupportFragmentManager().findFragmentByTag("routefinishwindow") != null);
    }

    @Test
    public void waypointsAroundComeFromTheRouteAsked() throws Exception {
        LatLng here = new LatLng(MARKET[0], MARKET[1]);
        RideWithMeRoute loop = RideWithMeRoute.fromJson(Kept.route("route-loop"));
        RideWithMeRoute river = RideWithMeRoute.fromJson(Kept.route("route-river"));
        // Within 3000 m of the market square, the loop route offers the cafe.
        assertTrue(ids(loop.getNotHiddenWaypointsWithParams(false, 3000, here, new HashSet<>())).contains("kd-cafe"));
        // The river route offers its own port but not the cafe, although the cafe is just as near,
        // so only the asked route's waypoints come back.
        List<String> riverIds = ids(river.getNotHiddenWaypointsWithParams(false, 3000, here, new HashSet<>()));
        assertTrue(riverIds.toString(), riverIds.contains("kd-vistula-port") && !riverIds.contains("kd-cafe"));
        // asked again without executed ids, as once the service has let them go
        assertEquals(riverIds, ids(river.getNotHiddenWaypointsWithParams(false, 3000, here, null)));
    }

    /**
     * Collects the result's waypoint ids in the order they are returned, so lists can be compared
     * directly.
     */
    private static List<String> ids(RideWithMeRoute.WaypointsByParamsResult result) {
        List<String> ids = new ArrayList<>();
        for (RideWithMeWaypointOrdered w : result.waypoints)
            ids.add(w.id);
        return ids;
    }

    @Test
    public void freeRideFindsWaypointsAroundFromTheServerThenFromItsCache() throws Exception {
        double[] here = {MARKET[0], MARKET[1] - 0.003}; // 136 m from the cafe, 210 m from the market square
        // The free ride starts at this point, whose nearest waypoints are the cafe and the market
        // square.
        RouteNavigationActivity3 a = freeRideAt(here);
        GoogleMap map = map(a);
        look(map, MARKET); // the server is asked for the waypoints around
        // The castle and the Three Crosses are among the markers too, and the later cached ride
        // checks the same three markers.
        Wait.until(() -> markerAt(map, MARKET) && markerAt(map, CASTLE) && markerAt(map, CROSSES));
        Wait.until(() -> text(a.findViewById(R.id.listWaypoints)).contains("Kawiarnia pod Fortuną"));
        // With the cafe nearest, the market square is shown as the waypoint after it.
        assertTrue(text(a.findViewById(R.id.layoutNextAfterWaypoint)).contains(MARKET_NAME));

        a.onBackPressed();
        MapsActivity main = Robolectric.buildActivity(MapsActivity.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.recyclerRoutes);
        // The free ride's card sits at adapter position 2, so the list is scrolled there to get
        // its view holder bound.
        cards.scrollToPosition(2);
        Wait.until(() -> cards.findViewHolderForAdapterPosition(2) != null
                && cards.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnNavigationCancel).isShown());
        cards.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnNavigationCancel).performClick();
        ShadowLooper.idleMainLooper();
        // The service has to be stopped before the second ride, so that the ride starts from
        // scratch and only the cache can supply the waypoints.
        serviceStopped();

        RouteNavigationActivity3 again = freeRideAt(here); // a new free ride: the cache knows the place
        GoogleMap map2 = map(again);
        // A single pass of the main looper is all the second ride gets before the markers are
        // checked.
        ShadowLooper.idleMainLooper();
        // at once, with the first fix, before any answer from the server
        assertTrue(markerAt(map2, MARKET) && markerAt(map2, CASTLE) && markerAt(map2, CROSSES));
    }
}
