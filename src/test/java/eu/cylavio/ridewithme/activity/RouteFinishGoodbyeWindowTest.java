/*
 * Rides the stub server's route-oldtown end to end with simulated GPS fixes and checks the goodbye
 * window that the navigation screen opens. navigate() builds RouteNavigationService, binds it to
 * the screen and starts RouteNavigationActivity3 with the route's intent. rideTo() feeds one fix
 * per waypoint and idles the main looper. Tests then read the window's summary, the history record
 * ride() returns, and what the stub server keeps (likes, comments). endOfRoute() reopens the
 * window by sending the service's broadcast directly, and tearDown destroys the screen and service
 * so nothing started here runs on into the next test.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.RatedRoutesCache;
import stubserver.Kept;
import stubserver.StubServer;

/**
 * The goodbye window at the end of a route: GPS fixes at the route's waypoints reach the
 * navigation service, which records the ride and, once every waypoint was visited, tells the
 * navigation screen to open the window.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteFinishGoodbyeWindowTest {
    private RideWithMeRoute route;
    private RouteNavigationActivity3 nav;
    /**
     * Kept so tearDown can pause, stop and destroy the screen; it stays null when a test never
     * navigates.
     */
    private ActivityController<RouteNavigationActivity3> screen;
    /**
     * Kept for tearDown; navigate() hands the screen this service's binder.
     */
    private ServiceController<RouteNavigationService> service;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        // route-oldtown is parsed once per test; every test reads its id, waypoints and audio file
        // name from this object.
        route = RideWithMeRoute.fromJson(Kept.route("route-oldtown"));
        // Every media source gets a 3000 ms duration and no preparation delay, so players can
        // prepare; one test overrides this for a single file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        // The create listener is static; resetting it keeps one test's players list from
        // collecting the next test's players.
        ShadowMediaPlayer.setCreateListener(null);
        if (screen != null)  // stops the window's audio timer
            screen.pause().stop().destroy();
        if (service != null)
            service.destroy();
    }

    /** The route's navigation screen, as its Navigate button starts it, bound to its service. */
    private RouteNavigationActivity3 navigate() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the service and screen start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        service = Robolectric.buildService(RouteNavigationService.class).create();
        // Binding the service's component returns this service's binder, so the screen and the
        // test share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RouteNavigationService.class), service.get().onBind(null));
        Intent intent = new Intent();
        route.toIntent(intent);
        intent.putExtra("navigationmode", "bicycling");
        // setup() runs create through resume; idling afterwards lets the bind and the first queued
        // tasks complete.
        screen = Robolectric.buildActivity(RouteNavigationActivity3.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** Rides to every waypoint; the service records the ride and, at the last one, ends the route. */
    private View finishRide() {
        nav = navigate();
        for (RideWithMeWaypointOrdered w : route.getWaypoints())
            rideTo(w);
        // window() idles once more; a missing window here makes getView throw.
        return window().getView();
    }

    /** A GPS fix at the waypoint, 10 m higher for each later waypoint of the route. */
    private void rideTo(RideWithMeWaypointOrdered w) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(w.location.latitude);
        l.setLongitude(w.location.longitude);
        // With four waypoints, the altitudes are 200, 210, 220 and 230 m, giving the summary's 230
        // m maximum and 30 m climbed.
        l.setAltitude(200 + 10 * route.getWaypoints().indexOf(w));
        l.setSpeed(5);
        l.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to the listeners registered on this LocationManager.
        shadowOf((LocationManager) nav.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The service's message at the end of the route. */
    private RouteFinishGoodbyeWindow endOfRoute() {
        // Sends the broadcast the screen listens to, as the service would; the window opens even
        // in mid-route.
        LocalBroadcastManager.getInstance(nav).sendBroadcast(
                new Intent("action-new-action-from-service").putExtra("action", "showgoodbyewindow"));
        return window();
    }

    private RouteFinishGoodbyeWindow window() {
        // Idling lets a pending fragment transaction commit; null comes back once the window was
        // removed.
        ShadowLooper.idleMainLooper();
        return (RouteFinishGoodbyeWindow) nav.getSupportFragmentManager().findFragmentByTag("routefinishwindow");
    }

    private MyRoutesHistoryDatabase.HistoryRecord ride() {
        // The first history record found for this route's id; get(0) throws if the ride was not
        // recorded.
        return new MyRoutesHistoryDatabase(nav).search(null, null, "_id", 0, 1, route.id, null, null).get(0);
    }

    private static void signIn() throws Exception {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.input_email)).setText("rider@ridewithme.local");
        ((EditText) a.findViewById(R.id.input_password)).setText("secret1");
        a.findViewById(R.id.btnSignIn).performClick();
        // The sign-in screen finishing marks the end of the sign-in.
        Wait.until(a::isFinishing);
    }

    @Test
    public void finishedRouteOpensGoodbyeWindowWithSummary() {
        View v = finishRide();
        assertEquals("Stare Miasto", text(v, R.id.txtHeadline));
        // 4 / 4 waypoints visited; the altitude values come from rideTo's formula.
        assertEquals("4 / 4", text(v, R.id.txtWaypointsCountValue));
        assertEquals("883 m", text(v, R.id.txtDistanceValue));
        assertEquals("230 m", text(v, R.id.txtAltMaxValue));
        assertEquals("30 m", text(v, R.id.txtDistanceUp));
    }

    @Test
    public void thumbUpWithoutSessionAsksToSignIn() {
        // With the session cleared there is no user, so thumb up must start sign-in instead of
        // voting.
        MapsActivityHelper.myProfile.clearSession(RuntimeEnvironment.getApplication());
        View v = finishRide();
        v.findViewById(R.id.frameThumbUp).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shown(v, R.id.layerThumbUpThanks));
        // No vote was cast, so the ride stays open to be asked for a rating.
        assertFalse(ride().dontask4rating);
    }

    @Test
    public void thumbUpVotesTheRoute() throws Exception {
        signIn();
        View v = finishRide();
        v.findViewById(R.id.frameThumbUp).performClick();
        assertTrue(shown(v, R.id.layerThumbUpThanks));
        String uid = LocalConfiguration.getUniqueDeviceUID(nav.getContentResolver(), nav);
        // the server keeps one like a user and device
        Wait.until(() -> Kept.likes("route:" + route.id).stream().anyMatch(l ->
                l.optString("email").equals("rider@ridewithme.local") || l.optString("uid").equals(uid)));
        // The history record is flagged separately from the server's like, hence its own wait.
        Wait.until(() -> ride().dontask4rating);
        assertTrue(new RatedRoutesCache(nav).isAlreadyVoted("rider@ridewithme.local", route.id));
    }

    @Test
    public void thumbDownAndCloseAreRemembered() {
        View v = finishRide();
        v.findViewById(R.id.frameThumbDown).performClick();
        // Thumb down closes the window and marks the ride as not to be asked again, with no later
        // reminder set.
        assertNull(window());
        assertTrue(ride().dontask4rating);
        assertEquals(0, ride().ask4ratinglater);

        // The broadcast reopens the window; closing it stores a positive ask4ratinglater for the
        // ride.
        endOfRoute().getView().findViewById(R.id.btnClose).performClick();
        assertNull(window());
        assertTrue(ride().ask4ratinglater > 0);
    }

    @Test
    public void commentIsSent() throws Exception {
        View v = finishRide();
        ((EditText) v.findViewById(R.id.txtComments)).setText("Great views ");
        // The trailing space typed above must arrive trimmed on the server; ticking the box makes
        // publish true.
        v.findViewById(R.id.chkAgreePublish).performClick();
        // Close sends the comment; both the server's stored copy and the toast are then awaited.
        v.findViewById(R.id.btnClose).performClick();
        Wait.until(() -> Kept.comments().stream().anyMatch(c -> c.optString("comment").equals("Great views")
                && c.optString("routeref").equals(route.id) && c.optBoolean("publish")));
        Wait.until(() -> nav.getString(R.string.comment_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void donationsOfferThePurchaseAndUnpaidThankNobody() {
        View v = finishRide();
        assertTrue(text(v, R.id.btnDonateCoffee).contains("9.99"));   // the catalogue's prices
        assertTrue(text(v, R.id.btnDonateWhiskey).contains("99.99"));
        v.findViewById(R.id.btnDonateCoffee).performClick();
        ShadowLooper.idleMainLooper();
        // No alert follows starting the purchase, and the donation options remain because nothing
        // was paid.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown(v, R.id.layoutDonationOptions));
    }

    @Test
    public void farewellAudioPlaysOnlyAfterEveryWaypointWasVisited() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so the check below can find the
        // farewell one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Matches a playing player whose source ends with /<route id>/<goodbye_audio_pl>, the
        // farewell file in its route folder.
        Callable<Boolean> farewellPlays = () -> players.stream().anyMatch(p -> p.isPlaying()
                && String.valueOf(shadowOf(p).getSourceUri()).endsWith("/" + route.id + "/" + route.goodbye_audio_pl));
        nav = navigate();
        List<RideWithMeWaypointOrdered> all = route.getWaypoints();
        // All waypoints but the last are ridden, so the route is not yet finished.
        for (RideWithMeWaypointOrdered w : all.subList(0, all.size() - 1))
            rideTo(w);
        // a window shown before the last waypoint keeps its audio locked
        View v = endOfRoute().getView();
        assertTrue(shown(v, R.id.layoutInvitationAudio));
        v.findViewById(R.id.imgPlayInvitation).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(nav.getString(R.string.visit_all_to_play), ShadowToast.getTextOfLatestToast());
        assertFalse(farewellPlays.call());

        // The last fix completes the route, and the farewell audio must then start on its own.
        rideTo(all.get(all.size() - 1));
        Wait.until(farewellPlays);
    }

    @Test
    public void farewellAudioThatCannotBeDecodedStaysSilent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The farewell file's place in the app cache, under a folder named by the route's id.
        File audio = new File(app.getCacheDir() + "/" + route.id + "/", route.goodbye_audio_pl);
        DataSource undecodable = DataSource.toDataSource(app, Uri.fromFile(audio));
        // Only this file's data source gets no media info; every other source keeps the 3000 ms
        // duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(undecodable) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
        View v = finishRide();
        // The file existing with all tasks done means the download and the play attempt are over.
        Wait.until(() -> audio.exists() && Wait.tasksDone());
        assertTrue(shown(v, R.id.frameButtonPlay));
        // Nothing could be played, so the play button stays and the duration reads zero on both
        // sides.
        assertEquals("00:00 - 00:00", text(v, R.id.txtInvitationAudioDuration));
    }
}
