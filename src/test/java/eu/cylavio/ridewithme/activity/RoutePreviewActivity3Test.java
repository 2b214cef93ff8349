/*
 * Exercises RoutePreviewActivity3 the way a user reaches it from MapsActivity: opening a listed
 * route on its overview and map, starting its navigation after the downloads, building a route in
 * the editor, saving, overwriting and reopening saved routes, and sharing a route. setUp starts
 * the stub server, grants location with a last known fix on the Kazimierz Dolny market square, and
 * makes binds to RouteNavigationService return a created service's binder. The helpers chain
 * together: card finds a list card by type, its open button starts an activity, started picks out
 * that activity's intent, and open builds the preview from it. After that, route, overview and map
 * read the preview's shared view model, its overview page and its map. The last test checks the
 * RideWithMeRoute JSON round trip on its own.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.CategoryHelper;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.common.RoutePreviewMapFragment;
import eu.cylavio.ridewithme.common.RoutePreviewSharedViewModel;
import eu.cylavio.ridewithme.common.RoutesListViewHolder;
import eu.cylavio.ridewithme.common.SavedRoutesSpinnerAdapter;
import eu.cylavio.ridewithme.databases.MyPersonalRoutesCache;
import eu.cylavio.ridewithme.helpers.FileHelper;
import stubserver.Kept;
import stubserver.StubServer;

/** Route preview (overview, map), start, editor, save and share, reached from MapsActivity's cards. */
@RunWith(RobolectricTestRunner.class)
public class RoutePreviewActivity3Test {
    /**
     * The Robolectric application is used by setUp and by every helper that needs a context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The server has to be running before any screen asks it for routes or waypoints.
        StubServer.ensureStarted();
        // the rider stands on the market square of Kazimierz Dolny
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.3225);
        here.setLongitude(21.9490);
        // The GPS last known location is the market square, and the editor seeds its route with
        // the waypoints nearest to this point.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // the navigation service the overview binds to
        RouteNavigationService service = Robolectric.buildService(RouteNavigationService.class).create().get();
        // Binding to the RouteNavigationService component hands back this service's binder, so the
        // overview binds to a real service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RouteNavigationService.class), service.onBind(null));
    }

    // ---- the way a user gets there

    private static RoutesListViewHolder card(Activity a, RideWithMeRoute.RideWithMeRouteType type) throws Exception {
        RecyclerView rv = a.findViewById(R.id.recyclerRoutes);
        // More than one item means the list holds more than the first card, so a card of the
        // wanted type can be present.
        Wait.until(() -> rv.getAdapter().getItemCount() > 1);
        // A 1080 × 20000 layout gives every card a bound view holder. Without it,
        // findViewHolderForAdapterPosition has nothing to return for positions that were never
        // laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        // The loop stops only at a matching card, so the list must hold a card of that type among
        // the laid-out positions.
        for (int i = 0; ; i++) {
            RoutesListViewHolder h = (RoutesListViewHolder) rv.findViewHolderForAdapterPosition(i);
            if (h.routeType == type)
                return h;
        }
    }

    /** The next activity a started of that class (others, like the sign-in offer, are passed over). */
    private static Intent started(Activity a, Class<?> cls) throws Exception {
        // A one-element array lets the polled lambda hand its finding back to the method.
        Intent[] found = new Intent[1];
        Wait.until(() -> {
            // Each poll drains every started intent. Intents for other classes are dropped, and
            // when several match, the last one is kept.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static RoutePreviewActivity3 open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume.
        RoutePreviewActivity3 a = Robolectric.buildActivity(RoutePreviewActivity3.class, intent).setup().get();
        Wait.until(() -> true);
        return a;
    }

    /** Routes list (drawer / browse card) → the first route's card → its preview. */
    private RoutePreviewActivity3 openFirstRoute() throws Exception {
        // EXTRA_ACT_AS_ROUTES_SEARCH makes MapsActivity show the routes list, the same list
        // reached from the drawer or the browse card.
        MapsActivity list = Robolectric.buildActivity(MapsActivity.class,
                new Intent(app, MapsActivity.class).putExtra(MapsActivity.EXTRA_ACT_AS_ROUTES_SEARCH, true)).setup().get();
        card(list, RideWithMeRoute.RideWithMeRouteType.ROUTE).btnOpen.performClick();
        return open(started(list, RoutePreviewActivity3.class));
    }

    /** Main screen → "create a route" card → the editor seeded with the waypoints nearest to the rider. */
    private RoutePreviewActivity3 openEditor() throws Exception {
        MapsActivity main = Robolectric.buildActivity(MapsActivity.class).setup().get();
        card(main, RideWithMeRoute.RideWithMeRouteType.EDITOR).btnOpen.performClick();
        return open(started(main, RoutePreviewActivity3.class));
    }

    private static RideWithMeRoute route(RoutePreviewActivity3 a) {
        // The route lives in the activity-scoped RoutePreviewSharedViewModel, which the overview
        // and the map pages share, so this is the route they both show.
        return ViewModelProviders.of(a).get(RoutePreviewSharedViewModel.class).getRoute().getValue();
    }

    private static View overview(RoutePreviewActivity3 a) {
        // Returns the view of the first overview fragment found, and throws AssertionError when
        // that page is not attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof RoutePreviewOverviewFragment3)
                return f.getView();
        throw new AssertionError("no overview page");
    }

    private static GoogleMap map(RoutePreviewActivity3 a) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof RoutePreviewMapFragment)
                ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Wait.until(() -> map[0] != null);
        return map[0];
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static boolean near(LatLng p, LatLng q) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude, which is enough for line ends and
        // markers placed at a waypoint's position.
        return Math.abs(p.latitude - q.latitude) < 1e-4 && Math.abs(p.longitude - q.longitude) < 1e-4;
    }

    /** Waits for one line between each pair of consecutive waypoints, and only those. */
    private static void assertDirectionsFollow(GoogleMap map, List<RideWithMeWaypointOrdered> waypoints) throws Exception {
        // The line count must equal the number of consecutive pairs exactly, so four waypoints
        // need exactly three lines and any extra line fails the wait.
        Wait.until(() -> map.getPolylines().size() == waypoints.size() - 1);
        for (int i = 0; i + 1 < waypoints.size(); i++) {
            LatLng from = waypoints.get(i).getPosition(), to = waypoints.get(i + 1).getPosition();
            boolean drawn = false;
            for (Polyline line : map.getPolylines()) {
                List<LatLng> pts = line.getPoints();
                // A line counts only when it starts near from and ends near to, so a line drawn in
                // reverse does not match.
                drawn |= near(pts.get(0), from) && near(pts.get(pts.size() - 1), to);
            }
            assertTrue("line " + i, drawn);
        }
    }

    /**
     * Returns the first marker within tolerance of the waypoint, and fails the test when there is
     * none.
     */
    private static Marker markerOf(GoogleMap map, RideWithMeWaypointOrdered w) {
        for (Marker m : map.getMarkers())
            if (near(m.getPosition(), w.getPosition()))
                return m;
        throw new AssertionError("no marker for " + w.id);
    }

    // ---- jobs

    @Test
    public void routeOpensOnOverviewAndMap() throws Exception {
        RoutePreviewActivity3 a = openFirstRoute();
        View page = overview(a);
        assertEquals("Stare Miasto", text(page, R.id.txtHeaderTop));
        // The pattern layout becomes visible only after the route's details are filled in, so the
        // nearest-waypoint title is read after this wait.
        Wait.until(() -> page.findViewById(R.id.lytPattern).getVisibility() == View.VISIBLE);
        assertEquals("Rynek w Kazimierzu Dolnym", text(page, R.id.txtNeatestWaypointTitle));
        // The download figure is the text 1 followed by the string resource.
        assertEquals("1" + a.getString(R.string.mb_to_be_dowloaded), text(page, R.id.txtToDownloadInfo));

        GoogleMap map = map(a);
        List<RideWithMeWaypointOrdered> waypoints = route(a).getWaypoints();
        assertEquals(4, waypoints.size());
        // The map has one marker for each of the route's four waypoints.
        assertEquals(4, map.getMarkers().size());
        assertDirectionsFollow(map, waypoints);
    }

    @Test
    public void closedPreviewNoLongerListensForSnapshotRequests() throws Exception {
        // Receivers registered by earlier screens are counted first, so the check is about the
        // preview alone.
        int before = receivers("action-route-preview-make-map-screenshot");
        MapsActivity list = Robolectric.buildActivity(MapsActivity.class,
                new Intent(app, MapsActivity.class).putExtra(MapsActivity.EXTRA_ACT_AS_ROUTES_SEARCH, true)).setup().get();
        card(list, RideWithMeRoute.RideWithMeRouteType.ROUTE).btnOpen.performClick();
        ActivityController<RoutePreviewActivity3> preview = Robolectric.buildActivity(RoutePreviewActivity3.class, started(list, RoutePreviewActivity3.class)).setup();
        assertTrue(receivers("action-route-preview-make-map-screenshot") > before);
        // The whole teardown has to run before the count falls back to what it was before the
        // preview opened.
        preview.pause().stop().destroy();
        assertEquals(before, receivers("action-route-preview-make-map-screenshot"));
    }

    @SuppressWarnings("unchecked")
    private int receivers(String action) throws Exception {
        // LocalBroadcastManager keeps its action-to-receivers map in the private mActions field,
        // which is read by reflection.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(app))).get(action);
        // A missing entry means no receiver is registered for the action, and counts as zero.
        return records == null ? 0 : records.size();
    }

    @Test
    public void startDownloadsTheFilesWithProgressThenNavigates() throws Exception {
        RoutePreviewActivity3 a = openFirstRoute();
        View page = overview(a);
        RideWithMeRoute route = route(a);
        page.findViewById(R.id.btnNavigationStart).performClick();
        // The progress bar becomes visible as soon as the start button is clicked, before the
        // navigation screen opens.
        assertEquals(View.VISIBLE, page.findViewById(R.id.progressBarDownloadProgress).getVisibility());

        Intent navigation = started(a, RouteNavigationActivity3.class);
        // The navigation screen receives the route's id in the extra named id.
        assertEquals(route.id, navigation.getStringExtra("id"));
        assertEquals(100, ((ProgressBar) page.findViewById(R.id.progressBarDownloadProgress)).getProgress());
        // After the downloads no files remain to fetch, and the route's image is stored with a
        // non-zero size.
        assertEquals(0, route.calculateRemainingToDownload(a).filesCount);
        assertTrue(FileHelper.getFileSize(a, route.id, route.image) > 0);
    }

    @Test
    public void editorAddsPickedWaypointsAndReordersThemOnTheMap() throws Exception {
        RoutePreviewActivity3 a = openEditor();
        List<String> seeded = route(a).getWaypointsIDs();
        // The editor is seeded with the three waypoints nearest to the last known location.
        assertEquals(3, seeded.size());

        a.findViewById(R.id.btnAddWaypoints).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The browser gets the seeded ids as skipids, so it leaves them out of its list.
        assertEquals(seeded, Arrays.asList(pick.intent.getStringArrayExtra("skipids")));
        // The browser is built from the same intent the editor started for its result, and its
        // chosen waypoint is fed back with receiveResult.
        WaypointsBrowserActivity browser = Robolectric.buildActivity(WaypointsBrowserActivity.class, pick.intent).setup().get();
        RecyclerView rv = browser.findViewById(R.id.main_recycler);
        Wait.until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnOpen).performClick();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());

        List<RideWithMeWaypointOrdered> w = new ArrayList<>(route(a).getWaypoints());
        assertEquals(4, w.size());
        // The picked waypoint is appended as the fourth one and is none of the seeded ones.
        assertFalse(seeded.contains(w.get(3).id));

        // long-press the last waypoint (number 1), then tap the others in their order
        GoogleMap map = map(a);
        assertDirectionsFollow(map, w);
        // A drag on the last marker starts the order editing, with that waypoint becoming number
        // 1. The clicks that follow number the others in turn.
        map.performMarkerDrag(markerOf(map, w.get(3)), new LatLng(0, 0));
        for (int i = 0; i < 3; i++)
            map.performMarkerClick(markerOf(map, w.get(i)));
        // Expected order: the dragged waypoint first, then the three seeded ones as clicked. The
        // lines are then redrawn to follow that order.
        assertEquals(Arrays.asList(w.get(3).id, w.get(0).id, w.get(1).id, w.get(2).id), route(a).getWaypointsIDs());
        assertDirectionsFollow(map, Arrays.asList(w.get(3), w.get(0), w.get(1), w.get(2)));

        // out of the order editing, a tap on a marker shows its info window, and a tap on that opens the preview
        Marker first = markerOf(map, w.get(0));
        // A false return means the click is not consumed, so the default handling shows the
        // marker's info window.
        assertFalse(map.performMarkerClick(first));
        Wait.until(first::isInfoWindowShown); // once its thumbnail is in
        map.performInfoWindowClick(first);
        // The click on the info window opens the waypoint preview, whose headline is the
        // waypoint's local name.
        assertEquals(w.get(0).getNameLocal(), text(WaypointsBrowserActivityTest.shownPreview(a), R.id.txtHeadline));
    }

    @Test
    public void editorEditsDescriptionCategoryAndTags() throws Exception {
        RoutePreviewActivity3 a = openEditor();
        View page = overview(a);
        RideWithMeRoute route = route(a);

        page.findViewById(R.id.imgDescriptionEditor).performClick();
        ((EditText) page.findViewById(R.id.editTextDescription)).setText("Coffee and views");
        page.findViewById(R.id.imgDescriptionSave).performClick();
        // Saving the description writes it back into the page's description text.
        assertEquals("Coffee and views", text(page, R.id.route_description));

        page.findViewById(R.id.imgCategoriesEditor).performClick();
        ((Spinner) page.findViewById(R.id.categoriesSpinner)).setSelection(2);
        // The spinner selection reaches the route asynchronously, so the test waits until the
        // route has categories before saving.
        Wait.until(() -> route.hasCategories());
        page.findViewById(R.id.imgCategorySave).performClick();
        // Index 2 of the spinner maps to the category code CategoryHelper gives for index 2, and
        // that code becomes the route's first category.
        assertEquals(CategoryHelper.categoryCodeByIdx(2), route.getCategories().get(0));
        assertTrue(text(page, R.id.txtCategories).contains(route.getCategories().get(0)));

        page.findViewById(R.id.imgTagsEditor).performClick();
        ((EditText) page.findViewById(R.id.editTagInput)).setText("river coffee ");
        page.findViewById(R.id.imgTagsSave).performClick();
        // The input is split on spaces and the trailing space gives no empty tag, so "river coffee
        // " yields exactly two tags.
        assertEquals(Arrays.asList("river", "coffee"), route.getTags());
        // The tags are shown each with a leading # and separated by single spaces.
        assertEquals("#river #coffee", text(page, R.id.txtTags));
    }

    @Test
    public void editorSavesNewThenOverwritesWithSnapshotAndTheSavedRouteOpensAgain() throws Exception {
        RoutePreviewActivity3 a = openEditor();
        // The personal routes cache is read after each save to check what was stored.
        MyPersonalRoutesCache saved = new MyPersonalRoutesCache(a);

        a.findViewById(R.id.btnSaveRoute).performClick();
        // the save window shows the route's waypoints on its own map, and the route keeps that map's picture
        ShadowLooper.idleMainLooper();
        assertEquals(route(a).getWaypoints().size(), ((SaveRouteWindow) ShadowDialog.getLatestDialog()).map.getMarkers().size());
        View windowMap = ShadowDialog.getLatestDialog().findViewById(R.id.mapView);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.txtRouteName).setText("My loop");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
        assertEquals(1, saved.getMyRoutes().size());
        assertEquals("My loop", saved.getMyRoutes().get(0).name);
        // The stored snapshot is as tall as the window's map view, which shows the picture comes
        // from that map.
        assertEquals(windowMap.getHeight(), saved.getMyRoutes().get(0).getSnapshot().getHeight());
        // After a save the screen's title becomes the route's name.
        Wait.until(() -> "My loop".equals(a.getTitle().toString()));

        a.findViewById(R.id.btnSaveRoute).performClick();
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.txtRouteName).setText("My coffee loop");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
        // The second save replaces the first, so there is still one route and it carries the new
        // name.
        assertEquals(1, saved.getMyRoutes().size());
        assertEquals("My coffee loop", saved.getMyRoutes().get(0).name);

        List<String> ids = route(a).getWaypointsIDs();
        shadowOf(a).clickMenuItem(R.id.action_open_saved_route);
        // Item 0 of the saved-routes list is the only route saved, and picking it starts a new
        // preview.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RoutePreviewActivity3 again = open(started(a, RoutePreviewActivity3.class));
        assertEquals("My coffee loop", text(overview(again), R.id.txtHeaderTop));
        // The reopened route keeps the saved name and the same waypoint order.
        assertEquals(ids, route(again).getWaypointsIDs());
    }

    /** Saves through the save window, over the saved route of that name (null: as a new route). */
    private static void saveAs(RoutePreviewActivity3 a, String over, String name) {
        a.findViewById(R.id.btnSaveRoute).performClick();
        // Spinner position 0 stands for saving as a new route. Any other position is chosen by its
        // row text, so saveAs(a, "Loop A", "Loop C") selects the row reading Loop A.
        Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.spinnerReplaceExisting);
        SavedRoutesSpinnerAdapter rows = (SavedRoutesSpinnerAdapter) spinner.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (i == 0 ? over == null : rows.getItemText(i).equals(over))
                spinner.setSelection(i);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.txtRouteName).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void editorOverwritesTheSavedRouteChosenInTheList() throws Exception {
        RoutePreviewActivity3 a = openEditor();
        saveAs(a, null, "Loop A");
        saveAs(a, null, "Loop B");
        // Overwriting Loop A under the name Loop C leaves two saved routes, Loop B and Loop C.
        saveAs(a, "Loop A", "Loop C");
        List<String> names = new ArrayList<>();
        for (MyPersonalRoutesCache.MyRoute r : new MyPersonalRoutesCache(a).getMyRoutes())
            names.add(r.name);
        // The names are sorted before comparing, so the order in which saved routes come back does
        // not matter.
        names.sort(null);
        assertEquals(Arrays.asList("Loop B", "Loop C"), names);
    }

    @Test
    public void routeIsShared() throws Exception {
        RoutePreviewActivity3 a = openFirstRoute();
        shadowOf(a).clickMenuItem(R.id.action_share_route);
        // Sharing may start the chooser asynchronously, so the test waits until an activity has
        // been started.
        Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("https://"));
        // the link names the route the server replacement kept
        JSONObject kept = Kept.sharedRoute(link.substring(link.lastIndexOf('/') + 1));
        assertEquals(route(a).id, kept.getString("routeid"));
        // The kept route names the previewed route's id and holds its four waypoints.
        assertEquals(4, kept.getJSONObject("route").getJSONArray("waypoints").length());
    }

    // ---- plus

    @Test
    public void savedRouteKeepsItsDurationOverSaveAndLoad() throws Exception {
        // A totalduration of 42 in the doc is read as 42 × 60 = 2520.
        RideWithMeRoute route = RideWithMeRoute.fromJson(new JSONObject().put("id", "r1")
                .put("doc", new JSONObject().put("totalduration", 42)));
        assertEquals(42 * 60L, (long) route.totalduration);
        // Two save-and-load rounds have to keep 2520. Converting again on a load would turn 2520
        // into 151200.
        for (int i = 0; i < 2; i++) {
            JSONObject doc = new JSONObject();
            route.toJson(doc);
            route = RideWithMeRoute.fromJson(new JSONObject().put("id", "r1").put("doc", doc));
        }
        assertEquals(42 * 60L, (long) route.totalduration);
    }
}
