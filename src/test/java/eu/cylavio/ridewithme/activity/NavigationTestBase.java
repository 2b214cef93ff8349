package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import eu.cylavio.ridewithme.AppStart;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.Wait;
import stubserver.Kept;
import stubserver.StubServer;

/**
 * What the navigation tests share: the server replacement, location permission, the navigation
 * service as Android would run it (created, bound, started when the screen starts it), locations
 * fed through Robolectric's LocationManager, and the user's way into a navigation.
 */
abstract class NavigationTestBase {
    // The old town walk (seed route-oldtown) in route order, and a point ~600 m west of it.
    static final double[] MARKET = {51.32235, 21.94862}, CASTLE = {51.3233, 21.9529},
            TOWER = {51.3247, 21.9543}, CROSSES = {51.3215, 21.9523}, WEST = {51.3215, 21.9400};
    static final String MARKET_NAME = "Rynek w Kazimierzu Dolnym", CROSSES_NAME = "Góra Trzech Krzyży";

    Application app;
    LocationManager locationManager;
    ServiceController<RouteNavigationService> service;

    @Before
    public void startServerAndService() throws Exception {
        StubServer.ensureStarted();
        // LocalBroadcastManager keeps one instance a process: each test's new application needs its own.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric's media player plays what it knows: every sound lasts a second here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        createService();
    }

    private void createService() {
        service = Robolectric.buildService(RouteNavigationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RouteNavigationService.class), service.get().onBind(null));
    }

    /** The app stopped the service (no client keeps it): Android destroys it, the next start makes a new one. */
    void serviceStopped() {
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        createService();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /** Routes list, the first card (the best rated: the old town walk), its preview, "start". */
    RouteNavigationActivity3 navigateOldTown() throws Exception {
        return navigate(0, "Stare Miasto");
    }

    /** Routes list (best rated first), the card at position, named so, its preview, "start". */
    RouteNavigationActivity3 navigate(int position, String name) throws Exception {
        return open(navigation(position, name));
    }

    /** The same way up to "start": what the preview starts. */
    Intent navigation(int position, String name) throws Exception {
        MapsActivity list = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)
                .putExtra(MapsActivity.EXTRA_ACT_AS_ROUTES_SEARCH, true)).setup().get();
        RecyclerView routes = list.findViewById(R.id.recyclerRoutes);
        Wait.until(() -> routes.getAdapter().getItemCount() > position);
        routes.scrollToPosition(position);
        Wait.until(() -> routes.findViewHolderForAdapterPosition(position) != null);
        View card = routes.findViewHolderForAdapterPosition(position).itemView;
        assertTrue(text(card).startsWith(name));
        card.findViewById(R.id.btnOpen).performClick();
        RoutePreviewActivity3 preview = Robolectric.buildActivity(RoutePreviewActivity3.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Wait.until(() -> preview.findViewById(R.id.btnNavigationStart).isShown());
        preview.findViewById(R.id.btnNavigationStart).performClick();
        Wait.until(() -> shadowOf(preview).peekNextStartedActivity() != null);
        return shadowOf(preview).getNextStartedActivity();
    }

    /** Starts the navigation screen; the service gets the start command the screen sent. */
    RouteNavigationActivity3 open(Intent intent) {
        RouteNavigationActivity3 a = Robolectric.buildActivity(RouteNavigationActivity3.class, intent).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null)
            service.withIntent(started).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return a;
    }

    static Location fix(double[] p) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p[0]);
        l.setLongitude(p[1]);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A GPS fix at p, 20 s after the previous one. */
    void at(double[] p) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        shadowOf(locationManager).simulateLocation(fix(p));
        ShadowLooper.idleMainLooper();
    }

    /** The main screen's free-ride card, "open", with the rider at p. */
    RouteNavigationActivity3 freeRideAt(double[] p) throws Exception {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(p));
        MapsActivity main = Robolectric.buildActivity(MapsActivity.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.recyclerRoutes);
        Wait.until(() -> cards.getChildCount() > 0);
        cards.scrollToPosition(2);
        ShadowLooper.idleMainLooper();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the sign-in offered at start
        cards.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnOpen).performClick();
        Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        RouteNavigationActivity3 a = open(shadowOf(main).getNextStartedActivity());
        at(p);
        return a;
    }

    static GoogleMap map(RouteNavigationActivity3 a) throws Exception {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        Wait.until(() -> map.get() != null);
        return map.get();
    }

    static boolean markerAt(GoogleMap map, double[] p) {
        for (Marker m : map.getMarkers())
            if (Math.abs(m.getPosition().latitude - p[0]) < 1e-6 && Math.abs(m.getPosition().longitude - p[1]) < 1e-6)
                return true;
        return false;
    }

    /** The way a user looks around: the map dragged to p. */
    static void look(GoogleMap map, double[] p) {
        map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(p[0], p[1]), 14));
        ShadowLooper.idleMainLooper();
    }

    static String text(View v) {
        return AppStart.screenText(v, new StringBuilder()).toString();
    }

    static String label(android.app.Activity a, int id) {
        return label(a.getWindow().getDecorView(), id);
    }

    static String label(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** How often the server replacement was told of this action at this waypoint. */
    static int stats(String waypointId, String action) {
        int count = 0;
        for (JSONObject stat : Kept.waypointStats())
            if (stat.optString("waypointid").equals(waypointId) && stat.optString("action").equals(action))
                count++;
        return count;
    }
}
