/*
 * Runs the turn-by-turn navigation screen. It binds to RouteNavigationService and listens to its
 * local broadcasts for locations, progress, calculated directions and actions, then mirrors that
 * state on a Google map, a progress panel and three waypoint audio lists. onCreate reads the route
 * from the launching Intent, prepares views, registers receivers and starts the service. onStart
 * binds, and the ServiceConnection hands the Intent route to the service only if the service has
 * none, then redraws markers, lists and progress. While unbound, getRouteDef falls back to the
 * Intent route, and closeDialog undoes binding, receivers and the wake lock before finishing.
 */
package eu.cylavio.ridewithme.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.Adapter;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.ClusterIconRenderer;
import eu.cylavio.ridewithme.common.GoodbyeWindowSharedViewModel;
import eu.cylavio.ridewithme.common.GoodbyeWindowSharedViewModelObject;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.MultiEventListener;
import eu.cylavio.ridewithme.common.NavigationProgress;
import eu.cylavio.ridewithme.common.NearestWaypoint;
import eu.cylavio.ridewithme.common.PermisionsHelper;
import eu.cylavio.ridewithme.common.RideWithMeLocation;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.common.TakeABreakWaypointsNavigationAdapter;
import eu.cylavio.ridewithme.common.WaypointPreviewSharedViewModel;
import eu.cylavio.ridewithme.common.WaypointsNavigationAdapter;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase;
import eu.cylavio.ridewithme.helpers.FileHelper;
import eu.cylavio.ridewithme.helpers.FormattingHelper;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.helpers.UIUtil;
import eu.cylavio.ridewithme.helpers.UIUtils;
import eu.cylavio.ridewithme.map.utils.direction.GDirectionsApiUtils;
import eu.cylavio.ridewithme.map.utils.direction.IGDFormatter;
import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDPath;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;
import eu.cylavio.ridewithme.map.utils.direction.util.GDirectionMapsOptions;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Navigation screen showing the map, the navigation progress and the waypoints of the route
 * being navigated, backed by {@link RouteNavigationService}.
 */
public class RouteNavigationActivity3 extends SlidingUpBaseActivity<ObservableScrollView>
        implements ObservableScrollViewCallbacks, OnMapReadyCallback {

    /**
     * All required permissions
     */
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET
    };

    /**
     * Request code passed to requestPermissions in onCreate; onRequestPermissionsResult reacts
     * only to this value, and the two codes below are derived from it as 1338 and 1339.
     */
    private static final int INITIAL_REQUEST = 1337;
    private static final int INTERNET_REQUEST = INITIAL_REQUEST + 1;
    private static final int LOCATION_REQUEST = INITIAL_REQUEST + 2;

    /**
     * TAG for logs
     */
    public static final String TAG = "NavigationActivity3";

    /**
     * Shared pattern formatter that prints at most one decimal digit, for example 3.14 as "3.1"
     * and 3.0 as "3".
     */
    private static DecimalFormat decimalFormatter = new DecimalFormat("#.#");


    /**
     * Bound navigation service
     */
    private RouteNavigationService mService;

    /**
     * Cool animation of rotating for progress indicator
     */
    private Animation animRotate;


    /**
     * Containers switched by toggleARMode; it always makes exactly one of the two visible and
     * hides the other.
     */
    View layoutArScene;
    View layoutMap;

    /**
     * Flag to store state of binding
     */
    boolean mBound = false; //whether service is bound or not

    /**
     * Receives the navigation-start, Google Maps launch and list-crash events logged further down.
     */
    FirebaseAnalytics mFirebaseAnalytics;


    //values used for invitation
    private Timer mTimerInvitation;
    /**
     * Route description shown once FillMe finds a route definition.
     */
    private TextView txtRouteDescription;
    /**
     * Description of the last executed waypoint, or of the next waypoint when nothing has been
     * executed yet, filled by FillNextWaypointInfo.
     */
    private TextView txtWaypointDescription;
    private TextView txtWaypointGettingCloser;
    /**
     * Large picture of the waypoint the rider is heading to; it falls back to the default cover
     * when no image bytes can be read.
     */
    private ImageView imgBigPictureVertical;
    /**
     * Small picture of the last executed waypoint, refreshed in invalidateHeadingLabels.
     */
    private ImageView imgNextWaypointImage;
    private ImageView imageProgressIndicator;
    /**
     * Optional on-screen debug log; prepareView sets it to null, so appendDebugMessage then writes
     * only to logcat and the log file.
     */
    private EditText txtNavigationDebugDetails;

    /**
     * Test button simulating entering into the next waypoint
     */
    private Button btnTestNext;


    /**
     * Button executing directly moveToNextWaypoint - for internal tests on real devices.
     */
    private Button btnTestMoveToNextWaypoint;


    /**
     * Invitation audio player row, made visible by FillMe only when the route has invitation
     * audio.
     */
    private View layoutInvitationAudio;
    private View layoutWaypointAudioProgress;
    private ImageView imgPlayInvitation;
    private ImageView imgPlayInvitationBg;
    private TextView txtInvitationAudioDuration;
    /**
     * Seek bar counted in whole seconds of invitation audio; its max and progress are set by
     * prepareInvitationMediaProgressListener.
     */
    private SeekBar seekInvitationAudio;


    /**
     * Primary layout of list of waypoint
     */
    private LinearLayout mListWaypoints;


    /**
     * Layout of the last visited waypoint
     */
    private LinearLayout mListLastVisitedWaypointLayout;


    /**
     * Layout of the next after waypoint
     */
    private LinearLayout mListNextWaypointLayout;

    /**
     * Layout of the take a break waypoints
     */
    private LinearLayout listTakeABreakWaypoints;


    /**
     * Adapter of list of waypoint
     */
    private WaypointsNavigationAdapter mListWaypointsAdapter;

    /**
     * Adapter reserved for the take-a-break list held in listTakeABreakWaypoints.
     */
    private TakeABreakWaypointsNavigationAdapter mListTakeABreakWaypointsAdapter;


    /**
     * Layout indicating the Last Executed Waypoint
     */
    private View layoutLastExecutedWaypoint;

    /**
     * Adapter of the last visited waypoint
     */
    private WaypointsNavigationAdapter mListLastVisitedWaypointAdapter;

    /**
     * Layout indicating the Next After Waypoint
     */
    private View layoutNextAfterWaypoint;


    /**
     * Adapter of the next after waypoint
     */
    private WaypointsNavigationAdapter mListNextAfterWaypointAdapter;

    /**
     * Row holding the show/hide control for the full waypoint list.
     */
    private View layoutShowHideWaypoints;

    /**
     * Header above the waypoint list; showHideAllWaypoints swaps its text between the heading-to
     * label and the all/around-me labels, and tapping it toggles the full list.
     */
    private TextView txtNearestWaypoint;

    /**
     * Label of the toggle; in free ride the collapsed state offers the around-me text instead of
     * show-all.
     */
    private TextView txtShowHideAllWaypoints;

    /**
     * Arrow of the toggle; it is rotated to 0 degrees when collapsed and to 180 degrees when
     * expanded.
     */
    private ImageView imgShowHideAllWaypoints;


    /**
     * Fields with navigation progress information
     */
    private TextView txtRouteNextWaypointTimeInMinutes, txtRouteNextWaypointTime, txtRouteNextWaypointDistance, txtRouteNextWaypointDistanceDim;
    /**
     * Remaining time, arrival clock time and distance to the end of the route;
     * invalidateFreeRideControls hides their containers in free ride.
     */
    private TextView txtRouteEndTimeInMinutes, txtRouteEndTime, txtRouteEndDistance, txtRouteEndDistanceDim;

    /**
     * Both bars get max 100 in prepareView, so they take the service's percent values directly
     * after truncation to int.
     */
    private ProgressBar progressBarNextWaypointRouteProgress, progressBarOverallRouteProgress;

    /**
     * Containers of the route-end figures, hidden together with the overall progress bar in free
     * ride.
     */
    private View layoutRouteDistanceTotal1;
    private View layoutRouteDistanceTotal2;

    /**
     * Shared with the waypoint preview dialog: a tapped marker's waypoint is stored here before
     * the dialog is shown so the dialog can read it.
     */
    private WaypointPreviewSharedViewModel waypointSharedModel;


    /**
     * Location data from service
     */
    private BroadcastReceiver mLocationFromServiceReceiver = new BroadcastReceiver() {
        // Registered in onCreate for "action-new-location-from-service"; each broadcast carries
        // one location that is unpacked and used to move the camera.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The location is rebuilt from the Intent extras, so the service and the activity
            // share data only through the broadcast and not through objects.
            RideWithMeLocation location = RideWithMeLocation.fromIntent(intent);
            processNewLocation(location);
        }
    };

    /**
     * Registered for "action-notify-directions-calculated"; it redraws the route polylines once
     * the service has finished computing directions.
     */
    private BroadcastReceiver mNavigationDirectionsCalculatedServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // In free ride this only refreshes labels; on a route it draws every direction the
            // service currently holds.
            rebuildDirectionsOnTheMap();
        }
    };

    /**
     * Keeps rwm_navigation_started to one event per activity instance, although
     * firebaseReportNavigationType runs in onCreate and again on every service connection.
     */
    private boolean navigationTypeReported = false;


    /**
     * Whether each showcase tip was already shown; loaded from preference timestamps, so each tip
     * appears once per install unless the stored values are cleared.
     */
    private boolean routeNavigationProgressPresented = false;
    private boolean routeNavigationGMapsPresented = false;

    /**
     * Set true only when a camera move starts from a user gesture;
     * tryDynamicallyLoadWaypointsFromCacheOnMapChange loads waypoints only while it is true, and
     * camera idle or cancel reset it.
     */
    private boolean mDynamicallyLoadWaypointFromCache = false;
    /**
     * Millisecond timestamp of the last cache lookup; lookups are throttled to one per 4000 ms.
     */
    private long mLastFreeRideWaypointsCacheCheck = 0;


    /**
     * Defaults to bicycling; only the Intent extra "navigationmode" with exactly "bicycling" or
     * "walking" changes it, and any other string keeps the default.
     */
    private RouteNavigationService.RouteMode mNavigationMode = RouteNavigationService.RouteMode.bicycling;

    /**
     * Broadcast receiver which will receive information about current status of navigation (distances/times etc.)
     */
    private BroadcastReceiver mNavigationProgressServiceReceiver = new BroadcastReceiver() {
        // Registered for "action-notify-about-navigation-progress"; after the progress panel is
        // updated, the heading labels are refreshed without a location, so no distance line is
        // drawn.
        @Override
        public void onReceive(Context context, Intent intent) {
            NavigationProgress np = NavigationProgress.fromIntent(intent);
            processNavigationProgress(np);
            invalidateHeadingLabels(null);
        }
    };

    /**
     * Broadcast receiver used to receive actions (like audio start etc.) from the service
     */
    private BroadcastReceiver mActionFromServiceReceiver = new BroadcastReceiver() {
        // Dispatches on the string extra "action"; an Intent without it, or with an unknown value,
        // is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("action")) {
                String action = intent.getStringExtra("action");
                if (action.equals("determinenextwaypoint")) {

                    appendDebugMessage("determinenextwaypoint received");

                    // Refresh order matters: heading labels first so mNextWaypoint and the
                    // last-visited list are current, then audio availability on those lists, then
                    // progress from the service's cached value.
                    invalidateHeadingLabels(null);
                    invalidateWaypointsAudioPlayerAvailability();
                    invalidateProgress();

                } else if (action.equals("progressindicator")) {
                    // A missing "show" extra hides the indicator because the default is false.
                    Boolean show = intent.getBooleanExtra("show", false);
                    showProgressIndicator(show);
                } else if (action.equals("showgoodbyewindow")) {

                    // Fetches a single history record for the current route id; the goodbye window
                    // opens only if one with a positive _id is found, otherwise the action is
                    // silently dropped.
                    List<MyRoutesHistoryDatabase.HistoryRecord> historyList = new MyRoutesHistoryDatabase(RouteNavigationActivity3.this).search(null,
                            null,
                            "_id",
                            0,
                            1,
                            getRouteId(), //routeId
                            null,
                            null);

                    if (historyList != null && historyList.size() > 0 && historyList.get(0)._id > 0) {
                        //found
                        List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> historyDetailsList = new MyRoutesHistoryDetailsDatabase(RouteNavigationActivity3.this).getAllForRoute(historyList.get(0)._id);

                        RouteFinishGoodbyeWindow goodbyeWindow = new RouteFinishGoodbyeWindow();

                        // The history record and its details go into the shared view model before
                        // the dialog is shown, so the goodbye window finds its data when it is
                        // created.
                        GoodbyeWindowSharedViewModelObject goodbyedata = GoodbyeWindowSharedViewModel.createObject(historyList.get(0), historyDetailsList);
                        mGoodbyeWindowSharedViewModel.setData(goodbyedata);

                        AlertDialogHelper.showDialogFragmentWindow(RouteNavigationActivity3.this, goodbyeWindow, "routefinishwindow");
                    }
                } else if (action.equals("waypointschanged")) {

                    appendDebugMessage("Received: waypointschanged");

                    // Clearing all three filled flags makes the next build recreate every list
                    // from the service's new waypoint set instead of reusing the old adapters.
                    waypointsListFilled = false;
                    lastVisitedWaypointsListFilled = false;
                    nextAfterWaypointsListFilled = false;
                    invalidateHeadingLabels(null);
                    buildWaypointsAudioPlayerListView();
                    // In free ride the waypoint set itself changes, so the map markers and
                    // clusters are fully redrawn as well.
                    if (mFreeRide) {
                        RideWithMeRoute routedef = getRouteDef();
                        placeAccuracyAndMarkers(routedef);
                    }
                } else if (action.equals("debuginfo")) {
                    // Free-form debug text sent by the service goes to the same debug log as local
                    // messages.
                    appendDebugMessage(intent.getStringExtra("msg"));
                } else if (action.equals("audiostart")) {

                    // isInvitation tells route invitation audio apart from a waypoint's audio,
                    // which is identified by the waypointid extra.
                    boolean isInvitation = intent.getBooleanExtra("isInvitation", false);
                    String waypointId = intent.getStringExtra("waypointid");

                    if (isInvitation) {
                        // Passing null makes the label read the live position from the service;
                        // the timer started next then updates both the seek bar and the label
                        // every second.
                        invalidateInvitationDurationLabel(null);
                        prepareInvitationMediaProgressListener(seekInvitationAudio);
                        imgPlayInvitation.setImageResource(R.drawable.ic_pause_black_24dp);
                    } else {
                        // Only the main list and the last-visited list switch to their playing
                        // views; the next-after list is not updated here.
                        if (mListWaypointsAdapter != null) {
                            mListWaypointsAdapter.invalidateWaypointAudioDurationLabel(null, waypointId);
                            mListWaypointsAdapter.prepareWaypointAudioViewForPlaying(waypointId);
                            if (mListLastVisitedWaypointAdapter != null) {
                                mListLastVisitedWaypointAdapter.prepareWaypointAudioViewForPlaying(waypointId);
                            }
                        }
                    }

                } else if (action.equals("audiostop")) {
                    boolean isInvitation = intent.getBooleanExtra("isInvitation", false);
                    String waypointId = intent.getStringExtra("waypointid");

                    if (isInvitation) {
                        // Passing 0 shows position 00:00 against the full duration when the audio
                        // stops, and the timer is cancelled so the seek bar stops moving.
                        invalidateInvitationDurationLabel(0);
                        invitationMediaProgressCancelTimer();
                        imgPlayInvitation.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    } else {
                        if (mListWaypointsAdapter != null) {
                            // Same order as on start: reset the duration label to 0, then switch
                            // the views of both lists back to the paused state.
                            mListWaypointsAdapter.invalidateWaypointAudioDurationLabel(0, waypointId);
                            mListWaypointsAdapter.prepareWaypointAudioViewForPausing(waypointId);
                            if (mListLastVisitedWaypointAdapter != null) {
                                mListLastVisitedWaypointAdapter.prepareWaypointAudioViewForPausing(waypointId);
                            }
                        }
                    }
                }
            }


        }
    };


    /**
     * Last location accepted from the service broadcast or from the map's my-location layer; it
     * filters out moves shorter than 5 m and centres the free-ride camera during layer setup.
     */
    private Location lastLocation = null;

    /**
     * Set once markers and the initial zoom are done, so later service reconnections or a late
     * onMapReady don't place them and zoom again.
     */
    private boolean mapLayersInitialized = false;


    /**
     * Markers and visual items
     */
    private GoogleMap mMap;
    /**
     * Rebuilt on every full marker redraw; its renderer shares markerWaypointMap, which links marker ids to
     * waypoints for info-window taps.
     */
    private ClusterManager<RideWithMeWaypointOrdered> mClusterManager;

    private IconGenerator iconFactory;
    /**
     * Markers and accuracy circles from the last redraw, kept so placeAccuracyAndMarkers can
     * remove them before drawing new ones.
     */
    private List<Marker> mCurrentMarkers;
    private List<Circle> mCurrentCircles;

    private ClusterIconRenderer mClusterIconRenderer;

    /**
     * Marker id to waypoint, filled by GeoHelper.placeMarkersOnTheMap and read when an info window
     * is tapped; it is cleared before each redraw.
     */
    HashMap<String, RideWithMeWaypointOrdered> markerWaypointMap = new HashMap<>();

    /**
     * Whether each of the three lists already has an adapter built from current data; a false flag
     * makes the matching build method recreate that list.
     */
    private boolean waypointsListFilled = false;
    private boolean lastVisitedWaypointsListFilled = false;
    private boolean nextAfterWaypointsListFilled = false;

    /**
     * True while an adapter is being built; invalidateWaypointsAudioPlayerAvailability returns
     * early while it is set instead of touching a list that is half rebuilt.
     */
    private boolean buildWaypointsAudioPlayerListViewInProgress = false;

    /**
     * Waypoint the rider is heading to, copied from the service in invalidateHeadingLabels; while
     * it is null both navigation buttons show a waiting message instead of opening Google Maps.
     */
    private NearestWaypoint mNextWaypoint = null;

    /**
     * First taken from the Intent extra, then overwritten with the service's freeridemode on every
     * connection.
     */
    private boolean mFreeRide = false;

    /**
     * Carries the history data for the goodbye window opened from the "showgoodbyewindow" action.
     */
    private GoodbyeWindowSharedViewModel mGoodbyeWindowSharedViewModel;


    /**
     * Polyline from the current position to the next waypoint; it is created on first use and
     * afterwards only has its two points moved.
     */
    private Marker mDistanceTextMarker;
    private Polyline mDistanceline;
    /**
     * Whether the full waypoint list is expanded; toggled by the header controls and collapsed
     * again when the sliding panel reaches the bottom.
     */
    private boolean mAllshowed = false;

    /**
     * Floating button; its click handling in prepareView goes through the inherited mFab instead.
     */
    private FloatingActionButton imgLaunchGoogleMaps;

    private Toolbar toolbar;


    /**
     * Full wake lock created and acquired in onCreate, non-reference-counted, so a single release in
     * closeDialog clears it however often it was acquired.
     */
    private PowerManager.WakeLock wake_lock;

    /**
     * Initial route definition
     */
    private RideWithMeRoute mInitialRouteDef;


    /**
     * Wraps ShowNextShowcaseListener so that hiding one showcase triggers the next tip in the
     * chain.
     */
    private MultiEventListener mMultiEventShowcaseListener;

    /**
     * Free ride draws no route polylines and only refreshes labels; on a route the directions
     * cached by the service are drawn, with an elapsed time of 0.
     */
    private void rebuildDirectionsOnTheMap() {
        if (mFreeRide) {
            invalidateHeadingLabels(null);
        } else {
            if (mService != null && mBound) {
                onDirectionLoaded(mService.getWaypointDirections(), 0);
            }
        }
    }

    /**
     * Refreshes times, distances and progress bars with the progress reported by the service
     */
    private void processNavigationProgress(NavigationProgress np) {
        // Every run is logged with its duration, so slow progress updates show up in the debug
        // log.
        appendDebugMessage("processNavigationProgress");
        long starting = System.currentTimeMillis();

        GeoHelper.getPreferredDistanceUnit(this);

        // Distances arrive in metres and are formatted according to the distance helpers, with the
        // unit shown in its own label.
        double nextPointDistance = np.nextPointRemainingDistanceMeters;
        double routeDistance = np.routeRemainingDistanceMeters;

        // Estimated times are in minutes: nextPointEstTime 12 adds 12 * 60 * 1000 = 720000 ms to
        // now, so at 14:05 the label shows 14:17; the 60L keeps the product in long arithmetic.
        Date nextPointArrival = new Date(System.currentTimeMillis() + np.nextPointEstTime * 60L * 1000L);
        txtRouteNextWaypointTime.setText(dfTimeFormatter.format(nextPointArrival));
        txtRouteNextWaypointTimeInMinutes.setText(FormattingHelper.formatInTime(np.nextPointEstTime, true));
        txtRouteNextWaypointDistance.setText(FormattingHelper.formatDistance(nextPointDistance, true));
        txtRouteNextWaypointDistanceDim.setText(FormattingHelper.formatDistanceDim(nextPointDistance));

        View layoutBottomPanelProgress = findViewById(R.id.layoutBottomPanelProgress);
        View layoutBottomPanel = findViewById(R.id.layoutBottomPanel);
        // The first progress update swaps the loading panel for the real panel and stops the
        // spinning indicator; later updates find the loading panel GONE and skip this.
        if (layoutBottomPanelProgress.getVisibility() == View.VISIBLE) {
            layoutBottomPanelProgress.setVisibility(View.GONE);
            layoutBottomPanel.setVisibility(View.VISIBLE);
            showProgressIndicator(false);
        }

        // Same minute-to-clock conversion as above, for the end of the route.
        Date routeArrival = new Date(System.currentTimeMillis() + np.routeEstTime * 60L * 1000L);
        txtRouteEndTime.setText(dfTimeFormatter.format(routeArrival));
        txtRouteEndTimeInMinutes.setText(FormattingHelper.formatInTime(np.routeEstTime, true));
        txtRouteEndDistance.setText(FormattingHelper.formatDistance(routeDistance, true));
        txtRouteEndDistanceDim.setText(FormattingHelper.formatDistanceDim(routeDistance));

        // Percent values are truncated, not rounded, so 42.9 shows as 42.
        progressBarNextWaypointRouteProgress.setProgress((int) np.nextPointProgressPercent);
        progressBarOverallRouteProgress.setProgress((int) np.routeProgressPercent);

        long took = System.currentTimeMillis() - starting;
        appendDebugMessage("processNavigationProgress, took:" + took + " ms");
    }

    /**
     * The id of the route getRouteDef returns (the service's while bound), or null without one.
     */
    private String getRouteId() {
        RideWithMeRoute routedef = getRouteDef();
        return routedef != null ? routedef.id : null;
    }

    /**
     * Formatters for arrival clock times, debug line timestamps and the daily log-file name
     * prefix.
     */
    static final DateFormat dfTimeFormatter = new SimpleDateFormat("HH:mm");
    static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final DateFormat dfprefix = new SimpleDateFormat("yyyyMMdd");


    /**
     * Each message goes to logcat, to the on-screen debug box when it exists, and to a log file
     * named by the day prefix plus "_" and the route id when one is known.
     */
    private void appendDebugMessage(String msg) {
        Log.v(TAG, msg);

        Date dt = new Date(System.currentTimeMillis());
        String dfstring = df.format(dt);

        String msgdebug = dfstring + "|" + msg + "\n";
        String prefix = dfprefix.format(dt);
        if (mInitialRouteDef != null) {
            if (mInitialRouteDef.id != null) {
                prefix += "_" + mInitialRouteDef.id;
            }
        }

        if (txtNavigationDebugDetails != null) {

            CharSequence text = txtNavigationDebugDetails.getText();
            // Once the box reaches 100000 characters, its first 200 lines are cut so it can't grow
            // without limit during long rides.
            if (text.length() >= 100000) { //safe for long runs

                // drop the first 200 lines
                int index = -1;
                // Each pass moves index to the next newline; after 200 passes it sits on the 200th
                // newline, so delete(0, index + 1) removes those lines including that newline.
                // With fewer than 200 newlines, index runs past the end and the whole box is
                // cleared.
                for (int i = 0; i < 200; i++) {
                    do {
                        index++;
                    } while (index < text.length() && text.charAt(index) != '\n');
                }
                if (index < text.length()) {
                    txtNavigationDebugDetails.getEditableText().delete(0, index + 1);
                } else {
                    txtNavigationDebugDetails.setText("");
                }
            }
            txtNavigationDebugDetails.append(msgdebug);
        }

        // The file copy is written whether or not the on-screen box exists.
        FileHelper.appendToLogFile(this, prefix, msgdebug);
    }

    /**
     * Determine new location in multitude of places
     *
     * @param location
     */
    private void processNewLocation(RideWithMeLocation location) {
        // Locations broadcast by the service only update lastLocation and the camera; labels and
        // the distance line are refreshed by the map's own location listener.
        lastLocation = location.loc;
        zoomCamera(location);
    }

    /**
     * Soft follow: it animates to the location but keeps the user's zoom when they are closer than
     * the minimum.
     */
    private void zoomCamera(Location location) {

        boolean zoomingToMyLocation = false;
        // While bound, the camera follows only if the service says so, or once per service as soon
        // as a route is known, after which the service remembers that the zoom has been done.
        if (mService != null && mBound) {
            zoomingToMyLocation = mService.isZoomingToMyLocation();
            if (mService.isZoomedAtLeastOnceToMyLocation() == false) {
                if (getRouteDef() != null) {
                    mService.setZoomedAtLeastOnceToMyLocation(true);
                    zoomingToMyLocation = true;
                }
            }
        } else {
            // Without a bound service it always follows.
            zoomingToMyLocation = true;
        }

        if (!zoomingToMyLocation) {
            return;
        }


        float zoomToUse = mMap.getCameraPosition().zoom;


        // Minimum zoom is 16 in free ride and 11 on a route: a current zoom of 9 on a route
        // becomes 11, while 17 stays 17.
        if (mFreeRide) {
            zoomToUse = Math.max(zoomToUse, 16);
        } else {
            zoomToUse = Math.max(zoomToUse, 11);
        }


        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude())) // Sets the center of the map to current location
                .zoom(zoomToUse) // Sets the zoom
                .tilt(0)
                .build(); // Creates a CameraPosition from the builder

        if (mMap != null)
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Hard follow: it moves instantly to fixed zoom 18 in free ride or 16 on a route, with bearing
     * from mAzimuth when hasBearing is set and otherwise the location's own bearing.
     */
    private void zoomCamera(RideWithMeLocation location) {
        // Before onMapReady there is no map to move yet.
        if (mMap == null) {
            return;
        }
        // The visible bounds feed only the longitude offset below, which is multiplied by 0, so
        // the target is the location itself.
        VisibleRegion visRegion = mMap.getProjection().getVisibleRegion();
        LatLngBounds bounds = visRegion.latLngBounds;
        LatLng coords = location.getPosition();

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(coords.latitude, coords.longitude + 0 * (bounds.northeast.longitude - bounds.southwest.longitude))) // Sets the center of the map to current location
                .bearing(hasBearing ? mAzimuth : location.getBearing())
                .zoom(mFreeRide ? 18 : 16) // Sets the zoom
                .tilt(0)
                .build(); // Creates a CameraPosition from the builder


        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * The toolbar home arrow finishes the activity; the call still falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Replays the last progress the service cached, so the panel shows current numbers at once
     * instead of waiting for the next broadcast.
     */
    private void invalidateProgress() {

        if (mService != null && mBound) {
            appendDebugMessage("invalidateProgress");
            NavigationProgress lastProgress = mService.getLastProgressInfo();
            if (lastProgress != null) {
                processNavigationProgress(lastProgress);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_route_navigation3;
    }

    @Override
    protected ObservableScrollView createScrollable() {
        // The scroll view reports its scrolling to this activity through the
        // ObservableScrollViewCallbacks it implements.
        ObservableScrollView scrollView = findViewById(R.id.scroll);
        scrollView.setScrollViewCallbacks(this);
        return scrollView;
    }

    @Override
    public View[] getListOfActiveControls() {
        // Views the sliding-up base class treats as active controls, all of them inherited fields.
        return new View[]{mFab, layoutSlideUp, imgSlideUp, layoutNavigationButton, imgNavigationBtn, layoutOptionsButton, imgOptionsBtn};
    }

    @Override
    public void onSlidedBottom() {

        if (mAllshowed) {

            toggleAllWaypointsList();

        }

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        // Setup order: view models, audio stream, wake lock, views, then showcase tips; binding to
        // the service happens later in onStart.
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Both view models are scoped to this activity, so dialogs opened from it receive the same
        // instances.
        mGoodbyeWindowSharedViewModel = ViewModelProviders.of(this).get(GoodbyeWindowSharedViewModel.class);


        waypointSharedModel = ViewModelProviders.of(this).get(WaypointPreviewSharedViewModel.class);


        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starting with a null service makes every guarded path treat the activity as unbound
        // until onServiceConnected.
        mService = null;

        requestWakeLock();

        // prepareView must run before showProgressIndicator because it assigns
        // imageProgressIndicator.
        prepareView();
        showProgressIndicator(true);

        // Tips start in a chain at page 0; each hidden tip lets the listener show the next unseen
        // one.
        mMultiEventShowcaseListener = new MultiEventListener(new RouteNavigationActivity3.ShowNextShowcaseListener());
        readShowcaseSettings();
        showShowCaseTips(0);

    }

    /**
     * Each show reloads the rotate animation; hiding cancels it and clears the view's animation
     * before hiding the view.
     */
    private void showProgressIndicator(boolean show) {

        Log.d("ProgressIndicator", "Got:" + show);
        if (show) {
            imageProgressIndicator.setVisibility(View.VISIBLE);
            animRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
            imageProgressIndicator.startAnimation(animRotate);
        } else {
            if (animRotate != null) {
                animRotate.cancel();
            }
            imageProgressIndicator.clearAnimation();
            imageProgressIndicator.setVisibility(View.GONE);
        }
    }

    private void requestWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard lit while it is held.
        wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RideWithMe");
        wake_lock.setReferenceCounted(false);
        wake_lock.acquire();
    }

    /**
     * A tip counts as shown if any positive timestamp is stored under its key.
     */
    private void readShowcaseSettings() {
        routeNavigationProgressPresented = getLocalSettings("routeNavigationProgressPresented_timestamp") > 0;
        routeNavigationGMapsPresented = getLocalSettings("routeNavigationGMapsPresented_timestamp") > 0;
    }

    /**
     * Missing keys read as 0, which counts as not shown.
     */
    private long getLocalSettings(String key) {
        SharedPreferences preferences = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);

        return preferences.getLong(key, 0L);
    }

    private void setLocalSettings(String key, long value) {
        SharedPreferences preferences = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        // commit writes synchronously, so the flag is stored before the showcase appears.
        editor.commit();
    }

    /**
     * Shows at most one tip per call, in a fixed order; mReadyToShowNextShowcase blocks further
     * tips until the listener reports that the current one has been hidden.
     */
    private void showShowCaseTips(int initiator) {

        if (mReadyToShowNextShowcase == false) {
            return;
        }

        if (!routeNavigationProgressPresented) {

            routeNavigationProgressPresented = true;
            mReadyToShowNextShowcase = false;
            // The timestamp is stored before the tip is displayed, so a crash or early exit
            // doesn't show it again.
            setLocalSettings("routeNavigationProgressPresented_timestamp", System.currentTimeMillis());

            UIUtil.showShowcase(this, R.id.progressBarNextWaypointRouteProgress, R.string.route_progress, R.string.showcase_route_progressbars, mMultiEventShowcaseListener);
            return;
        }
        if (!routeNavigationGMapsPresented) {

            routeNavigationGMapsPresented = true;
            mReadyToShowNextShowcase = false;
            setLocalSettings("routeNavigationGMapsPresented_timestamp", System.currentTimeMillis());

            UIUtil.showShowcase(this, R.id.layoutNavigationButton, R.string.google_maps, R.string.showcase_launch_google_maps, mMultiEventShowcaseListener);
        }
    }

    /**
     * Cleared when a tip is shown and set again by ShowNextShowcaseListener when it hides.
     */
    private boolean mReadyToShowNextShowcase = true;
    /**
     * Page index handed to showShowCaseTips by the showcase listener.
     */
    private int mLastViewPagerPage = 0;

    /**
     * Resets only the in-memory flags; the stored timestamps stay, so readShowcaseSettings would
     * mark the tips as shown again.
     */
    private void resetShowcaseVariables() {
        routeNavigationProgressPresented = false;
        routeNavigationGMapsPresented = false;

        mReadyToShowNextShowcase = true;
    }

    /**
     * Looks up views, wires listeners, reads the Intent extras, registers receivers and requests
     * the map; the Intent route must be read before invalidateFreeRideControls and FillMe use it.
     */
    private void prepareView() {

        imageProgressIndicator = findViewById(R.id.imageProgressIndicator);


        imgBigPictureVertical = findViewById(R.id.imgBigPictureVertical);
        imgNextWaypointImage = findViewById(R.id.imgNextWaypointImage);

        layoutArScene = findViewById(R.id.layoutArScene);
        layoutMap = findViewById(R.id.layoutMap);
        txtRouteDescription = findViewById(R.id.txtRouteDescription);
        txtWaypointDescription = findViewById(R.id.txtWaypointDescription);

        // The debug box is disabled here, so appendDebugMessage skips its on-screen part.
        txtNavigationDebugDetails = null;
        btnTestMoveToNextWaypoint = findViewById(R.id.btnTestMoveToNextWaypoint);
        // The test button exists only in layouts that contain it; it fakes arrival at the next
        // waypoint.
        if (btnTestMoveToNextWaypoint != null) {
            btnTestMoveToNextWaypoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    simulateEnterIntoNextPoint();
                }
            });
        }

        layoutInvitationAudio = findViewById(R.id.layoutInvitationAudio);
        imgPlayInvitation = findViewById(R.id.imgPlayInvitation);
        imgPlayInvitationBg = findViewById(R.id.imgPlayInvitationBg);
        txtInvitationAudioDuration = findViewById(R.id.txtInvitationAudioDuration);
        seekInvitationAudio = findViewById(R.id.seekInvitationAudio);


        // Bridges the shared audio player widget to this activity; pausing and seek-and-play do
        // nothing unless the service is bound.
        UIUtils.AudioPlayerBasicInterface audioInterface = new UIUtils.AudioPlayerBasicInterface() {
            @Override
            public void invalidateInvitationDurationLabel(Integer msec) {
                RouteNavigationActivity3.this.invalidateInvitationDurationLabel(msec);
            }

            @Override
            public void pauseInvitationAudio() {
                if (mService != null && mBound) {
                    RouteNavigationActivity3.this.pauseInvitationAudio();
                }
            }

            @Override
            public void playStopInvitationAudio() {
                RouteNavigationActivity3.this.playStopInvitationAudio();
            }

            @Override
            public void playInvitationAudio(Integer position) {
                if (mService != null && mBound) {
                    // Seeking before play makes playback start from the position the user dragged
                    // to.
                    mService.seekInvitationAudioTo(position);
                    RouteNavigationActivity3.this.playInvitationAudio();
                }
            }
        };

        //voiceInvitation
        UIUtils.setupAudioPlayer(this,
                seekInvitationAudio,
                txtInvitationAudioDuration,
                imgPlayInvitationBg,
                imgPlayInvitation,
                false,
                audioInterface);


        txtWaypointGettingCloser = findViewById(R.id.txtWaypointGettingCloser);
        layoutWaypointAudioProgress = findViewById(R.id.layoutWaypointAudioProgress);


        if (btnTestNext != null) {
            btnTestNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    simulateEnterIntoNextPoint();
                }
            });
        }

        mListWaypoints = findViewById(R.id.listWaypoints);
        mListLastVisitedWaypointLayout = findViewById(R.id.listLastVisitedWaypointLayout);
        mListNextWaypointLayout = findViewById(R.id.listNextWaypointLayout);

        listTakeABreakWaypoints = findViewById(R.id.listTakeABreakWaypoints);


        layoutLastExecutedWaypoint = findViewById(R.id.layoutLastExecutedWaypoint);
        // Both waypoint sections stay hidden until invalidateHeadingLabels finds a last executed
        // or an after-next waypoint.
        layoutLastExecutedWaypoint.setVisibility(View.GONE);

        layoutNextAfterWaypoint = findViewById(R.id.layoutNextAfterWaypoint);
        layoutNextAfterWaypoint.setVisibility(View.GONE);

        txtNearestWaypoint = findViewById(R.id.txtNearestWaypoint);
        layoutShowHideWaypoints = findViewById(R.id.layoutShowHideWaypoints);
        imgShowHideAllWaypoints = findViewById(R.id.imgShowHideAllWaypoints);
        txtShowHideAllWaypoints = findViewById(R.id.txtShowHideAllWaypoints);


        // Header text, toggle label and arrow all toggle the full waypoint list.
        txtNearestWaypoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAllWaypointsList();
            }
        });
        txtShowHideAllWaypoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAllWaypointsList();
            }
        });
        imgShowHideAllWaypoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAllWaypointsList();
            }
        });

        //progress data

        txtRouteNextWaypointTimeInMinutes = findViewById(R.id.txtRouteNextWaypointTimeInMinutes);
        txtRouteNextWaypointTime = findViewById(R.id.txtRouteNextWaypointTime);
        txtRouteNextWaypointDistance = findViewById(R.id.txtRouteNextWaypointDistance);
        txtRouteNextWaypointDistanceDim = findViewById(R.id.txtRouteNextWaypointDistanceDim);
        txtRouteEndTime = findViewById(R.id.txtRouteEndTime);
        txtRouteEndTimeInMinutes = findViewById(R.id.txtRouteEndTimeInMinutes);
        txtRouteEndDistance = findViewById(R.id.txtRouteEndDistance);
        txtRouteEndDistanceDim = findViewById(R.id.txtRouteEndDistanceDim);


        progressBarNextWaypointRouteProgress = findViewById(R.id.progressBarNextWaypointRouteProgress);
        progressBarOverallRouteProgress = findViewById(R.id.progressBarOverallRouteProgress);

        // setMin exists only from API 26; the max of 100 applies on all versions, so values are
        // percentages.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            progressBarNextWaypointRouteProgress.setMin(0);
            progressBarOverallRouteProgress.setMin(0);
        }
        progressBarNextWaypointRouteProgress.setMax(100);
        progressBarOverallRouteProgress.setMax(100);


        layoutRouteDistanceTotal1 = findViewById(R.id.layoutRouteDistanceTotal1);
        layoutRouteDistanceTotal2 = findViewById(R.id.layoutRouteDistanceTotal2);


        if (mFab != null) {

            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Until the service has chosen a next waypoint, the button shows a waiting
                    // message instead of launching navigation.
                    if (mNextWaypoint == null || mNextWaypoint.waypoint == null) {
                        AlertDialogHelper.showInformationMessage(RouteNavigationActivity3.this,
                                "Waiting for navigation...",
                                "Calculating route, please wait.....");
                    } else {

                        // Opens the waypoint's maps URI with ACTION_VIEW, letting any app
                        // registered for that URI handle it.
                        String link = mNextWaypoint.waypoint.generateGoogleMapsUri();
                        Uri gmmIntentUri = Uri.parse(link);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        startActivity(mapIntent);

                    }

                }
            });

        }


        // Same launch as the floating button, plus an analytics event with route id, free-ride
        // flag and local name when a route is known.
        View.OnClickListener googleMapsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mNextWaypoint == null || mNextWaypoint.waypoint == null) {
                    AlertDialogHelper.showInformationMessage(RouteNavigationActivity3.this,
                            "Waiting for navigation...",
                            "Calculating route, please wait.....");
                } else {

                    RideWithMeRoute routedef = getRouteDef();

                    if (routedef != null) {
                        Bundle bundle = new Bundle();

                        bundle.putString("id", routedef.id);
                        bundle.putBoolean("freeride", mFreeRide);
                        bundle.putString("name", routedef.getNameLocal());
                        mFirebaseAnalytics.logEvent("google_navigation_started", bundle);
                    }

                    String link = mNextWaypoint.waypoint.generateGoogleMapsUri();
                    Uri gmmIntentUri = Uri.parse(link);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);

                }

            }
        };
        // Layout, background and icon share one listener so a tap anywhere on the button works.
        layoutNavigationButton.setOnClickListener(googleMapsListener);
        imgNavigationBtnBg.setOnClickListener(googleMapsListener);
        imgNavigationBtn.setOnClickListener(googleMapsListener);


        View.OnClickListener optionsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog();
            }
        };
        layoutOptionsButton.setOnClickListener(optionsListener);
        imgOptionsBtnBg.setOnClickListener(optionsListener);
        imgOptionsBtn.setOnClickListener(optionsListener);


        // Icon generator with the waypoint text style, passed to GeoHelper when markers are
        // placed.
        iconFactory = new IconGenerator(RouteNavigationActivity3.this);
        iconFactory.setTextAppearance(R.style.waypoint_icon_with_text);


        // Route from the launching Intent; it stays the fallback for getRouteDef while unbound and
        // is what the service receives if it has no route yet.
        mInitialRouteDef = RideWithMeRoute.fromIntent(getIntent());


        // The free-ride flag is read only when the extra is present, so it otherwise stays false.
        if (getIntent().hasExtra("freeride")) {
            mFreeRide = getIntent().getBooleanExtra("freeride", false);
        }


        if (getIntent().hasExtra("navigationmode")) {
            String navigationmode = getIntent().getStringExtra("navigationmode");
            if (navigationmode != null && !navigationmode.isEmpty()) {
                if (navigationmode.equals("bicycling")) {
                    mNavigationMode = RouteNavigationService.RouteMode.bicycling;
                }
                if (navigationmode.equals("walking")) {
                    mNavigationMode = RouteNavigationService.RouteMode.walking;
                }
            }
        }

        clearCachesForDebugMode();

        firebaseReportNavigationType();


        invalidateFreeRideControls();

        // getMapAsync calls onMapReady later; markers can only be placed after that.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        // Receivers are registered in onCreate and unregistered only in closeDialog, so they stay
        // active while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationFromServiceReceiver,
                new IntentFilter("action-new-location-from-service")
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(mActionFromServiceReceiver,
                new IntentFilter("action-new-action-from-service")
        );


        LocalBroadcastManager.getInstance(this).registerReceiver(mNavigationProgressServiceReceiver,
                new IntentFilter("action-notify-about-navigation-progress")
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(mNavigationDirectionsCalculatedServiceReceiver,
                new IntentFilter("action-notify-directions-calculated")
        );

        // The service is started only with location permission; otherwise
        // onRequestPermissionsResult starts it after permission is granted.
        if (PermisionsHelper.canAccessLocation(this)) {
            continueInitializationLocation();
        }

        // On API 23 and later, with both permissions held the user is only warned if location is
        // turned off; if either is missing all three are requested. Older versions do neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final boolean internet = PermisionsHelper.canAccessInternet(this);
            // If permission is not accessInternet/location you should request it:
            if (PermisionsHelper.canAccessLocation(this) && internet) {

                AlertDialogHelper.dialogIfLocationDisabled(this, false);

            } else {
                requestPermissions(RouteNavigationActivity3.INITIAL_PERMS, RouteNavigationActivity3.INITIAL_REQUEST);
            }
        }

        // Here FillMe can show only the description and invitation row, because building the lists
        // needs a bound service; it runs again on connection.
        FillMe();
    }

    /**
     * Flips the expanded state and reapplies it around the current next waypoint.
     */
    private void toggleAllWaypointsList() {
        mAllshowed = !mAllshowed;
        showHideAllWaypoints(mNextWaypoint, mAllshowed);
    }


    /**
     * Show dialog with optional settings for route
     */
    private void showOptionsDialog() {
        // An existing "dialogoptions" fragment is removed first so only one options dialog exists;
        // the back stack entry lets Back dismiss it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogoptions");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        RouteNavigationOptionsWindow newFragment = new RouteNavigationOptionsWindow();
        newFragment.show(ft, "dialogoptions");
    }


    /**
     * Switches to arscene view or goes back to map
     */
    private void toggleARMode() {


            // The AR scene is set up only when it becomes visible; switching back to the map just
            // swaps visibility.
            if (layoutArScene.getVisibility() == View.VISIBLE) {
                layoutArScene.setVisibility(View.GONE);
                layoutMap.setVisibility(View.VISIBLE);
            } else {
                layoutArScene.setVisibility(View.VISIBLE);
                layoutMap.setVisibility(View.GONE);
                setupARScene();
            }

    }

    private void setupARScene() {

        // Does anything only while bound, after asking the service for its closest waypoint.
        if (mService != null && mBound) {

            Pair<RideWithMeWaypointOrdered, Float> closestWaypoint = mService.getClosestWaypoint();

        }

    }

    /**
     * Logs rwm_navigation_started once per instance, and only when a route is known.
     */
    private void firebaseReportNavigationType() {
        RideWithMeRoute routedef = getRouteDef();

        if (routedef != null) {

            if (!navigationTypeReported) {
                Bundle bundle = new Bundle();

                bundle.putString("id", routedef.id);
                bundle.putBoolean("freeride", mFreeRide);
                bundle.putString("name", routedef.getNameLocal());
                mFirebaseAnalytics.logEvent("rwm_navigation_started", bundle);

                navigationTypeReported = true;
            }
        }
    }

    private void toggleDeveloperMode() {

        // The debug box and the test button are always shown or hidden together.
        if (txtNavigationDebugDetails.getVisibility() == View.VISIBLE) {
            txtNavigationDebugDetails.setVisibility(View.GONE);
            btnTestMoveToNextWaypoint.setVisibility(View.GONE);
        } else {
            txtNavigationDebugDetails.setVisibility(View.VISIBLE);
            btnTestMoveToNextWaypoint.setVisibility(View.VISIBLE);
        }
    }


    private void invalidateFreeRideControls() {

        // In free ride only the next-waypoint figures stay: the overall bar and route-end totals
        // are hidden.
        if (mFreeRide) {
            progressBarOverallRouteProgress.setVisibility(View.GONE);
            layoutRouteDistanceTotal1.setVisibility(View.GONE);
            layoutRouteDistanceTotal2.setVisibility(View.GONE);


        } else {
            progressBarOverallRouteProgress.setVisibility(View.VISIBLE);
            layoutRouteDistanceTotal1.setVisibility(View.VISIBLE);
            layoutRouteDistanceTotal2.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Function which show only one item of waypoint list and hide rest (for better readability)
     * Everything position-based, so unstable for sure.
     *
     * @param nearestWaypoint waypoint which should be left visible
     */
    private void showHideAllWaypoints(NearestWaypoint nearestWaypoint, boolean showAllWaypoints) {


        // Views may not exist yet; the list is needed for everything below.
        if (mListWaypoints == null) {
            return;
        }
        appendDebugMessage("showHideAllWaypoints, showAllWaypoints=" + showAllWaypoints);
        long start = System.currentTimeMillis();

        // In free ride the list content itself is swapped, either the full adapter or just the
        // nearest waypoint's view, before the visibility loop runs on that content.
        if (mFreeRide) {
            if (showAllWaypoints) {
                setAdapterToList(mListWaypointsAdapter, mListWaypoints);
            } else if (mService != null && mService.getNearestWaypoint() != null) {
                RideWithMeWaypointOrdered wp = mService.getNearestWaypoint().waypoint;
                setWaypointFromAdapterToList(mListWaypointsAdapter, wp, mListWaypoints);
            }

            appendDebugMessage("showHideAllWaypoints for free ride");

        }

        // Collapsed: arrow at 0 degrees, toggle offers around-me in free ride or show-all on a
        // route, header reads heading-to.
        if (!showAllWaypoints) {
            imgShowHideAllWaypoints.setRotation(0f);
            if (mFreeRide) {
                txtShowHideAllWaypoints.setText(R.string.show_around_me);
            } else {
                txtShowHideAllWaypoints.setText(R.string.show_all);
            }
            txtNearestWaypoint.setText(R.string.heading_to);
        } else {
            imgShowHideAllWaypoints.setRotation(180f);
            txtShowHideAllWaypoints.setText(R.string.hide_all);

            if (mFreeRide) {
                // Expanded free-ride header fills the count 3 into the around-me string.
                txtNearestWaypoint.setText(getString(R.string.waypoints_around_me, Integer.toString(3)));
            } else {
                txtNearestWaypoint.setText(R.string.all_waypoints);
            }

        }


        // Works by position: the child at the waypoint's adapter index stays visible, others are
        // hidden when collapsed or shown when expanded. For example, nearest at index 2 with 5
        // children collapsed leaves only child 2 visible; with no nearest waypoint, child 0 is
        // kept.
        if (mListWaypoints != null && mListWaypoints.getChildCount() > 1) {
            int position = -1;
            if (nearestWaypoint != null && nearestWaypoint.waypoint != null) {
                position = mListWaypointsAdapter.findPositionOfWaypoint(nearestWaypoint.waypoint.id);

                appendDebugMessage("position=" + position + ";" + nearestWaypoint.waypoint.getNameLocalShort());

            } else {
                position = 0;

                appendDebugMessage("position=" + position);

            }

            boolean found = false;

            for (int i = 0; i < mListWaypoints.getChildCount(); i++) {

                if (position == i) {
                    mListWaypoints.getChildAt(i).setVisibility(View.VISIBLE);
                    found = true;
                } else {

                    // Only children that are exactly VISIBLE or GONE are switched; any other state
                    // is left unchanged.
                    int visibility = mListWaypoints.getChildAt(i).getVisibility();
                    if (visibility == View.VISIBLE) {
                        if (!showAllWaypoints) {
                            mListWaypoints.getChildAt(i).setVisibility(View.GONE);
                        }
                    }
                    if (visibility == View.GONE) {
                        if (showAllWaypoints) {
                            mListWaypoints.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // An index of -1 or beyond the child count keeps nothing forced visible, so the list
            // contents are dumped to the debug log.
            if (!found) {
                appendDebugMessage("ERROR, not found item at position:" + position);
                appendDebugMessage("ERROR, mListWaypoints.size()=" + mListWaypoints.getChildCount());
                appendDebugMessage("ERROR, adapteritems:" + mListWaypointsAdapter.returnItemsAsString());
            }

            long took = System.currentTimeMillis() - start;
            appendDebugMessage("showHideAllWaypoints, took:" + took + " ms");
        }


    }


    /**
     * Works with whatever route getRouteDef returns; without one nothing changes.
     */
    private void FillMe() {

        final RideWithMeRoute routedef = getRouteDef();

        if (routedef != null) {
            txtRouteDescription.setText(routedef.getDescriptionLocal());

            if (routedef.hasInvitationAudio()) {
                layoutInvitationAudio.setVisibility(View.VISIBLE);
            } else {
                layoutInvitationAudio.setVisibility(View.GONE);
            }

            // Both list builds need a bound service, so before connection this call leaves the
            // lists empty.
            buildWaypointsAudioPlayerListView();
            buildTakeABreakWaypointsListView();
        }
    }

    /**
     * Refresh the Time Label with proper values (current playing position / duration)
     */
    private void invalidateInvitationDurationLabel(@Nullable Integer msec) {
        if (mService != null && mBound) {

            int duration = mService.invitationDuration();
            int currentposition = mService.invitationCurrentPosition();

            if (msec != null) {
                currentposition = msec;
            }

            // An unknown or zero duration shows all zeros instead of a meaningless position.
            if (duration <= 0) {
                txtInvitationAudioDuration.setText("00:00 - 00:00");
            } else {
                txtInvitationAudioDuration.setText(
                        String.format("%02d:%02d - %02d:%02d",
                                (currentposition / 1000) / 60, (currentposition / 1000) % 60,
                                (duration / 1000) / 60, (duration / 1000) % 60
                        )
                );
            }
        } else {
            // While unbound the label always resets to zeros.
            txtInvitationAudioDuration.setText("00:00 - 00:00");
        }
    }

    /**
     * The seek bar is counted in seconds with a max of at least 1, so a duration under one second
     * doesn't give a zero max.
     */
    private void prepareInvitationMediaProgressListener(final SeekBar seekBar) {
        if (mService != null && mBound) {
            int total = mService.invitationDuration() / 1000;
            total = Math.max(1, total);
            seekBar.setMax(total);

            // Any previous timer is cancelled first so only one ticker updates the bar.
            invitationMediaProgressCancelTimer();

            mTimerInvitation = new Timer();
            // Ticks immediately and then every 1000 ms on the timer's thread; the work is posted
            // to the UI thread because views may only be touched there.
            mTimerInvitation.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // UI Thread because we need to update the UI from this Thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mService != null && mBound) {
                                int currentPosition = mService.invitationCurrentPosition();
                                seekBar.setProgress(currentPosition / 1000);
                                invalidateInvitationDurationLabel(null);
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Cancelling stops future ticks; purge drops cancelled tasks from the timer's queue.
     */
    private void invitationMediaProgressCancelTimer() {
        if (mTimerInvitation != null) {
            mTimerInvitation.cancel();
            mTimerInvitation.purge();
        }
    }

    /**
     * Toggles based on the service's current invitation state; nothing happens while unbound.
     */
    private void playStopInvitationAudio() {
        if (mService != null && mBound) {

            if (mService.isPlayingInvitationAudio()) {
                pauseInvitationAudio();
            } else {
                playInvitationAudio();
            }
        }
    }

    /**
     * Expects a bound service; every caller checks that first.
     */
    private void playInvitationAudio() {
        mService.playInvitationAudio();
        prepareInvitationMediaProgressListener(seekInvitationAudio);

        imgPlayInvitation.setImageResource(R.drawable.ic_pause_black_24dp);
    }

    private void pauseInvitationAudio() {
        mService.pauseInvitationAudio();
        invitationMediaProgressCancelTimer();
        imgPlayInvitation.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }


    /**
     * Decides on the service's overall waypoint-playing state, not on this fileid, so tapping a
     * second waypoint while another plays sends a pause.
     */
    private void playStopWaypointAudio(String waypointid, String fileid) {
        if (mService != null && mBound) {

            if (mService.isPlayingWaypointAudio()) {
                pauseWaypointAudio(waypointid, fileid);
            } else {
                playWaypointAudio(waypointid, fileid);
            }
        }
    }

    private void playWaypointAudio(String waypointid, String fileid) {
        // After the service starts playback, both lists switch the waypoint's row to the playing
        // view.
        mService.playWaypointAudioFromUI(waypointid, fileid);

        mListWaypointsAdapter.prepareWaypointAudioViewForPlaying(waypointid);
        if (mListLastVisitedWaypointAdapter != null) {
            mListLastVisitedWaypointAdapter.prepareWaypointAudioViewForPlaying(waypointid);
        }

    }

    private void pauseWaypointAudio(String waypointid, String fileid) {
        mService.pauseWaypointAudio(fileid);

        mListWaypointsAdapter.prepareWaypointAudioViewForPausing(waypointid);
        if (mListLastVisitedWaypointAdapter != null) {
            mListLastVisitedWaypointAdapter.prepareWaypointAudioViewForPausing(waypointid);
        }
    }


    /**
     * Feeds the service a made-up GPS location at the next waypoint's coordinates, as if the rider
     * had just arrived there.
     */
    private void simulateEnterIntoNextPoint() {

        if (mBound) {
            RideWithMeWaypointOrdered waypoint = mService.getNextWaypoint2();
            if (waypoint != null) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(waypoint.location.latitude);
                location.setLongitude(waypoint.location.longitude);

                mService.processLocationFromTheMap(location);
            }
        }
    }


    /**
     * Per-key timestamps in the same preferences, stored under the key plus "Timestamp".
     */
    private long readLastTimestamp(String key) {
        SharedPreferences preferences = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);

        return preferences.getLong(key + "Timestamp", 0L);
    }

    private void storeLastTimestamp(String key) {
        SharedPreferences preferences = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key + "Timestamp", System.currentTimeMillis());
        editor.commit();
    }

    private void continueInitializationLocation() {


        // startService keeps the service alive on its own, so navigation continues after onStop
        // unbinds.
        startService(new Intent(getBaseContext(), RouteNavigationService.class));


        determineCurrentLocation();

    }

    private void determineCurrentLocation() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the combined initial request is handled, and only location decides; a denied
        // internet permission isn't checked here.
        if (requestCode == INITIAL_REQUEST) {
            if (PermisionsHelper.canAccessLocation(this)) {
                continueInitializationLocation();
                // A map that became ready before the grant gets its my-location layer now.
                if (mMap != null) {
                    mMap.setMyLocationEnabled(true);
                }
            } else {
                bzzzt();
            }
        }
    }

    private void bzzzt() {
        Toast.makeText(this, R.string.access_internet_gps_mandatory,
                Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to LocalService
        Intent intent = new Intent(this, RouteNavigationService.class);
        // Bound in onStart and unbound in onStop; BIND_AUTO_CREATE creates the service if it isn't
        // running yet.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // unbindService throws IllegalArgumentException when not bound, for example after
        // closeDialog already unbound, so the exception is only printed.
        try {
            // Unbind from the service
            unbindService(mConnection);
        } catch (IllegalArgumentException e) { //ex when bindService was not called yet
            e.printStackTrace();
        }

        // Marking unbound right away makes all guarded helpers skip the service until the next
        // connection.
        mBound = false;
    }

    /**
     * Service connection - connects "binding / receivers" etc. with actual service
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Order matters: the route is handed over first, then mBound and the free-ride mode are
        // set, and only then are layers, lists, directions and progress rebuilt from the service's
        // state.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            boolean wasBoundFirstTime = false;

            RouteNavigationService.LocalBinder binder = (RouteNavigationService.LocalBinder) service;
            mService = binder.getService();

            mService.resetLastProcessedLocation();

            if (mInitialRouteDef != null) {
                // The route is handed over only if it has waypoints or is free ride, which may be
                // empty, and only when the service has none, so reconnecting keeps a running
                // navigation instead of restarting it.
                if (mInitialRouteDef.getWaypointsSize() > 0 || (mInitialRouteDef.getWaypointsSize() == 0 && mFreeRide == true)) {

                    RideWithMeRoute routeAtService = mService.getRoute();
                    if (routeAtService == null) {
                        mService.setNewRouteDef(mInitialRouteDef, mFreeRide, mNavigationMode);
                        mService.postNavigationStarted();
                    }
                }
            }

            mBound = true;
            if (mService != null && mBound) {
                wasBoundFirstTime = true;

                // The service's mode wins, because it may be running a different navigation than
                // the Intent described.
                mFreeRide = mService.isRunning().freeridemode;

                clearCachesForDebugMode();

                firebaseReportNavigationType();

                lastLocation = mService.getLastLocation();
            }


            // Whichever of onMapReady and this connection comes last actually draws, since both
            // need the map and a route; mapLayersInitialized stops a second draw.
            initiateMapsLayers(getRouteDef());

            invalidateFreeRideControls();

            FillMe();

            // Directions are drawn now only if the service already has them; otherwise the
            // directions broadcast draws them later.
            if (wasBoundFirstTime) {
                if (mService.getWaypointDirections() != null) {
                    rebuildDirectionsOnTheMap();
                }
            }

            invalidateProgress(); //standard procedure beside location

            invalidateWaypointsAudioPlayerAvailability();

            // If invitation audio kept playing while unbound, the player row is restored to its
            // playing state.
            if (mService != null && mBound && mService.isPlayingInvitationAudio()) {
                invalidateInvitationDurationLabel(null);
                prepareInvitationMediaProgressListener(seekInvitationAudio);
                imgPlayInvitation.setImageResource(R.drawable.ic_pause_black_24dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the connection is lost unexpectedly, not after unbindService.
            mBound = false;
        }
    };

    /**
     * Private and never assigned in this class, so with hasBearing false the camera bearing comes
     * from the location.
     */
    private int mAzimuth = 0;
    private boolean hasBearing = false;
    private float mBearing = 0;


    @Override
    protected void onDestroy() {
        // Teardown runs here as well as on Back; repeated unbinding is caught inside closeDialog.
        super.onDestroy();
        closeDialog();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {

        // Back doesn't call super; closeDialog does the teardown and finishes the activity.
        setResult(Activity.RESULT_CANCELED);
        closeDialog();
    }

    /**
     * Full teardown: unbind, unregister all four receivers, drop the service reference, stop the
     * invitation ticker, release the wake lock if held, finish.
     */
    public void closeDialog() {
        try {
            // Unbind from the service
            unbindService(mConnection);
        } catch (IllegalArgumentException e) { //ex when bindService was not called yet
            e.printStackTrace();
        }

        mBound = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationFromServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActionFromServiceReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNavigationProgressServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNavigationDirectionsCalculatedServiceReceiver);

        // With the reference cleared, any late callback sees the activity as unbound.
        mService = null;

        invitationMediaProgressCancelTimer();


        if (wake_lock.isHeld()) wake_lock.release();


        finish();
    }


    /**
     * A new manager is tied to the current map, and map marker clicks are routed to it; tapping a
     * cluster zooms to fit its items with 100 px padding.
     */
    private void recreateClusterManager() {
        mClusterManager = new ClusterManager<RideWithMeWaypointOrdered>(this, mMap);
        mClusterIconRenderer = new ClusterIconRenderer(this, mMap, markerWaypointMap, mClusterManager, null);
        mClusterManager.setRenderer(mClusterIconRenderer);

        mMap.setOnMarkerClickListener(mClusterManager);

        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<RideWithMeWaypointOrdered>() {
            @Override
            public boolean onClusterClick(Cluster<RideWithMeWaypointOrdered> cluster) {


                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (ClusterItem item : cluster.getItems()) {
                    builder.include(item.getPosition());
                }
                // Get the LatLngBounds
                final LatLngBounds bounds = builder.build();

                // A camera update from bounds can throw, for example before the map is laid out,
                // so the error is only logged and the click still counts as handled.
                try {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
                return true;
            }
        });
    }

    /**
     * Manipulates the map once available: sets up listeners, my-location layer and route markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Listeners are installed before the first markers are drawn at the end of this method.
        mMap = googleMap;

        recreateClusterManager();

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);


        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            public void onMapLongClick(LatLng latLng) {
            }
        });
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location nextLocation) {

                // Fixes under 5 m from lastLocation are treated as jitter: moving 3 m only redraws
                // the distance line, while 7 m triggers full processing and becomes the new
                // reference.
                boolean newLocationUpdate = true;
                if (lastLocation != null) {

                    float accuracy = 5f;
                    float[] result = new float[1];
                    Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), nextLocation.getLatitude(), nextLocation.getLongitude(), result);
                    if (result[0] < accuracy) {
                        newLocationUpdate = false;
                    }
                }

                if (newLocationUpdate) {

                    if (mService != null && mBound) {
                        // The map's own location fixes also go to the service, which then drives
                        // progress and waypoint detection.
                        mService.processLocationFromTheMap(nextLocation);
                    }

                    Log.d("PROFILER", "onMyLocationChange");

                    zoomCamera(nextLocation);

                    invalidateHeadingLabels(nextLocation);

                    lastLocation = nextLocation;
                } else {
                    if (mService != null && mBound) {
                        if (mService.getNearestWaypoint() != null) {
                            if (mService.getNearestWaypoint().waypoint != null) {
                                redrawDistanceLineTo(new LatLng(nextLocation.getLatitude(), nextLocation.getLongitude()), mService.getNearestWaypoint().waypoint.location);
                            }
                        }
                    }
                }
            }
        });
        // On API 23 and later the my-location layer is enabled only with location permission;
        // without it the user is asked to allow access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canAccessLocation = PermisionsHelper.canAccessLocation(this);
            if (canAccessLocation == false) {
                AlertDialogHelper.dialogIfLocationDisabled(this, true);
            } else {
                mMap.setMyLocationEnabled(true);

            }
        } else {
            mMap.setMyLocationEnabled(true);

        }

        mMap.getUiSettings().setMyLocationButtonEnabled(true);


        // Info windows use markerWaypointMap to find waypoints; the last argument is true only on a route.
        GeoHelper.setInfoWindowAdapter(this, mMap, markerWaypointMap, !mFreeRide);


        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                // The cluster manager sees the tap first; markers that aren't in markerWaypointMap, such as
                // clusters, open no preview.
                mClusterManager.onInfoWindowClick(marker);

                RideWithMeWaypointOrdered waypoint = markerWaypointMap.get(marker.getId());

                if (waypoint == null) {
                    return;
                }


                WaypointPreviewWindow previewWindow = new WaypointPreviewWindow();

                // The waypoint goes into the shared view model before the dialog is created so the
                // dialog can read it.
                waypointSharedModel.setWaypoint(waypoint);

                AlertDialogHelper.showDialogFragmentWindow(RouteNavigationActivity3.this, previewWindow, "waypointpreview");

            }
        });

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                tryDynamicallyLoadWaypointsFromCacheOnMapChange();
            }
        });
        // Only user gestures allow loading during a move; animations started by the code don't
        // trigger cache lookups.
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {

                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    mDynamicallyLoadWaypointFromCache = true;
                } else {
                    mDynamicallyLoadWaypointFromCache = false;
                }

            }
        });
        // On idle, clusters are recomputed, a pending gesture may trigger one throttled load, and
        // the flag resets so later animated moves don't load.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                mClusterManager.onCameraIdle();

                tryDynamicallyLoadWaypointsFromCacheOnMapChange();

                mDynamicallyLoadWaypointFromCache = false;

            }
        });
        mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                mDynamicallyLoadWaypointFromCache = false;
            }
        });


        RideWithMeRoute routedef = getRouteDef();


        // The first load uses only the cache; loads triggered by gestures may also ask the server.
        loadFreeRidePointsFromCache(false);


        initiateMapsLayers(routedef);

    }

    /**
     * Throttled to one lookup per 4000 ms: with the last check at t = 10000, a move at 12500 is
     * skipped and one at 14000 loads.
     */
    private void tryDynamicallyLoadWaypointsFromCacheOnMapChange() {
        if (mDynamicallyLoadWaypointFromCache == true) {
            if (System.currentTimeMillis() - mLastFreeRideWaypointsCacheCheck >= 4000) {
                loadFreeRidePointsFromCache(true);
            }
        }
    }

    /**
     * While bound the service's route wins, since it may differ from or have grown past the
     * Intent's route; otherwise the Intent route is used.
     */
    private RideWithMeRoute getRouteDef() {
        RideWithMeRoute routedef = null;
        if (mService != null && mBound) {
            routedef = mService.getRoute();
        } else {
            routedef = mInitialRouteDef;
        }

        return routedef;
    }

    /**
     * Runs only in free ride while bound; it asks the service for waypoints inside the visible
     * bounds, with the spinner shown around the synchronous call and the returned count logged.
     */
    private void loadFreeRidePointsFromCache(boolean allowToRequestServer) {
        Log.d("ProgressIndicator", "Got:loadFeeRidePointsFromCache");
        if (mFreeRide == true && mService != null && mBound) {
            showProgressIndicator(true);
            long starting = System.currentTimeMillis();
            mLastFreeRideWaypointsCacheCheck = System.currentTimeMillis();

            VisibleRegion visSelection = mMap.getProjection().getVisibleRegion();

            int foundWaypoints = mService.loadWaypointsFromCache(visSelection.latLngBounds.northeast, visSelection.latLngBounds.southwest, allowToRequestServer);

            long elapsedTime = System.currentTimeMillis() - starting;
            appendDebugMessage("loadFeeRidePointsFromCache"
                    + " (allowToRequestServer = "
                    + allowToRequestServer + ", "
                    + foundWaypoints
                    + " waypoints loaded), took: " + elapsedTime
                    + " ms");
            showProgressIndicator(false);
        }
    }

    /**
     * Draws markers and zooms only once, and only when the map exists and the route has waypoints;
     * a route with no waypoints never sets the flag.
     */
    private void initiateMapsLayers(RideWithMeRoute routedef) {

        if (mapLayersInitialized == false) {
            if (routedef != null) {
                if (routedef.getWaypointsSize() != 0) {
                    if (mMap != null) {

                        placeAccuracyAndMarkers(routedef);

                        // The zoom fits all waypoints first; in free ride the camera then
                        // re-centres on the last known location.
                        GeoHelper.zoomMapToFitAllMarkers(this, mMap, routedef.getWaypoints());

                        if (mFreeRide) {
                            if (lastLocation != null) {
                                zoomCamera(lastLocation);
                            }
                        }

                        mapLayersInitialized = true;
                    }
                }
            }
        }
    }

    /**
     * Full redraw: removes old circles, markers and clusters, clears the map and recreates the
     * cluster manager before placing the route's waypoints again.
     */
    private void placeAccuracyAndMarkers(RideWithMeRoute routedef) {

        if (mMap == null) {
            return;
        }

        if (mCurrentCircles != null) {
            for (Circle circle : mCurrentCircles) {
                circle.remove();
            }
            mCurrentCircles.clear();
            mCurrentCircles = null;
        }
        if (mCurrentMarkers != null) {
            for (Marker marker : mCurrentMarkers) {
                marker.remove();
            }
            mCurrentMarkers.clear();
            mCurrentMarkers = null;
        }

        if (markerWaypointMap != null && markerWaypointMap.size() > 0) {
            markerWaypointMap.clear();
        }


        mClusterManager.clearItems();

        mClusterManager.getMarkerCollection().clear();
        mClusterManager.getClusterMarkerCollection().clear();

        // mMap.clear also removes route polylines and the distance line from the map, so the
        // cluster manager is recreated on the cleared map.
        mMap.clear();
        recreateClusterManager();


        if (routedef.getWaypointsSize() > 0) {

            // Accuracy circles are always drawn on a route; in free ride only when
            // loggedTestUser(true) passes, and that call also shows a toast.
            if ((mFreeRide == false) || (mFreeRide == true && loggedTestUser(true))) {
                mCurrentCircles = GeoHelper.placeAccuracyRadiusOnTheMap(this, mMap, routedef.getWaypoints());
            }

            mCurrentMarkers = GeoHelper.placeMarkersOnTheMap(this, mMap, routedef.getWaypoints(), markerWaypointMap, iconFactory, false, mClusterManager);

            // cluster() is required for the new items to appear as clustered markers.
            mClusterManager.cluster();
        }
    }


    /**
     * Returns true only when showToast is set and the profile's display email matches one of two
     * fixed values, and then it shows a toast; with showToast false it always returns false.
     */
    private boolean loggedTestUser(boolean showToast) {
        if (
                showToast == true
                        && (
                        (MapsActivityHelper.myProfile.getDisplayEmail().equals("tester.one@mail.example") ||
                                MapsActivityHelper.myProfile.getDisplayEmail().equals("tester.two@mail.example")
                        )
                )
                ) {

            String msg = "Tester, specjalnie dla Ciebie rysuje k\u00f3\u0142eczka :-)";

            Toast.makeText(RouteNavigationActivity3.this, msg, Toast.LENGTH_LONG).show();
            return true;

        } else {
            return false;
        }

    }

    /**
     * A single polyline is created once and afterwards only has its two points replaced.
     */
    private void redrawDistanceLineTo(LatLng myLocation, LatLng destinationLocation) {
        if (mDistanceline == null) {
            PolylineOptions polyOptions = new PolylineOptions().add(myLocation, destinationLocation)
                    .width(3)
                    .color(Color.BLUE);
            mDistanceline = mMap.addPolyline(polyOptions);
        } else {
            List<LatLng> points = new ArrayList<>();
            points.add(myLocation);
            points.add(destinationLocation);
            mDistanceline.setPoints(points);
        }
    }


    /**
     * Google maps direction calculator
     *
     * @param waypointsDirections
     * @param elapsedTime
     */
    public void onDirectionLoaded(HashMap<String, List<GDirection>> waypointsDirections, long elapsedTime) {

        // Without a map nothing is drawn; a later broadcast or reconnection redraws.
        if (mMap == null) {
            return;
        }

        // Every GDirection of every waypoint-pair key is drawn as a polyline of width 10 at
        // z-index 5, with FormatterSimple providing the info text.
        for (Map.Entry<String, List<GDirection>> entry : waypointsDirections.entrySet()) {
            List<GDirection> value = entry.getValue();
            for (int i = 0; i < value.size(); i++) {
                GDirectionMapsOptions mapsOptions = new GDirectionMapsOptions.Builder() // use Builder to create the options you need
                        .setPolylineOptions(new PolylineOptions().width(10).zIndex(5)) // to add some customization on polyline
                        .setFormatter(new FormatterSimple()) // if you want to change the output on waypoint details
                        .build();

                GDirectionsApiUtils.drawGDirection(RouteNavigationActivity3.this, value.get(i),
                        mMap, mapsOptions, false, false,
                        new GDirectionsApiUtils.DrawGDirectionListener() {
                            @Override
                            public void polylineAdded(Polyline polyline) {

                            }
                        });
            }
        }

        // Labels are refreshed after drawing so they match the newly drawn directions.
        invalidateHeadingLabels(null);

    }

    /**
     * Central refresh: last executed waypoint, next waypoint, after-next waypoint, list visibility
     * and, when a location is given, the distance line and the to-play distance.
     */
    private void invalidateHeadingLabels(@Nullable Location location) {
        long starting = System.currentTimeMillis();
        appendDebugMessage("invalidateHeadingLabels");


        RideWithMeRoute routedef = getRouteDef();
        if (routedef != null && routedef.getWaypointsSize() > 0) {
            // Reads the service directly, so it must stay behind the mBound check.
            if (mBound) {

                RideWithMeWaypoint waypoint = mService.getLastExecutedWaypoint();
                if (waypoint != null) {

                    // Shows the last executed waypoint's picture in the small image and its
                    // description.
                    FillNextWaypointInfo(routedef, waypoint, null, imgNextWaypointImage, null, null, txtWaypointDescription);

                    // The last-visited list is reused when its first item has the same id as the
                    // service's last executed waypoint; otherwise it is rebuilt and progress is
                    // replayed.
                    boolean lastExecutedExactly = true;
                    if (mListLastVisitedWaypointAdapter == null || mListLastVisitedWaypointAdapter.getCount() <= 0) {
                        lastExecutedExactly = false;
                    } else {
                        RideWithMeWaypointOrdered adaptercontent = mListLastVisitedWaypointAdapter.getItem(0);
                        if (adaptercontent.id.equals(waypoint.id) == false) {
                            lastExecutedExactly = false;
                        }
                    }

                    if (lastExecutedExactly) {
                        appendDebugMessage("LastExecuted still the same:" + waypoint.getNameLocal());
                        layoutLastExecutedWaypoint.setVisibility(View.VISIBLE);
                    }

                    if (lastExecutedExactly == false) {
                        lastVisitedWaypointsListFilled = false;
                        buildWaypointsAudioPlayerListView_4LastVisited();
                        layoutLastExecutedWaypoint.setVisibility(View.VISIBLE);
                        invalidateProgress();
                    }

                } else {
                    layoutLastExecutedWaypoint.setVisibility(View.GONE);
                }


                // Refreshed on every call; the navigation buttons and list visibility rely on this
                // value.
                mNextWaypoint = mService.getNearestWaypoint();


                showHideAllWaypoints(mNextWaypoint, mAllshowed);

                RideWithMeWaypoint nextwaypoint = mNextWaypoint != null ? mNextWaypoint.waypoint : null;
                // The description is written here only when there is no last executed waypoint, so
                // the one set above isn't overwritten.
                FillNextWaypointInfo(routedef, nextwaypoint, null, null, null, imgBigPictureVertical,
                        waypoint != null ? null : txtWaypointDescription);

                //layoutNextAfterWaypoint

                NearestWaypoint afterNext = mService.getNearestAfterWaypoint(mNextWaypoint);

                // The after-next section is shown only when that waypoint exists and differs from
                // the next one; when they are the same, the section is hidden.
                boolean afterExists = mNextWaypoint != null
                        && mNextWaypoint.waypoint != null
                        && afterNext != null
                        && afterNext.waypoint != null;
                boolean afterTheSame = false;

                if (afterExists) {
                    if (afterNext.waypoint.id.equals(mNextWaypoint.waypoint.id)) {
                        afterTheSame = true;
                    }
                }

                if (afterNext != null && afterNext.waypoint != null && afterTheSame == false) {

                    // Same reuse rule as for the last-visited list: rebuild only if the first
                    // item's id differs.
                    boolean afterExactly = true;
                    if (mListNextAfterWaypointAdapter == null || mListNextAfterWaypointAdapter.getCount() <= 0) {
                        afterExactly = false;
                    } else {
                        RideWithMeWaypointOrdered adaptercontent = mListNextAfterWaypointAdapter.getItem(0);
                        if (adaptercontent.id.equals(afterNext.waypoint.id) == false) {
                            afterExactly = false;
                        }
                    }

                    if (afterExactly) {
                        appendDebugMessage("NextAfter still the same:" + afterNext.waypoint.getNameLocal());
                        layoutNextAfterWaypoint.setVisibility(View.VISIBLE);
                    }

                    if (afterExactly == false) {
                        nextAfterWaypointsListFilled = false;
                        buildWaypointsAudioPlayerListView_4NextAfter();
                        layoutNextAfterWaypoint.setVisibility(View.VISIBLE);
                    }
                } else {
                    layoutNextAfterWaypoint.setVisibility(View.GONE);
                    appendDebugMessage("layoutNextAfterWaypoint: GONE");
                }

                // Needs a real location, which only the map listener passes: it moves the distance
                // line, updates the estimate and, on a route, the to-play distance in the list.
                if (location != null && mNextWaypoint != null && mNextWaypoint.waypoint != null) {
                    redrawDistanceLineTo(new LatLng(location.getLatitude(), location.getLongitude()), this.mNextWaypoint.waypoint.location);

                    mNextWaypoint.calculateEstimatedDistanceAndArriveTime(location);

                    if (mFreeRide == false) {

                        invalidateAudioProgressDistanceInfo(mNextWaypoint, mListWaypoints);
                    }

                }

            }
        }

        long elapsedMillis = System.currentTimeMillis() - starting;
        appendDebugMessage("invalidateHeadingLabels, took: " + elapsedMillis + " ms");
    }

    /**
     * Maps the nearest waypoint's adapter position onto the child with the same index; that child
     * gets the distance plus the to-play text, every other child the placeholder.
     */
    private void invalidateAudioProgressDistanceInfo(NearestWaypoint nearest, LinearLayout optionalTarget) {

        if (mListWaypointsAdapter == null) {
            return;
        }

        // The caller already checked that nearest and its waypoint are not null.
        //1. get position
        int position = mListWaypointsAdapter.findPositionOfWaypoint(nearest.waypoint.id);

        appendDebugMessage("invalidateAudioProgressDistanceInfo: " + nearest.waypoint.id + "(" + nearest.waypoint.getNameLocalShort() + ")" + ", position=" + position);


        // A waypoint not found in the adapter leaves all labels untouched.
        if (position >= 0) {
            //2. refresh all on that position

            for (int index = 0; index < optionalTarget.getChildCount(); index++) {

                View toupdate = optionalTarget.getChildAt(index);

                TextView txtDistanceInfo = (TextView) toupdate.findViewById(R.id.txtWaypointAudioProgressDistanceInfo);
                if (txtDistanceInfo != null) {

                    if (index == position) {
                        nearest.fillDistance(txtDistanceInfo, true);
                        appendDebugMessage("invalidateAudioProgressDistanceInfo: " + txtDistanceInfo.getText().toString());

                        txtDistanceInfo.setText(txtDistanceInfo.getText() + " " + getString(R.string.to_play));
                    } else {
                        txtDistanceInfo.setText(R.string.km_to_play_placeholder);
                    }
                }
            }
        }
    }

    /**
     * Invalidates waypoints audio availability - enable / disable / show / hide
     */
    private void invalidateWaypointsAudioPlayerAvailability() {

        // Runs over the main, last-visited and next-after lists in turn, logging each step.
        appendDebugMessage("invalidateWaypointsAudioPlayerAvailibility: all");
        invalidateWaypointsAudioPlayerAvailability(mListWaypointsAdapter, mListWaypoints);

        appendDebugMessage("invalidateWaypointsAudioPlayerAvailibility: last visited");
        invalidateWaypointsAudioPlayerAvailability(mListLastVisitedWaypointAdapter, mListLastVisitedWaypointLayout);

        appendDebugMessage("invalidateWaypointsAudioPlayerAvailibility: next after");
        invalidateWaypointsAudioPlayerAvailability(mListNextAfterWaypointAdapter, mListNextWaypointLayout);

        appendDebugMessage("invalidateWaypointsAudioPlayerAvailibility: done");
    }

    /**
     * For each item, the adapter's playable state is compared with the service's executed ids;
     * when they differ, an executed item is made playable and its view refilled.
     */
    private void invalidateWaypointsAudioPlayerAvailability(WaypointsNavigationAdapter adapter, LinearLayout layout) {
        RideWithMeRoute routedef = getRouteDef();
        if (routedef != null && mService != null && mBound == true) {


            if (adapter == null) {
                return;
            }

            // The loop stops as soon as a rebuild is in progress, so it never reads an adapter
            // that is being replaced.
            for (int i = 0; i < adapter.getCount(); i++) {

                // the list is being rebuilt right now
                if (buildWaypointsAudioPlayerListViewInProgress) {
                    appendDebugMessage("buildWaypointsAudioPlayerListViewInProgress: interrupting invalidation");
                    return;
                }

                if (adapter.getItem(i) != null) {

                    RideWithMeWaypointOrdered item = adapter.getItem(i);

                    String id = item.id;

                    boolean isAvailableToPlay = adapter.availableToPlayForWaypoint(id);
                    boolean isExecuted = mService.getExecutedWaypointsIDS().contains(id);

                    if (isAvailableToPlay != isExecuted) {
                        if (isExecuted == true && isAvailableToPlay == false) {
                            // Only marks items playable; an item that is playable but not executed
                            // just gets its view refilled.
                            adapter.addAvailableToPlayForWaypoint(id);
                        }

                        adapter.fillView(adapter.getView(i, null, null), i, item);
                    }
                }
            }
            // The adapter receives its own copy of the executed ids, so later changes in the
            // service don't leak into it.
            adapter.setExecutedWaypointsIDS(new HashSet<String>(mService.getExecutedWaypointsIDS()));
        }
    }

    /**
     * Rebuilds only lists whose flag is false; old ad views are released before the main adapter
     * is replaced.
     */
    private void buildWaypointsAudioPlayerListView() {

        RideWithMeRoute routedef = getRouteDef();


        if (routedef != null && mService != null && mBound == true) {
            long starting = System.currentTimeMillis();
            appendDebugMessage("buildWaypointsAudioPlayerListView #2: " + lastVisitedWaypointsListFilled + "," + waypointsListFilled + "," + nextAfterWaypointsListFilled);

            if (waypointsListFilled == false) {
                if (mListWaypointsAdapter != null) {
                    mListWaypointsAdapter.releaseAdsViews(mListWaypoints);
                    appendDebugMessage("buildWaypointsAudioPlayerListView #2: ads: " + mListWaypointsAdapter.debugAdsInfo());
                }

                mListWaypointsAdapter = buildWaypointsAudioPlayerListView(null, mListWaypoints, true, true, "allwaypoints");
                waypointsListFilled = true;
            }

            buildWaypointsAudioPlayerListView_4LastVisited();

            buildWaypointsAudioPlayerListView_4NextAfter();


            {
                long took = System.currentTimeMillis() - starting;
                appendDebugMessage("buildWaypointsAudioPlayerListView, took:" + took + " ms");
            }
        }
    }

    /**
     * Built only when its flag is false and a next waypoint is known; the list holds the single
     * waypoint after the next one.
     */
    private void buildWaypointsAudioPlayerListView_4NextAfter() {

        appendDebugMessage("buildWaypointsAudioPlayerListView #3: " + lastVisitedWaypointsListFilled + "," + waypointsListFilled + "," + nextAfterWaypointsListFilled);

        // 3. fill nextAfterWaypointsList
        if (nextAfterWaypointsListFilled == false && mNextWaypoint != null) {
            NearestWaypoint nearestAfterWaypoint = mService.getNearestAfterWaypoint(mNextWaypoint);
            if (nearestAfterWaypoint != null && nearestAfterWaypoint.waypoint != null) {
                // The waypoint is taken from the route by id so the list gets the ordered route
                // item rather than the service's copy.
                RideWithMeWaypointOrdered afterWaypoint = getRouteDef().getWaypointById(nearestAfterWaypoint.waypoint.id);
                List<RideWithMeWaypointOrdered> filteredSpots = new ArrayList<>();
                filteredSpots.add(afterWaypoint);

                appendDebugMessage("buildWaypointsAudioPlayerListView #3: " + afterWaypoint.getNameLocal());


                mListNextAfterWaypointAdapter = buildWaypointsAudioPlayerListView(filteredSpots, mListNextWaypointLayout, false, true, "nextafter");
                nextAfterWaypointsListFilled = true;
            }
        }
    }

    /**
     * Built only when its flag is false and the service has a last executed waypoint; it holds
     * just that waypoint.
     */
    private void buildWaypointsAudioPlayerListView_4LastVisited() {

        appendDebugMessage("buildWaypointsAudioPlayerListView #1: " + lastVisitedWaypointsListFilled + "," + waypointsListFilled + "," + nextAfterWaypointsListFilled);
        //2. fill lastExecutedWaypointsList (if exists)

        if (lastVisitedWaypointsListFilled == false) {

            RideWithMeWaypoint lastExecutedwaypoint = mService.getLastExecutedWaypoint();
            if (lastExecutedwaypoint != null) {
                RideWithMeWaypointOrdered lastWaypoint = getRouteDef().getWaypointById(lastExecutedwaypoint.id);
                List<RideWithMeWaypointOrdered> filteredSpots = new ArrayList<>();

                filteredSpots.add(lastWaypoint);
                appendDebugMessage("buildWaypointsAudioPlayerListView #1: " + lastWaypoint.getNameLocal());


                // showNearest is false for this list, unlike the next-after list.
                mListLastVisitedWaypointAdapter = buildWaypointsAudioPlayerListView(filteredSpots, mListLastVisitedWaypointLayout, false, false, "lastvisited");
                lastVisitedWaypointsListFilled = true;
            }

        }


    }


    /**
     * Sets the in-progress flag, picks the waypoints and builds the adapter; without an explicit
     * list, free ride uses waypoints near the last location with limit 3000 and the executed ids,
     * otherwise all non-hidden ones.
     */
    private WaypointsNavigationAdapter buildWaypointsAudioPlayerListView(@Nullable List<RideWithMeWaypointOrdered> filteredSpots, LinearLayout targetListWaypoints,
                                                                         boolean isMainList, boolean showNearest, String caller) {

        WaypointsNavigationAdapter adapter = null;

        if (getRouteDef() != null && mService != null && mBound) {

            buildWaypointsAudioPlayerListViewInProgress = true;
            appendDebugMessage("setting buildWaypointsAudioPlayerListViewInProgress: true");

            RideWithMeRoute routedef = getRouteDef();

            if (filteredSpots == null) {
                if (mFreeRide == true) {
                    Location loc =
                            mService.getLastLocation();
                    if (loc == null) {
                        appendDebugMessage("buildWaypointsAudioPlayerListView: getNotHiddenWaypoints()");

                        // The first argument is true for users without the premium subscription.
                        filteredSpots = routedef.getNotHiddenWaypointsSafe(!MyApplication.isPremiumSubscriptionPurchased());
                    } else {
                        RideWithMeRoute.WaypointsByParamsResult filteredSpotsResult =
                                routedef.getNotHiddenWaypointsWithParams(
                                        !MyApplication.isPremiumSubscriptionPurchased(),
                                        3000,
                                        new LatLng(loc.getLatitude(), loc.getLongitude()),
                                        mService.getExecutedWaypointsIDS());

                        filteredSpots = filteredSpotsResult.waypoints;

                        appendDebugMessage("buildWaypointsAudioPlayerListView (size=" + filteredSpots.size() + "/" + mService.getRoute().getWaypointsSize() + "): (di=" + filteredSpotsResult.debuginfo.length() + ") " + filteredSpotsResult.debuginfo);
                    }

                } else {
                    filteredSpots = routedef.getNotHiddenWaypointsSafe(!MyApplication.isPremiumSubscriptionPurchased());
                }
            }


            // The adapter gets a copy of all executed ids, not only the last one, so it can show
            // previews ahead.
            adapter =
                    new WaypointsNavigationAdapter(RouteNavigationActivity3.this,
                            routedef.id,
                            filteredSpots,
                            new HashSet<String>(mService.getExecutedWaypointsIDS()), // not only last executed for advance previews


                            new Adapter.AdapterDirectionsInterface() {


                                /**
                                 * {@inheritDoc}
                                 */
                                @Override
                                public List<GDirection> requestDirectionsBetween(@Nullable String idfrom, @Nullable String idto) {
                                    // Directions are looked up by the key generated from the two
                                    // ids; null when unbound, none calculated or the pair is
                                    // missing.
                                    if (mService != null && mBound) {

                                        if (mService.getWaypointDirections() == null) {
                                            return null;
                                        }

                                        if (mService.getWaypointDirections().containsKey(RideWithMeRoute.generateDirectionsKey(idfrom, idto))) {
                                            return mService.getWaypointDirections().get(RideWithMeRoute.generateDirectionsKey(idfrom, idto));
                                        }
                                    }
                                    return null;
                                }

                                /**
                                 * {@inheritDoc}
                                 */
                                @Nullable
                                @Override
                                public Location requestCurrentLocation() {

                                    if (mService != null && mBound) {
                                        return mService.getLastLocation();
                                    }

                                    return null;
                                }
                            },
                            new Adapter.PlayAudioInterface() {
                                @Override
                                public void playAudioRequest(String waypointid, String audioid) {
                                    playStopWaypointAudio(waypointid, audioid);
                                }

                                @Override
                                public void pauseWaypointAudio(String waypointid, String audioid) {
                                    RouteNavigationActivity3.this.pauseWaypointAudio(waypointid, audioid);
                                }

                                @Override
                                public void playWaypointAudio(String waypointid, String audioid) {
                                    RouteNavigationActivity3.this.playWaypointAudio(waypointid, audioid);
                                }

                                @Override
                                public void seekWaypointAudioTo(int msec, String audioid) {
                                    if (mService != null && mBound) {
                                        mService.seekWaypointAudioTo(msec);
                                    }
                                }

                                @Override
                                public boolean boundedToService() {
                                    return mService != null && mBound;
                                }

                                @Override
                                public int waypointAudioDuration() {
                                    if (mService != null && mBound) {
                                        return mService.waypointAudioDuration();
                                    }
                                    return -1;
                                }

                                @Override
                                public int waypointAudioCurrentPosition() {
                                    if (mService != null && mBound) {
                                        return mService.waypointAudioCurrentPosition();
                                    }
                                    return -1;
                                }

                                @Override
                                public boolean isWaypointPlaying(String fileid) {
                                    if (mService != null && mBound) {
                                        return mService.isWaypointPlaying(fileid);
                                    }
                                    return false;
                                }
                            },
                            mFreeRide, mService.getPurchasedWaypointsIDS(),
                            showNearest);

            // Views cached for the target layout are cleared before it is refilled.
            adapter.clearCachedViews(targetListWaypoints);

            // The free-ride main list shows only the nearest waypoint; the other lists, and the
            // main list on a route, get the full adapter.
            if (isMainList && mFreeRide) {
                // show only nearest waypoint instead of full list
                if (mService.getNearestWaypoint() != null) {
                    setWaypointFromAdapterToList(adapter, mService.getNearestWaypoint().waypoint, targetListWaypoints);
                }
            } else {
                setAdapterToList(adapter, targetListWaypoints);
                if (isMainList) {
                    showHideAllWaypoints(mNextWaypoint, mAllshowed);
                }
            }


            // Clearing the flag lets availability refreshes run again.
            buildWaypointsAudioPlayerListViewInProgress = false;
            appendDebugMessage("setting buildWaypointsAudioPlayerListViewInProgress: false;"
                    + " (" + caller + ") adaptercount=" + adapter.getCount() + " , targetListWaypoints.count=" + targetListWaypoints.getChildCount());

        }
        return adapter;
    }


    /**
     * Replaces the layout's content with the single view of the given waypoint; a waypoint missing
     * from the adapter leaves the layout empty and logs the adapter contents.
     */
    private void setWaypointFromAdapterToList(WaypointsNavigationAdapter adapter, RideWithMeWaypoint waypoint, LinearLayout targetListWaypoints) {

        if (waypoint == null || adapter == null) {
            return;
        }

        targetListWaypoints.removeAllViews();
        adapter.releaseAdsViews(targetListWaypoints);

        int position = adapter.findPositionOfWaypoint(waypoint.id);

        if (position >= 0) {
            targetListWaypoints.addView(adapter.getView(position, null, null));
        } else {
            appendDebugMessage("ERROR, " + waypoint.getNameLocalShort() + " not found in the adapter (size=" + adapter.getCount() + ") = " + adapter.returnItemsAsString());
        }

    }

    /**
     * Fills the layout in adapter order; ad positions get the ad view for non-premium users and a
     * normal item view otherwise.
     */
    private void setAdapterToList(WaypointsNavigationAdapter adapter, LinearLayout targetListWaypoints) {
        if (adapter == null) {
            return;
        }

        targetListWaypoints.removeAllViews();
        adapter.releaseAdsViews(targetListWaypoints);


        for (int i = 0; i < adapter.getCount(); i++) {

            boolean isAds = adapter.isAds(i);
            if (isAds && !MyApplication.isPremiumSubscriptionPurchased()) {
                View adsView = adapter.getAdsView(RouteNavigationActivity3.this);

                targetListWaypoints.addView(adsView);
            } else {
                View view = adapter.getView(i, null, null);
                try {
                    // addView throws IllegalStateException for a view that already has a parent;
                    // that item is skipped and an analytics event is logged.
                    targetListWaypoints.addView(view);
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("freeride", mFreeRide);
                    mFirebaseAnalytics.logEvent("crash_nav_waypoints", bundle);

                }
            }
        }
    }

    private void buildTakeABreakWaypointsListView() {
    }

    private void clearCachesForDebugMode() {
    }

    /**
     * Info text for direction markers: the title shows the path distance and the snippet is the
     * path's HTML reduced to plain text.
     */
    public class FormatterSimple implements IGDFormatter {


        @Override
        public String getTitle(GDPath path) {

            return "Distance :" + path.getDistance();
        }

        @Override
        public String getSnippet(GDPath path) {

            Spanned html = Html.fromHtml(path.getHtmlText());

            return html.toString();
        }

        @Override
        public boolean isInfoWindows() {
            return true;
        }

        @Override
        public void setContents(Marker marker, GDirection gDirection, GDLegs gdLegs, GDPath gdPath) {
        }
    }

    /**
     * Shows the next showcase tip once the previous one has been hidden
     */
    private class ShowNextShowcaseListener implements OnShowcaseEventListener {

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            mReadyToShowNextShowcase = true;
            showShowCaseTips(mLastViewPagerPage);
        }

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        }
    }


    /**
     * Null target views are skipped; the picture is taken from image, then imageh, then the
     * default cover. For example, an empty image with a readable imageh shows imageh.
     */
    private void FillNextWaypointInfo(RideWithMeRoute routedef, RideWithMeWaypoint waypoint, TextView txtName, ImageView imgCover, ImageView imgCoverHorizontal, ImageView imgCoverWaypointVertical, TextView txtDescription) {

        boolean setUpAsDefaultIfPicturesNotFound = true;

        if (txtName != null) {
            if (waypoint == null) {
                txtName.setText(R.string.koniec_trasy);
            } else {
                txtName.setText(waypoint.getNameLocal());
            }
        }
        if (txtDescription != null) {
            if (waypoint == null) {
                txtDescription.setText("");
            } else {
                // A null description text shows as an empty string.
                txtDescription.setText(waypoint.getDescriptionLocal().desc != null ? waypoint.getDescriptionLocal().desc : "");
            }
        }

        boolean imageFound = false;
        if (waypoint != null && waypoint.image != null && !waypoint.image.isEmpty()) {
            // Image bytes are read from the route's stored files under the route id; empty or
            // missing bytes fall through to the next source.
            byte[] imageLoad = FileHelper.readBufferFrom(this, routedef.id, waypoint.image);
            if (imageLoad != null && imageLoad.length > 0) {
                imageFound = true;
                Bitmap bm = BitmapFactory.decodeByteArray(imageLoad, 0, imageLoad.length);
                if (imgCover != null) {
                    imgCover.setImageBitmap(bm);
                }
                if (imgCoverHorizontal != null) {
                    imgCoverHorizontal.setImageBitmap(bm);
                }
                if (imgCoverWaypointVertical != null) {
                    imgCoverWaypointVertical.setImageBitmap(bm);
                }

            }
        }

        if (imageFound == false) {
            if (waypoint != null && waypoint.imageh != null && !waypoint.imageh.isEmpty()) {
                byte[] imageLoad = FileHelper.readBufferFrom(this, routedef.id, waypoint.imageh);
                if (imageLoad != null && imageLoad.length > 0) {
                    imageFound = true;
                    Bitmap bm = BitmapFactory.decodeByteArray(imageLoad, 0, imageLoad.length);
                    if (imgCover != null) {
                        imgCover.setImageBitmap(bm);
                    }
                    if (imgCoverHorizontal != null) {
                        imgCoverHorizontal.setImageBitmap(bm);
                    }
                    if (imgCoverWaypointVertical != null) {
                        imgCoverWaypointVertical.setImageBitmap(bm);
                    }

                }
            }
        }

        // A null waypoint also ends here and gets the default cover.
        if (imageFound == false) {
            if (setUpAsDefaultIfPicturesNotFound == true) {
                if (imgCover != null) {
                    imgCover.setImageResource(R.drawable.defaultcover);
                }
                if (imgCoverHorizontal != null) {
                    imgCoverHorizontal.setImageResource(R.drawable.defaultcover);
                }
                if (imgCoverWaypointVertical != null) {
                    imgCoverWaypointVertical.setImageResource(R.drawable.defaultcover);
                }
            }


        }

    }

}
