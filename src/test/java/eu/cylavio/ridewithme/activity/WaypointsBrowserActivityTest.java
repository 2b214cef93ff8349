/*
 * Robolectric tests of the waypoint browser activity against the stub server. They cover reaching
 * it from the drawer, text search, paging without duplicates, distance, category and free filters,
 * the five sort orders, multi-selection returned as a result, likes and opening the preview.
 * open() is start() followed by settle(). settle() waits for background tasks to finish, the
 * adapter to exist and the swipe refresh to stop. row() binds a fresh view holder for a position,
 * so assertions read what the adapter would show without any layout pass. Several helpers are
 * package-private statics, callable from other test classes in this package.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import eu.cylavio.ridewithme.AppStart;
import eu.cylavio.ridewithme.CustomSpinner;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;
import stubserver.StubServer;

/** The jobs of the waypoint browser, opened from the main screen's drawer, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WaypointsBrowserActivityTest {
    /**
     * Used as a whitelist: retainAll in seeded() keeps these names in list order and drops
     * everything else on the server.
     */
    private static final List<String> SEEDED = Arrays.asList("Rynek w Kazimierzu Dolnym", "Ruiny zamku", "Baszta",
            "Góra Trzech Krzyży", "Port nad Wisłą", "Korzeniowy Dół", "Kawiarnia pod Fortuną", "Wiatrak w Mięćmierzu");

    @Before
    public void setUp() {
        StubServer.ensureStarted();
    }

    /** Location granted, and the last fix at the windmill. */
    static void standAtWindmill() {
        // The permission must be granted for the browser to use a position. The fix is then set as
        // the GPS provider's last known location, and tests that skip this run without a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.3035);   // at the windmill
        here.setLongitude(21.9253);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static WaypointsBrowserActivity open() throws Exception {
        WaypointsBrowserActivity a = start();
        settle(a);
        return a;
    }

    /** The browser as the drawer opens it, before any reply is handled. */
    private static WaypointsBrowserActivity start() throws Exception {
        // Starts from the main screen and fires the drawer's waypoints item. The intent it started
        // is replayed into buildActivity, so the browser gets the same extras the drawer passes.
        MapsActivity maps = (MapsActivity) AppStart.launch();
        NavigationView nav = maps.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_waypoints, 0);
        Intent next = shadowOf(maps).getNextStartedActivity();
        return Robolectric.buildActivity(WaypointsBrowserActivity.class, next).setup().get();
    }

    /** Waits until the list has (re)loaded, a next page asked for on the way included. */
    private static void settle(WaypointsBrowserActivity a) throws Exception {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeContainer);
        // All three conditions are needed. Tasks may be done before the adapter exists, and the
        // refresh spinner stays on until a reply has been handled.
        Wait.until(() -> Wait.tasksDone() && a.adapter != null && !swipe.isRefreshing());
    }

    static void search(WaypointsBrowserActivity a, String text) throws Exception {
        // Opens the search view from the toolbar item. setQuery with submit true then fires the
        // search as if the rider pressed enter.
        shadowOf(a).clickMenuItem(R.id.action_search);
        ((MaterialSearchView) a.findViewById(R.id.search_view)).setQuery(text, true);
        settle(a);
    }

    /** The waypoint preview window the activity shows, once it has its view. */
    static View shownPreview(FragmentActivity a) throws Exception {
        // Looks the dialog up by the "waypointpreview" tag and waits until it also has a view,
        // since the fragment is found before its view is created.
        Wait.until(() -> a.getSupportFragmentManager().findFragmentByTag("waypointpreview") != null
                && a.getSupportFragmentManager().findFragmentByTag("waypointpreview").getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag("waypointpreview").getView();
    }

    /** Row i of the list as the adapter shows it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(WaypointsBrowserActivity a, int i) {
        RecyclerView list = a.findViewById(R.id.main_recycler);
        RecyclerView.Adapter ad = list.getAdapter();
        // Creating and binding a holder directly lets any position be read, even one never laid
        // out on screen. Raw types are used because the adapter's holder type is not known here.
        RecyclerView.ViewHolder h = ad.createViewHolder(list, ad.getItemViewType(i));
        ad.bindViewHolder(h, i);
        return h.itemView;
    }

    /** The names the rows show, in order (ad rows left out). */
    private static List<String> names(WaypointsBrowserActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.adapter.getItemCount(); i++) {
            TextView t = row(a, i).findViewById(R.id.txtHeadline);
            // Ad rows have no headline view, so a null lookup marks a row to skip.
            if (t != null)
                out.add(t.getText().toString());
        }
        return out;
    }

    /** The names shown of the seeded waypoints (other tests add their own to the server). */
    private static List<String> seeded(WaypointsBrowserActivity a) {
        List<String> shown = names(a);
        shown.retainAll(SEEDED);
        return shown;
    }

    /** A free community waypoint made through the server's waypoints/communitycreate. */
    private static void addWaypoint(String name, double lat, double lon) throws Exception {
        // Sent as a JSON body with the name in both languages, an empty Polish description and a
        // nested lat/lon object. Any status other than 200 fails the calling test.
        JSONObject doc = new JSONObject().put("name_pl", name).put("name_en", name).put("description_pl", "")
                .put("location", new JSONObject().put("lat", lat).put("lon", lon));
        HttpConnectionResult r = HttpHelper.openHttpsConnection("https://api.example:5001/waypoints/communitycreate", doc, 10000);
        assertEquals(200, r.code);
    }

    private static void signIn(String email, String password) throws Exception {
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.input_email)).setText(email);
        ((EditText) s.findViewById(R.id.input_password)).setText(password);
        s.findViewById(R.id.btnSignIn).performClick();
        // Waits until the sign-in activity finishes, which is taken as the sign-in having
        // completed.
        Wait.until(s::isFinishing);
    }

    /** Opens the filters spinner, hands its dropdown row i to the caller, and closes it again. */
    private static View filtersRow(WaypointsBrowserActivity a, int i) {
        CustomSpinner spinner = a.findViewById(R.id.spinnerFilters);
        // performClick opens the dropdown. getDropDownView then builds row i without a recycled
        // view, so the returned row is not attached to the open list.
        spinner.performClick();
        return spinner.getAdapter().getDropDownView(i, null, spinner);
    }

    private static void closeFilters(WaypointsBrowserActivity a) throws Exception {
        ((CustomSpinner) a.findViewById(R.id.spinnerFilters)).onWindowFocusChanged(true);
        settle(a);
    }

    private static void clickLabel(View row, String text) {
        ViewGroup labels = row.findViewById(R.id.autoLabelCategories);
        // Clicks every label whose text matches, and assumes all children of the label group are
        // TextViews.
        for (int i = 0; i < labels.getChildCount(); i++)
            if (((TextView) labels.getChildAt(i)).getText().toString().equals(text))
                labels.getChildAt(i).performClick();
    }

    @Test
    public void searchByText() throws Exception {
        WaypointsBrowserActivity a = open();
        // Without a location the browser must not raise an alert asking for one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // no location: no sorting asked for, no error
        assertEquals(SEEDED.size(), seeded(a).size());
        search(a, "castle");
        assertEquals(Arrays.asList("Ruiny zamku"), seeded(a));
    }

    @Test
    public void listsEachWaypointOnceThenFiltersByDistance() throws Exception {
        for (int i = 1; i <= 4; i++)
            addWaypoint("Farstop " + i, 49.0 + i / 100.0, 19.0);   // a next page behind the seeded ones
        standAtWindmill();
        List<Runnable> searches = new ArrayList<>();   // background work waits, then runs in turn
        // Each background task's runnable is queued in the list instead of running. The loop then
        // runs them one at a time.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        WaypointsBrowserActivity a = start();
        RecyclerView list = a.findViewById(R.id.main_recycler);
        // After each reply is delivered, scrolling to the bottom may ask for a further page, which
        // adds a new runnable. The loop ends only when no request is left.
        while (!searches.isEmpty()) {   // the rider scrolls on as each reply shows
            searches.remove(0).run();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            list.scrollBy(0, 10000);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Passing null restores the default executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(null);
        List<String> ids = new ArrayList<>();
        for (RideWithMeWaypoint w : a.fetchedWaypoints.waypoints)
            if (w != null)   // ad slots
                ids.add(w.id);
        // More than ten ids means at least one page beyond the first was appended. Equal list and
        // set sizes mean no waypoint was added twice.
        assertTrue(ids.size() > 10);
        assertEquals(ids.size(), new HashSet<>(ids).size());

        // The "1km" term applies a distance filter around the windmill fix, leaving only the
        // windmill. Unchecking the first filter row removes that filter, and all seeded waypoints
        // return.
        search(a, "1km");
        assertEquals(Arrays.asList("Wiatrak w Mięćmierzu"), seeded(a));
        ((CheckBox) filtersRow(a, 0).findViewById(R.id.chkActiveFilter)).setChecked(false);
        settle(a);
        assertEquals(SEEDED.size(), seeded(a).size());
    }

    @Test
    public void filterByCategory() throws Exception {
        WaypointsBrowserActivity a = open();
        CustomSpinner spinner = a.findViewById(R.id.spinnerFilters);
        // The second-to-last filter row holds the category labels. The last row, used below, holds
        // the free/paid labels.
        clickLabel(filtersRow(a, spinner.getAdapter().getCount() - 2), a.getString(R.string.category_history));
        closeFilters(a);
        List<String> shown = seeded(a);
        assertFalse(shown.contains("Rynek w Kazimierzu Dolnym"));   // history only
        assertTrue(shown.contains("Ruiny zamku"));                  // history and viewpoint
    }

    @Test
    public void filterFreeOrPaid() throws Exception {
        WaypointsBrowserActivity a = open();
        CustomSpinner spinner = a.findViewById(R.id.spinnerFilters);
        clickLabel(filtersRow(a, spinner.getAdapter().getCount() - 1), a.getString(R.string.filter_free));
        closeFilters(a);
        assertEquals(Arrays.asList("Kawiarnia pod Fortuną"), seeded(a));
    }

    @Test
    public void eachOfTheFiveSorts() throws Exception {
        standAtWindmill();
        WaypointsBrowserActivity a = open();
        search(a, "na");
        // With a location known, the first sort is nearest, so the windmill leads.
        assertEquals("Wiatrak w Mięćmierzu", seeded(a).get(0));   // nearest, chosen by itself
        CustomSpinner spinner = a.findViewById(R.id.spinnerSortingMode);
        String[] firsts = {"Ruiny zamku", "Baszta", "Port nad Wisłą", "Rynek w Kazimierzu Dolnym", "Wiatrak w Mięćmierzu"};
        for (int i = 0; i < 5; i++) {
            // For i = 0..4 this gives positions 1, 2, 3, 4, 0. The loop therefore ends by
            // switching back to nearest, which must again put the windmill first.
            int position = (i + 1) % 5;   // updated, name, best match, likes, nearest
            String first = firsts[i];
            spinner.setSelection(position);   // the choice reaches the listener in a later layout pass
            // The expected first name is rechecked on every poll, because older results stay
            // visible until the new sort's reply arrives.
            Wait.until(() -> a.adapter != null && !((SwipeRefreshLayout) a.findViewById(R.id.swipeContainer)).isRefreshing()
                    && !seeded(a).isEmpty() && first.equals(seeded(a).get(0)));
        }
    }

    @Test
    public void nextPageLoadsOnScroll() throws Exception {
        for (int i = 1; i <= 12; i++)
            addWaypoint(String.format("Pagingstop %02d", i), 50.0 + i / 100.0, 19.9);
        WaypointsBrowserActivity a = open();
        search(a, "pagingstop");
        // The first page holds ten waypoints. The scroll below fetches the remaining two, making
        // twelve.
        assertEquals(10, names(a).size());
        RecyclerView list = a.findViewById(R.id.main_recycler);
        list.scrollBy(0, 10000);
        settle(a);
        assertEquals(12, names(a).size());

        // a further page handed to the adapter keeps one ad row after each eight waypoints
        List<RideWithMeWaypoint> rows = a.fetchedWaypoints.waypoints;
        List<RideWithMeWaypoint> more = new ArrayList<>(rows);
        more.removeAll(Collections.singleton(null));
        a.adapter.addAll(more);
        for (int i = 0; i < rows.size(); i++)
            assertEquals("row " + i, i % 9 == 8, rows.get(i) == null);
    }

    @Test
    public void longPressPicksAndUseSelectedReturnsThem() throws Exception {
        WaypointsBrowserActivity a = open();
        String first = names(a).get(0);
        // A long press on the open button adds the row to the selection strip. It stays selected
        // after the search replaces the list, so the pick below makes two.
        row(a, 0).findViewById(R.id.btnOpen).performLongClick();
        search(a, "tower");   // a search in between leaves the first pick out of the list
        row(a, 0).findViewById(R.id.btnOpen).performLongClick();
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.layoutSelectedWaypoints)).getChildCount());
        a.findViewById(R.id.btnUseSelected).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(2, result.getIntExtra("waypoints_count", 0));
        // Both picks are read back as wp0_name_pl and wp1_name_pl. containsAll accepts them in
        // either order.
        List<String> returned = Arrays.asList(result.getStringExtra("wp0_name_pl"), result.getStringExtra("wp1_name_pl"));
        assertTrue(returned.containsAll(Arrays.asList(first, "Baszta")));
    }

    @Test
    public void likeAsGuestAsksToSignIn() throws Exception {
        WaypointsBrowserActivity a = open();
        // Clearing the session makes the rider a guest, so a thumb-up must start SignInActivity
        // instead of voting.
        MapsActivityHelper.myProfile.clearSession(a);
        row(a, 0).findViewById(R.id.imgThumbUp).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void likeAndUnlike() throws Exception {
        // The nanoTime suffix gives a waypoint no earlier run or test has liked.
        String name = "Liketest " + System.nanoTime();
        addWaypoint(name, 50.5, 20.5);
        signIn("rider@ridewithme.local", "secret1");
        WaypointsBrowserActivity a = open();
        search(a, name);
        row(a, 0).findViewById(R.id.imgThumbUp).performClick();
        Wait.until(() -> "1".equals(((TextView) row(a, 0).findViewById(R.id.txtScore)).getText().toString()));
        assertEquals(a.getString(R.string.thanks_for_voting), ShadowToast.getTextOfLatestToast());

        row(a, 0).findViewById(R.id.imgThumbUp).performClick();   // liked already: asks to take it back
        // Liking again opens a confirm dialog, and its positive button takes the like back. The
        // score then returns to the R.string.badz_pierwszy_i_polub text shown for no likes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> a.getString(R.string.badz_pierwszy_i_polub).equals(((TextView) row(a, 0).findViewById(R.id.txtScore)).getText().toString()));
    }

    @Test
    public void likeGivenBeforeOnThisDeviceIsShownAsAlreadyLiked() throws Exception {
        String name = "Liketest " + System.nanoTime();
        addWaypoint(name, 50.5, 20.5);
        signIn("guide@ridewithme.local", "guide22");
        WaypointsBrowserActivity a = open();
        search(a, name);
        row(a, 0).findViewById(R.id.imgThumbUp).performClick();
        Wait.until(() -> "1".equals(((TextView) row(a, 0).findViewById(R.id.txtScore)).getText().toString()));

        // Another account signs in on the same device, and the row is bound again afterwards. The
        // earlier like must still be recognised, and the score must stay at 1.
        signIn("rider@ridewithme.local", "secret1");   // another account, the same device
        row(a, 0).findViewById(R.id.imgThumbUp).performClick();
        String already = a.getString(R.string.already_rated_waypoint_message);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && already.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(a.getString(R.string.already_rated_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1", ((TextView) row(a, 0).findViewById(R.id.txtScore)).getText().toString());
    }

    @Test
    public void rowOpensWaypointPreview() throws Exception {
        WaypointsBrowserActivity a = open();
        String first = names(a).get(0);
        // Tapping the row's parent layout opens the preview, whose headline must match the row's
        // name.
        row(a, 0).findViewById(R.id.parentLayout).performClick();
        assertEquals(first, ((TextView) shownPreview(a).findViewById(R.id.txtHeadline)).getText().toString());
    }
}
