/*
 * Robolectric tests of the waypoint preview dialog, using waypoints fetched from the local stub
 * server. They check its text fields, picture, map marker, invitation audio controls, navigation
 * hand-off and purchase locking. Each test gets a waypoint through seeded(), which runs a real
 * search task and blocks on its callback. show() then puts the waypoint into the view model scoped
 * to the host activity before opening the window. setUp calls StubServer.ensureStarted and builds
 * a fresh browser activity as host. tearDown clears OwnedPurchases so an ownership granted in one
 * test cannot unlock waypoints in a later one.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.OwnedPurchases;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.WaypointPreviewSharedViewModel;
import eu.cylavio.ridewithme.databases.MyWaypointsHistoryDatabase;
import eu.cylavio.ridewithme.helpers.FileHelper;
import eu.cylavio.ridewithme.tasks.SearchForWaypointsTaskResult;
import eu.cylavio.ridewithme.tasks.SearchWaypointsTask;
import stubserver.StubServer;

/** The waypoint preview, shown for seeded waypoints the way the browser's list shows it. */
@RunWith(RobolectricTestRunner.class)
public class WaypointPreviewWindowTest {
    /**
     * Scope of the shared view model: ViewModelProviders.of(host) returns the same instance to
     * anything that asks of this activity.
     */
    private FragmentActivity host;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        host = Robolectric.buildActivity(WaypointsBrowserActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        OwnedPurchases.clear();
    }

    /** A seeded waypoint as the browser gets it: from the server's search. */
    private static RideWithMeWaypoint seeded(String term) throws Exception {
        // A one-slot array lets the callback lambda hand its result out, since a lambda may only
        // capture effectively final locals.
        SearchForWaypointsTaskResult[] out = new SearchForWaypointsTaskResult[1];
        // Only the language and the single search term are set; every other filter argument is
        // null.
        new SearchWaypointsTask("en", Collections.singletonList(term), null, null, null, null, null, null,
                null, 0, 1, r -> out[0] = r).execute();
        // Polls until the callback has filled the slot. An empty result would then throw at
        // get(0), failing the test rather than returning null.
        Wait.until(() -> out[0] != null);
        return out[0].waypoints.get(0);
    }

    /** What the browser's list does on a tap: the waypoint to the shared model, then the window. */
    private View show(RideWithMeWaypoint w) throws Exception {
        // Set before the window is created, so the model already holds the waypoint by the time
        // the window is shown.
        ViewModelProviders.of(host).get(WaypointPreviewSharedViewModel.class).setWaypoint(w);
        WaypointPreviewWindow window = new WaypointPreviewWindow();
        AlertDialogHelper.showDialogFragmentWindow(host, window, "waypointpreview");
        // The fragment transaction runs asynchronously, so getView() stays null until the window
        // has been created.
        Wait.until(() -> window.getView() != null);
        return window.getView();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the id is
     * missing from the view.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns one of View.VISIBLE, INVISIBLE or GONE, compared against those constants by the
     * tests.
     */
    private static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    @Test
    public void showsDetailsImageAndMap() throws Exception {
        RideWithMeWaypoint w = seeded("market");
        View v = show(w);
        assertEquals("Rynek w Kazimierzu Dolnym", text(v, R.id.txtHeadline));
        assertEquals("Renesansowy rynek z drewnianą studnią i kamienicami Przybyłów.", text(v, R.id.txtDescription));
        assertEquals("Wikipedia: Kazimierz Dolny", text(v, R.id.txtDescriptionReference));
        assertEquals("history", text(v, R.id.txtCategories));
        assertEquals("#oldtown #architecture", text(v, R.id.txtTags));
        LinearLayout contacts = v.findViewById(R.id.layoutContactDetails);
        // Two contact rows are expected, but only the first one's value is checked.
        assertEquals(2, contacts.getChildCount());
        assertEquals("+48 81 881 00 46", text(contacts.getChildAt(0), R.id.txtContactValue));

        ImageView image = v.findViewById(R.id.imgBigImage);
        // The big picture loads in the background, so the drawable appears only after some
        // polling.
        Wait.until(() -> image.getDrawable() != null);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) v.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // The map arrives through a callback into the array slot. The marker is placed later
        // still, so the wait covers both.
        Wait.until(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        // Both the marker and the camera target must equal the waypoint's own location.
        assertEquals(w.location, map[0].getMarkers().get(0).getPosition());
        assertEquals(w.location, map[0].getCameraPosition().target);
    }

    @Test
    public void waypointWithoutPolishDescriptionShows() throws Exception {
        RideWithMeWaypoint w = seeded("castle");
        // With the Polish description cleared, the window must still open, and the description
        // reference line is hidden.
        w.description_pl = null;
        View v = show(w);
        assertEquals("Ruiny zamku", text(v, R.id.txtHeadline));
        assertEquals(View.GONE, shown(v, R.id.txtDescriptionReference));
    }

    @Test
    public void visitedWaypointAudioDownloadsPlaysPausesAndSeeks() throws Exception {
        // the seeded clip lasts 1.5 s
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        RideWithMeWaypoint w = seeded("market");
        // Recording the waypoint as executed marks it as visited, which is what unlocks the
        // invitation audio here.
        new MyWaypointsHistoryDatabase(host).addExecutedWaypoint(w);
        View v = show(w);
        assertEquals(View.VISIBLE, shown(v, R.id.layoutInvitationAudio));
        ImageView play = v.findViewById(R.id.imgPlayInvitation);

        // The first tap downloads the clip into the "preview" cache folder and starts it. The
        // label's total reads 00:01 because 1500 ms is shown in whole seconds.
        play.performClick();
        Wait.until(() -> text(v, R.id.txtInvitationAudioDuration).equals("00:00 - 00:01"));
        assertTrue(FileHelper.getFileSize(host, "preview", w.audio_pl) > 0);
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A second tap pauses playback, and the icon switches back to play.
        play.performClick();
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        SeekBar seek = v.findViewById(R.id.seekInvitationAudio);
        // The maximum is the clip length in whole seconds: 1500 ms gives 1.
        assertEquals(1, seek.getMax());
        // Robolectric delivers no touch events, so the listener is taken from the shadow and
        // called around setProgress in the order a real drag would: start, progress, stop.
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seek);
        seek.setProgress(1);
        l.onStopTrackingTouch(seek);
        Wait.until(() -> text(v, R.id.txtInvitationAudioDuration).equals("00:01 - 00:01"));
        // After the seek the pause icon is shown again, meaning playback goes on from the new
        // position.
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void audioThatCannotBeDecodedStaysSilent() throws Exception {
        RideWithMeWaypoint w = seeded("market");
        // Points at the file the clip is downloaded to, the cache dir's preview folder plus the
        // audio file name. The media info provider returns null for exactly this source, so the
        // shadow player cannot decode it.
        DataSource undecodable = DataSource.toDataSource(host, Uri.fromFile(new File(host.getCacheDir() + "/preview/", w.audio_pl)));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(undecodable) ? null : new ShadowMediaPlayer.MediaInfo(1500, 0));
        new MyWaypointsHistoryDatabase(host).addExecutedWaypoint(w);
        View v = show(w);
        v.findViewById(R.id.imgPlayInvitation).performClick();
        // No label change can signal the end, so the test waits for the download and for every
        // background task to finish.
        Wait.until(() -> FileHelper.getFileSize(host, "preview", w.audio_pl) > 0 && Wait.tasksDone());
        // The undecodable clip leaves both the position and the duration at zero.
        assertEquals("00:00 - 00:00", text(v, R.id.txtInvitationAudioDuration));
    }

    @Test
    public void audioOnlyForVisitedOrPartnerWaypoints() throws Exception {
        // The castle is neither visited nor tagged partner. The audio player stays hidden, the
        // locked variant is shown, and tapping it only shows a toast.
        View v = show(seeded("castle"));
        assertEquals(View.GONE, shown(v, R.id.layoutInvitationAudio));
        assertEquals(View.VISIBLE, shown(v, R.id.layoutInvitationUnlockAudio));
        v.findViewById(R.id.imgPlayLocked).performClick();
        assertEquals(host.getString(R.string.get_closer_to_waypoint), ShadowToast.getTextOfLatestToast());

        RideWithMeWaypoint partner = seeded("ravine"); // not visited, with audio; the seed's partner has none
        // Adding the partner category code is enough to show the audio player without a visit.
        partner.categorycodes.add("partner");
        View p = show(partner);
        assertEquals(View.VISIBLE, shown(p, R.id.layoutInvitationAudio));
    }

    @Test
    public void navigateHandsOffToGoogleNavigation() throws Exception {
        View v = show(seeded("castle"));
        v.findViewById(R.id.imgNavigation).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The hand-off is an ACTION_VIEW intent with a google.navigation URI carrying the
        // waypoint's latitude and longitude.
        assertEquals("google.navigation:q=51.3233,21.9529&mode=b", next.getDataString());
    }

    @Test
    public void paidWaypointOffersPurchaseAndStaysLockedUnpaid() throws Exception {
        RideWithMeWaypoint w = seeded("cafe");
        View v = show(w);
        // The price comes back asynchronously, so the button text is polled until it contains the
        // amount.
        Wait.until(() -> text(v, R.id.btnPurchase).contains("14.99"));
        assertEquals(View.VISIBLE, shown(v, R.id.layoutPurchase));
        // Captures the newest alert dialog before the tap. assertSame below then proves the tap
        // opened no new alert.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        v.findViewById(R.id.btnPurchase).performClick(); // the stand-in's flow ends without a purchase
        // Runs the callbacks posted to the main looper by the purchase flow before checking.
        ShadowLooper.idleMainLooper();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog()); // no "cannot start the purchase"
        assertEquals(View.VISIBLE, shown(v, R.id.layoutPurchase));
        assertEquals(View.VISIBLE, shown(v, R.id.layoutInvitationUnlockAudio));
        // While unpaid, the description shows the shortened not-purchased text, ending in an
        // ellipsis.
        assertEquals(w.getDescriptionNotPurchasedLocal(), text(v, R.id.txtDescription));
        assertTrue(text(v, R.id.txtDescription).endsWith("..."));
    }

    @Test
    public void ownedWaypointIsUnlocked() throws Exception {
        // Owned before the search, so the billing check already reports the product as bought when
        // the window opens.
        OwnedPurchases.own("commercial_kd_cafe");
        RideWithMeWaypoint w = seeded("cafe");
        View v = show(w);
        Wait.until(() -> shown(v, R.id.layoutPurchase) == View.GONE);
        // Once the purchase layout is gone, the full Polish description is shown instead of the
        // shortened one.
        assertEquals(w.description_pl, text(v, R.id.txtDescription));
    }
}
