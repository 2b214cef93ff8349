/*
 * Robolectric tests of the main map screen, each driven the way a user would and checked against
 * the stub server's records. Most tests build MapsActivity through start(), which grants fine
 * location and plants a GPS fix first. The screen's first start queues a sign-in activity, so each
 * test either consumes that intent, signs in through it with signInOffered, or dismisses it.
 * back() then replays a return to the screen so that it picks up the new session. card(), map()
 * and push() make list cards, the map and push delivery reachable synchronously. setUp resets the
 * static state in MapsActivityHelper, because it outlives a single test.
 */
package eu.cylavio.ridewithme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.cylavio.ridewithme.activity.GoPremiumWindow;
import eu.cylavio.ridewithme.activity.MapsActivity;
import eu.cylavio.ridewithme.activity.MyHistoryActivity;
import eu.cylavio.ridewithme.activity.PrivacyPolicyActivity;
import eu.cylavio.ridewithme.activity.PromoteLocalBusinessWindow;
import eu.cylavio.ridewithme.activity.RouteNavigationActivity3;
import eu.cylavio.ridewithme.activity.RoutePreviewActivity3;
import eu.cylavio.ridewithme.activity.WaypointsBrowserActivity;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.MyFriendsCache;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeRoute.RideWithMeRouteType;
import eu.cylavio.ridewithme.common.RoutesListAdapter;
import eu.cylavio.ridewithme.common.RoutesListViewHolder;
import stubserver.Kept;
import stubserver.StubServer;

/** The main screen's jobs: cards, routes list, drawer, cover, friends and alerts from push, device configuration. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        // Friends' markers live in a static list, so a marker from an earlier test would otherwise
        // be the first one that friendPositionFromPushShowsOnMap reads.
        MapsActivityHelper.mAllFriendsMarkers.clear();
        // Emptying the cover URL lets coverShowsAfterSignInWith wait for it to turn non-empty as
        // proof that this test's sign-in set it, not an earlier one.
        MapsActivityHelper.myProfile.urlNavHeaderBg = "";
        AccessToken.setCurrentAccessToken(null); // no Facebook sign-in left by another test
    }

    /** The main screen, location allowed (at its first start's prompt) at Kazimierz Dolny's market square. */
    private static ActivityController<MapsActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before setup(), so the screen can read the fix at once, unlike
        // AppStart.launch, where the permission prompt is still pending.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // This latitude comes back from the server as the config's position x in
        // deviceConfigurationReachesServerAfterSignIn.
        l.setLatitude(51.3223);
        l.setLongitude(21.9486);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // when the controller is returned.
        return Robolectric.buildActivity(MapsActivity.class).setup();
    }

    private static void back(ActivityController<MapsActivity> c) throws Exception {
        // Pause, stop, restart and resume are the lifecycle an activity sees when another screen
        // over it finishes, which is where the main screen notices a sign-in made elsewhere.
        c.pause().stop().restart().resume();
        // Work the resume posted to the main looper runs here, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Signs in by email on the sign-in screen the main screen opened. */
    private static void signInOffered(MapsActivity a) throws Exception {
        signInOffered(a, "rider@ridewithme.local");
    }

    private static void signInOffered(MapsActivity a, String email) throws Exception {
        // getNextStartedActivity also removes the intent from the queue, so later checks in the
        // caller see only activities started after the sign-in.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        ((EditText) s.findViewById(R.id.input_email)).setText(email);
        ((EditText) s.findViewById(R.id.input_password)).setText("secret1");
        s.findViewById(R.id.btnSignIn).performClick();
        // The sign-in screen finishes itself only once the server has accepted the login.
        Wait.until(s::isFinishing);
    }

    /** The shown card of this type. */
    private static RoutesListViewHolder card(Activity a, RideWithMeRouteType type) {
        RecyclerView rv = a.findViewById(R.id.recyclerRoutes);
        RoutesListAdapter adapter = (RoutesListAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItems().get(i).getRouteType() == type) {
                // Scrolling and idling bring position i into the range the RecyclerView binds.
                rv.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                // RecyclerView creates view holders only during layout, so without measure and
                // layout findViewHolderForAdapterPosition returns null even for a listed item;
                // measure(0, 0) passes unspecified specs.
                rv.measure(0, 0);
                rv.layout(0, 0, 1080, 1920);
                return (RoutesListViewHolder) rv.findViewHolderForAdapterPosition(i);
            }
        // No item of this type is listed, which the tests treat as the card not being shown.
        return null;
    }

    private static GoogleMap map(MapsActivity a) {
        // The one-element array lets the callback lambda hand back the map; it stays null if the
        // callback has not run by the time the looper is idle.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static void push(RemoteMessage message) {
        // setupService runs the service's onCreate before the message is delivered directly, as
        // the messaging library would do.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherStartsAndShowsMainScreen() throws Exception {
        // This is the only test that starts through the manifest's launcher entry and without
        // granted location, so the permission request is still outstanding.
        Activity activity = AppStart.launch();
        assertEquals(MapsActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.main_layout).isShown());
        assertTrue(activity.findViewById(R.id.map).isShown());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String text = AppStart.screenText(activity.getWindow().getDecorView(), new StringBuilder()).toString();
        // The browser card's label is looked for as shown text, since BROWSER is absent from the
        // cards found through card() below.
        assertTrue(text, text.contains(activity.getString(R.string.card_browser_open)));
        for (RideWithMeRouteType type : new RideWithMeRouteType[]{RideWithMeRouteType.EDITOR,
                RideWithMeRouteType.FREERIDE, RideWithMeRouteType.WAYPOINT_CREATE, RideWithMeRouteType.ROUTE_ADS})
            assertNotNull(type.name(), card(activity, type));
    }

    @Test
    public void signInOfferedOnceAtStart() throws Exception {
        ActivityController<MapsActivity> c = start();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(SignInActivity.class, next).setup().get()
                .findViewById(R.id.txtContinueAsGuest).performClick();
        back(c);
        // After the guest choice and a return, a null next intent shows that the start offers
        // sign-in no second time.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void browseCardOpensRoutesListOfServerRoutes() throws Exception {
        MapsActivity a = start().get();
        // This discards the sign-in offer queued by the first start.
        shadowOf(a).getNextStartedActivity();
        card(a, RideWithMeRouteType.BROWSER).btnOpen.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("actAsRoutesSearch", false));

        // A second MapsActivity with actAsRoutesSearch serves as the routes list.
        MapsActivity routes = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
        assertNull(shadowOf(routes).getNextStartedActivity()); // no second sign-in offer
        // Route cards appear only after the server's list has arrived, hence the wait.
        Wait.until(() -> card(routes, RideWithMeRouteType.ROUTE) != null);
        // The stub server serves three routes, and the list holds nothing but them.
        assertEquals(3, ((RecyclerView) routes.findViewById(R.id.recyclerRoutes)).getAdapter().getItemCount());
        RoutesListViewHolder first = card(routes, RideWithMeRouteType.ROUTE);
        assertEquals("Stare Miasto", first.txtHeaderTop.getText().toString());
        first.btnOpen.performClick();
        Intent preview = shadowOf(routes).getNextStartedActivity();
        assertEquals(RoutePreviewActivity3.class.getName(), preview.getComponent().getClassName());
        assertEquals("route-oldtown", preview.getStringExtra("id"));
    }

    @Test
    public void editorCardOpensRouteEditorWithWaypointsAround() throws Exception {
        MapsActivity a = start().get();
        shadowOf(a).getNextStartedActivity();
        card(a, RideWithMeRouteType.EDITOR).btnOpen.performClick();
        Intent[] next = new Intent[1];
        // The editor intent comes only after waypoints around the location are fetched, so the
        // test polls for it instead of reading it at once.
        Wait.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(RoutePreviewActivity3.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("actAsEditor", false));
        // The three waypoints are those the server returns near the planted location.
        assertEquals(3, RideWithMeRoute.fromIntent(next[0]).getWaypointsSize());
    }

    @Test
    public void freeRideCardStartsNavigation() throws Exception {
        MapsActivity a = start().get();
        shadowOf(a).getNextStartedActivity();
        card(a, RideWithMeRouteType.FREERIDE).btnOpen.performClick();
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(RouteNavigationActivity3.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("freeride", false));
    }

    @Test
    public void waypointCardOpensNewWaypointWindow() throws Exception {
        ActivityController<MapsActivity> c = start();
        // New waypoints need an account, so the test signs in before it taps the card.
        signInOffered(c.get());
        back(c);
        card(c.get(), RideWithMeRouteType.WAYPOINT_CREATE).btnOpen.performClick();
        // Fragment transactions commit on the main looper, so the window exists only after idling.
        ShadowLooper.idleMainLooper();
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("reportnewwaypoint"));
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() throws Exception {
        ActivityController<MapsActivity> c = start();
        MapsActivity a = c.get();
        shadowOf(a).getNextStartedActivity();
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_sign_in, 0);
        signInOffered(a);
        back(c);
        // After the return, the signed-in menu shows sign-out, which the later steps rely on.
        assertTrue(nav.getMenu().findItem(R.id.nav_sign_out).isVisible());

        Object[][] screens = {{R.id.nav_waypoints, WaypointsBrowserActivity.class},
                {R.id.nav_history, MyHistoryActivity.class}, {R.id.nav_privacy_policy, PrivacyPolicyActivity.class}};
        for (Object[] s : screens) {
            nav.getMenu().performIdentifierAction((Integer) s[0], 0);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) s[1]).getName(), next.getComponent().getClassName());
            // Each target screen is also set up, to show that it starts from the intent the drawer
            // built.
            Robolectric.buildActivity(((Class<? extends Activity>) s[1]), next).setup();
        }
        nav.getMenu().performIdentifierAction(R.id.nav_go_premium, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GoPremiumWindow);
        nav.getMenu().performIdentifierAction(R.id.nav_promote_business, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PromoteLocalBusinessWindow);
        nav.getMenu().performIdentifierAction(R.id.nav_promo_code, 0);
        // The promo code window is a fragment added through a transaction, so the looper must idle
        // before it can be found.
        ShadowLooper.idleMainLooper();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("promocodegenerator"));

        // Sign-out and sign-in are tapped through their visible rows; the waits cover the drawer
        // list rebuilding after the session changes.
        Wait.until(() -> shownEntry(nav, R.id.nav_sign_out) != null);
        shownEntry(nav, R.id.nav_sign_out).performClick();
        Wait.until(() -> shownEntry(nav, R.id.nav_sign_in) != null);
        // Sign-out ends the session kept by the server, not only the menu state.
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());
        assertNull(shownEntry(nav, R.id.nav_sign_out));
        shownEntry(nav, R.id.nav_sign_in).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The row the drawer's list holds for a menu entry, as a user would tap it; null when it lists none. */
    private static View shownEntry(NavigationView nav, int item) {
        // NavigationView lists its menu in an inner RecyclerView with this material id; only its
        // attached rows are searched, so a row scrolled out counts as not shown.
        RecyclerView list = nav.findViewById(com.google.android.material.R.id.design_navigation_view);
        CharSequence title = nav.getMenu().findItem(item).getTitle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(com.google.android.material.R.id.design_menu_item_text);
            // Rows are matched by title, because a menu item's id is not kept on the row view.
            if (t != null && title.toString().equals(t.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Signs in with Google or Facebook on the offered sign-in screen; the cover shows once back. */
    private static void coverShowsAfterSignInWith(int button) throws Exception {
        ActivityController<MapsActivity> c = start();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        s.findViewById(button).performClick();
        // The provider button starts an activity for result; echoing its own intent back as the OK
        // result completes that provider's sign-in.
        ShadowActivity.IntentForResult request = shadowOf(s).getNextStartedActivityForResult();
        shadowOf(s).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
        Wait.until(s::isFinishing);
        back(c);
        Wait.until(() -> !MapsActivityHelper.myProfile.urlNavHeaderBg.isEmpty());
        ImageView cover = ((NavigationView) c.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.imgNavHeaderBg);
        // getCreatedFromResId no longer matching the default cover means the header image was
        // replaced, for example by the image loaded from the cover URL.
        Wait.until(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.defaultcover);
    }

    @Test
    public void coverShowsAfterGoogleSignIn() throws Exception {
        coverShowsAfterSignInWith(R.id.btnSignInGooglePlus);
    }

    @Test
    public void coverShowsAfterFacebookSignIn() throws Exception {
        coverShowsAfterSignInWith(R.id.btnSignInFacebook);
    }

    @Test
    public void friendPositionFromPushShowsOnMap() throws Exception {
        MapsActivity a = start().get();
        // The friend's position carries x and y, which the marker shows as latitude and longitude
        // respectively.
        String friend = new JSONObject().put("user_id", 77).put("user_email", "friend@ridewithme.local")
                .put("user_name", "Ride Friend").put("position", new JSONObject().put("x", 52.2297).put("y", 21.0122)).toString();
        push(new RemoteMessage.Builder("app").setFrom("server").addData("myfriendpos", friend).build());
        Marker marker = map(a).getMarkers().get(0);
        assertEquals(52.2297, marker.getPosition().latitude, 1e-9);
        assertEquals(21.0122, marker.getPosition().longitude, 1e-9);
        // The friend is also stored in the local friends cache, not only drawn on the map.
        assertEquals("friend@ridewithme.local", new MyFriendsCache(a).getAllFriends(true).get(0).user_email);
    }

    @Test
    public void pushAlertShowsNotificationOpeningMainScreen() {
        // An alert push carries a notification title and body together with an alert id in its
        // data.
        push(new RemoteMessage.Builder("app").addData("alert_id", "5").setNotification("Storm ahead", "Ride carefully").build());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Storm ahead", n.extras.getString(Notification.EXTRA_TITLE));
        // Without a registered channel, Android 8 and later shows no notification, so the channel
        // must exist.
        assertNotNull("posted on a channel", nm.getNotificationChannel(n.getChannelId()));
        // Tapping the notification opens the main screen.
        assertEquals(MapsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void deviceConfigurationReachesServerAfterSignIn() throws Exception {
        // The time before start is kept so that an updated stamp at or after it proves the record
        // was written during this test, not left from an earlier one.
        long since = System.currentTimeMillis();
        ActivityController<MapsActivity> c = start();
        // Form and query encoding turn an unescaped plus into a space, so the email comparisons
        // below check that it reached the server intact.
        signInOffered(c.get(), "rider+tour@ridewithme.local");   // a plus sign, as ordinary addresses have
        back(c);
        // The device id is derived the same way the app derives it, which is the key the server's
        // record is kept under.
        String androidId = LocalConfiguration.getUniqueDeviceUIDWithoutControlSum(c.get().getContentResolver(), c.get());
        JSONObject[] kept = new JSONObject[1];
        Wait.until(() -> {
            kept[0] = Kept.device(androidId);
            return kept[0] != null && kept[0].getLong("updated") >= since;
        });
        assertEquals("rider+tour@ridewithme.local", kept[0].getString("email"));
        JSONObject config = kept[0].getJSONObject("config");
        assertEquals("rider+tour@ridewithme.local", config.getString("user_email"));
        // Position x is the latitude that start() planted.
        assertEquals(51.3223, config.getJSONObject("position").getDouble("x"), 1e-9);
    }
}
