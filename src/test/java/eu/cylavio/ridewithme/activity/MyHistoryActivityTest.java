/*
 * Exercises the ride history screen. Each test writes two rides into the history databases the way
 * the navigation service does, opens the history through the main screen's drawer, and then reads
 * the list rows, the chart and map, and what the row buttons and the more menu start. Row 0 holds
 * the totals and the rides follow newest first, so row 1 is the old town ride and row 2 the river
 * ride. openHistory fills the databases and builds the activity; row() brings a position into
 * view; more() and endomondo() act on row 1 only.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import eu.cylavio.ridewithme.AppStart;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.HistoricalRoutesResultsListAdapter;
import eu.cylavio.ridewithme.common.HistoricalRoutesResultsListAdapter.HistoricalRoutesResultsListViewHolder;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase;
import eu.cylavio.ridewithme.helpers.FormattingHelper;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import stubserver.Kept;

/** The ride history, opened from the main screen's drawer: totals, rides, and what a ride offers. */
@RunWith(RobolectricTestRunner.class)
public class MyHistoryActivityTest {
    /**
     * Start of the first ride in seconds (times are multiplied by 1000 for Date). The old town
     * ride starts 3600 s later, which makes it the latest.
     */
    private static final long START = 1_700_000_000L;
    private RideWithMeRoute oldtown;
    private RideWithMeRoute river;
    private MyHistoryActivity history;

    @Before
    public void setUp() throws Exception {
        // The seeded routes fix the expected counts: four waypoints for the old town and three for
        // the river, seven in all.
        oldtown = RideWithMeRoute.fromJson(Kept.route("route-oldtown"));
        river = RideWithMeRoute.fromJson(Kept.route("route-river"));
    }

    /**
     * A ride written as RouteNavigationService writes it: a point a minute at each waypoint of
     * the route, 10 m higher each, the ride ending a minute after the last.
     */
    private static void ride(Context c, RideWithMeRoute route, long start) {
        // The ride row is created first to get the id its points refer to. Worked example for four
        // waypoints: points at start + 0, 60, 120 and 180 s, altitudes 200 to 230 and speeds 4 to
        // 10, visited count 4, end at start + 240, shown as 4 min.
        MyRoutesHistoryDatabase rides = new MyRoutesHistoryDatabase(c);
        int id = rides.createNewRouteHistory(start, route.id, route.toJsonString());
        int i = 0;
        for (RideWithMeWaypointOrdered w : route.getWaypoints()) {
            new MyRoutesHistoryDetailsDatabase(c).addNewLocation(id, w.location.latitude, w.location.longitude,
                    200 + 10 * i, start + 60 * i, 4 + 2 * i, w.id);
            // The pre-increment makes the visited count after waypoint k equal to k + 1. After the
            // loop, i equals the number of waypoints, which sets the end time.
            rides.updateRouteVisitedWaypoints(id, ++i);
        }
        rides.updateRouteEndtime(id, start + 60 * i);
    }

    /** Rides of the river route, then the old town one; the history from the drawer of the main screen. */
    private void openHistory() throws Exception {
        Activity main = AppStart.launch();
        ride(main, river, START);
        ride(main, oldtown, START + 3600);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        // The drawer action only records an intent, so the history activity is built from that
        // intent by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        history = Robolectric.buildActivity(MyHistoryActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView list() {
        return history.findViewById(R.id.recyclerHistory);
    }

    private HistoricalRoutesResultsListViewHolder row(int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled to and the looper idled first.
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return (HistoricalRoutesResultsListViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return RouteFinishGoodbyeWindowTest.text(row.itemView, id);
    }

    /** The latest ride's "more" menu, then its item. */
    private void more(int item) {
        // In these tests, item 0 opens the upload login, item 1 the share chooser for a GPX file,
        // and item 2 the executed waypoints list.
        row(1).itemView.findViewById(R.id.imgMoreOptions).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void historyShowsTotalsAndEachRideWithChartAndMap() throws Exception {
        openHistory();
        // One summary row plus two rides.
        assertEquals(3, list().getAdapter().getItemCount());
        HistoricalRoutesResultsListViewHolder summary = row(0);
        // Totals over both rides: 4 + 3 waypoints and 4 + 3 minutes.
        assertEquals("3.3 km", text(summary, R.id.txtDistanceValue));
        assertEquals("7 min", text(summary, R.id.txtTimeTotalValue));
        assertEquals("7", text(summary, R.id.txtWaypointsCountValue));

        HistoricalRoutesResultsListViewHolder latest = row(1);
        assertEquals("Stare Miasto", text(latest, R.id.txtHeaderTop));
        assertEquals("883 m", text(latest, R.id.txtDistanceValue));
        assertEquals("4 min", text(latest, R.id.txtTimeTotalValue));
        LineChart chart = latest.itemView.findViewById(R.id.chart1);
        // The chart has one entry per location point written for the ride.
        assertEquals(4, chart.getData().getEntryCount());
        assertEquals(2, latest.map.getMarkers().size());
        assertTrue(latest.map.getPolylines().size() > 0);

        // the times of the fixes are written under the line
        List<String> written = new ArrayList<>();
        // A Canvas subclass records every drawText call so the axis labels can be read. The bitmap
        // only supplies the chart's size.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                written.add(text);
            }
        });
        // The third point (index 2) of the old town ride is at START + 3600 + 120 s, and its HH:mm
        // label must be among the drawn texts.
        assertTrue(written.toString(), written.contains(new SimpleDateFormat("HH:mm").format(new Date((START + 3600 + 120) * 1000L))));

        // a tap on the third fix (of four, across the chart) shows its altitude and speed; a drag takes that away
        float x = chart.getWidth() * 2f / 3, y = chart.getHeight() / 2f;
        // An x at two thirds of the width falls on the third of four evenly spread entries. Down
        // then up with no move is a tap.
        touch(chart, MotionEvent.ACTION_DOWN, x, y);
        touch(chart, MotionEvent.ACTION_UP, x, y);
        MarkerView marker = chart.getMarker();
        // Index 2 was written with altitude 200 + 10·2 = 220 and speed 4 + 2·2 = 8 m/s, and the
        // speed is shown converted to km/h.
        assertEquals(FormattingHelper.formatAltitude(220), RouteFinishGoodbyeWindowTest.text(marker, R.id.tvContent));
        assertEquals(FormattingHelper.formatSpeed(GeoHelper.convertSpeedFromMps2Kmph(8)), RouteFinishGoodbyeWindowTest.text(marker, R.id.tvContent2));
        assertEquals(1, chart.getHighlighted().length);
        touch(chart, MotionEvent.ACTION_DOWN, x, y);
        // Moving a third of the width between down and up turns the gesture into a drag, which
        // clears the highlight.
        touch(chart, MotionEvent.ACTION_MOVE, x - chart.getWidth() / 3f, y);
        touch(chart, MotionEvent.ACTION_UP, x - chart.getWidth() / 3f, y);
        assertNull(chart.getHighlighted());
        assertEquals("Nad Wisłą", text(row(2), R.id.txtHeaderTop));

        // a row bound again to the other ride shows that ride alone on its map
        ((HistoricalRoutesResultsListAdapter) list().getAdapter()).bindViewHolder(latest, 2);
        assertEquals(2, latest.map.getMarkers().size());
    }

    @Test
    public void rideIsDeleted() throws Exception {
        openHistory();
        row(1).itemView.findViewById(R.id.btnDelete).performClick();
        // Deleting asks first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list().getAdapter().getItemCount());
        // The one ride left in the database refers to the river route.
        assertEquals(river.id, new MyRoutesHistoryDatabase(history).search(null, null, "_id", 0, 0, null, null, null).get(0).routeref);
        // the totals lose the ride, and the river ride, now in row 1, opens its own route
        assertEquals(text(row(1), R.id.txtDistanceValue), text(row(0), R.id.txtDistanceValue));
        // The river ride has three waypoints and ends 3·60 s after its start, which shows as 3
        // min.
        assertEquals("3 min", text(row(0), R.id.txtTimeTotalValue));
        row(1).itemView.findViewById(R.id.btnOpen).performClick();
        assertEquals(river.id, RideWithMeRoute.fromIntent(shadowOf(history).getNextStartedActivity()).id);
    }

    @Test
    public void rideOpensAgainInRoutePreview() throws Exception {
        openHistory();
        row(1).itemView.findViewById(R.id.btnOpen).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        // Opening a ride starts the route preview and finishes the history screen.
        assertEquals(RoutePreviewActivity3.class.getName(), intent.getComponent().getClassName());
        assertTrue(history.isFinishing());
        Application app = history.getApplication();
        // The preview binds RouteNavigationService, and Robolectric serves that binding only after
        // a binder is registered for the component. The binder here comes from a freshly created
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RouteNavigationService.class),
                Robolectric.buildService(RouteNavigationService.class).create().get().onBind(null));
        RoutePreviewActivity3 preview = Robolectric.buildActivity(RoutePreviewActivity3.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        String shown = AppStart.screenText(preview.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(shown.contains("Stare Miasto"));
    }

    @Test
    public void executedWaypointsAreListed() throws Exception {
        openHistory();
        more(2);
        // The waypoints list is a fragment added under the tag waypointslist, and its headline
        // carries the count of executed waypoints, 4 here.
        View v = history.getSupportFragmentManager().findFragmentByTag("waypointslist").getView();
        assertEquals(history.getString(R.string.executed_waypoints_title, 4), RouteFinishGoodbyeWindowTest.text(v, R.id.txtHeadline));
        RecyclerView waypoints = v.findViewById(R.id.recyclerWaypoints);
        // Each row is scrolled into view and laid out before its holder is read, because positions
        // off screen have no holder.
        for (int i = 0; i < 4; i++) {
            waypoints.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            String shown = AppStart.screenText(waypoints.findViewHolderForAdapterPosition(i).itemView, new StringBuilder()).toString();
            assertTrue(shown, shown.contains(oldtown.getWaypoints().get(i).getNameLocal()));
        }
    }

    /**
     * Fills and submits the login dialog opened by menu item 0, then returns the title of the
     * alert that answers.
     */
    private String endomondo(String password) throws Exception {
        more(0);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edtEndomondoLogin)).setText("rider@ridewithme.local");
        ((EditText) login.findViewById(R.id.edtEndomondoPassword)).setText(password);
        login.findViewById(R.id.btnEndomondoUpload).performClick();
        // At this point the latest alert is still the more menu. The answer arrives later, so the
        // test waits until a different alert becomes the latest.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void rideUploadsToEndomondoAndAWrongPasswordIsRefused() throws Exception {
        openHistory();
        int before = Kept.workouts().size();
        assertEquals(history.getString(R.string.wrong_login_password), endomondo("not-the-password"));
        // A refused login keeps nothing.
        assertEquals(before, Kept.workouts().size());
        assertEquals(history.getString(R.string.text_success), endomondo("secret1"));
        // One uploaded point for each location written for the ride, four for the old town.
        assertEquals(4, Kept.workouts().get(before).getJSONArray("points").length());
        assertEquals("rider@ridewithme.local", Kept.workouts().get(before).getString("email"));
    }

    @Test
    public void rideExportsAsGpxThatIsShared() throws Exception {
        openHistory();
        more(1);
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String gpx = new String(history.getContentResolver().openInputStream(uri).readAllBytes());
        // Splitting on the tag leaves one more piece than there are occurrences, so four trkpt
        // tags give five pieces.
        assertEquals(4, gpx.split("<trkpt").length - 1);

        // a later ride without points is shared as a track without any
        new MyRoutesHistoryDatabase(history).createNewRouteHistory(START + 7200, river.id, river.toJsonString());
        // openHistory writes both rides again, but the empty ride starts at START + 7200, later
        // than either of them. It is therefore row 1, the ride that more() acts on.
        openHistory();
        more(1);
        send = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertFalse(new String(history.getContentResolver().openInputStream(uri).readAllBytes()).contains("<trkpt"));
    }
}
