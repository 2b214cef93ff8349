/*
 * Runs navigation along a route of waypoints as an Android service. GPS fixes, or a timer-driven
 * replay of stored history records, all go through processNewLocationRequest. It picks the nearest
 * and next-after waypoints, executes waypoints within their accuracy radius, recomputes progress
 * and logs the fix. Executing a waypoint records statistics and plays or queues its audio through
 * one shared MediaPlayer under transient audio focus; in route mode it also requests directions
 * for the waypoints still ahead. In free-ride mode waypoints also come from a local cache and from
 * periodic server searches; these are merged into the route and announced through local
 * broadcasts. setNewRouteDef has to run before navigation starts, because most paths read the
 * route, executed sets and purchased SKUs it creates, and finalizeServiceWork tears that state
 * down again.
 */
package eu.cylavio.ridewithme.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.base.Joiner;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.FilteringResults;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.NavigationProgress;
import eu.cylavio.ridewithme.common.NearestWaypoint;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.common.SortStruct;
import eu.cylavio.ridewithme.common.filters.CategoriesFilter;
import eu.cylavio.ridewithme.common.filters.LocationDistanceFilter;
import eu.cylavio.ridewithme.databases.FreeRideWaypointsCache;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase;
import eu.cylavio.ridewithme.databases.MyWaypointsHistoryDatabase;
import eu.cylavio.ridewithme.helpers.AudioHelper;
import eu.cylavio.ridewithme.helpers.FileHelper;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.helpers.NavigationHelper;
import eu.cylavio.ridewithme.helpers.NotificationHelper;
import eu.cylavio.ridewithme.map.utils.direction.DCACallBack;
import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;
import eu.cylavio.ridewithme.tasks.FreeRideCacheCheckForNewWaypointsVersionsTask;
import eu.cylavio.ridewithme.tasks.NavigationStartTask;
import eu.cylavio.ridewithme.tasks.SearchForWaypointsTaskResult;
import eu.cylavio.ridewithme.tasks.SearchWaypointsTask;
import eu.cylavio.ridewithme.tasks.StatsWaypointExecutionTask;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

public class RouteNavigationService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so isInstanceCreated reports whether a service
     * object exists in this process. checkServiceRunning asks the system instead.
     */
    private static RouteNavigationService instance=null;

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Walks every running service the ActivityManager reports (Integer.MAX_VALUE lifts the count
     * limit) and matches on the fully qualified class name written as a literal, so moving or
     * renaming this class without updating that string makes it return false.
     */
    public static boolean checkServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("eu.cylavio.ridewithme.activity.RouteNavigationService".equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Raw-resource URIs built in onCreate. The ring sound precedes automatic waypoint audio, and
     * the look-around sound is played for executed waypoints that have no audio of their own.
     */
    private Uri mRingUri;
    private Uri mLookAroundUri;


    public static final String TAG="RouteNavigationService";
    private RideWithMeRoute mRoute;
    /**
     * Handed to the route by filterWaypoints; a null value is passed through to the route
     * unchanged.
     */
    private CategoriesFilter mCategoriesFilter=null;
    private RouteMode mRouteMode=RouteMode.bicycling;
    private boolean mFreeRideMode;
    private MyRoutesHistoryDatabase mRouteHistory;
    private MyRoutesHistoryDetailsDatabase mHistoryDetailsDatabase;
    private MyWaypointsHistoryDatabase myWaypointsHistory;

    private static final String CHANNEL_ID = "ridewithme-notification-channel";
    /**
     * Minimum time between GPS updates in milliseconds (10 s). The minimum distance requested is
     * 0, so movement filtering is done by the 5 m check in processNewLocationRequest.
     */
    private static final long CURRENT_LOCATION_LISTENER_DELAY0 = 10000L;
    private static final int NOTIFICATION_ID = 1000;
    public LocationManager locationManager;
    public LocationListener listenerGPS;
    private NotificationManager mNotifyMgr;

    /**
     * mMediaPlayer holds whichever invitation or waypoint message is current and is replaced for
     * every new message; the ring and look-around players are created lazily and reused. All three
     * are released in finalizeServiceWork.
     */
    private MediaPlayer mMediaPlayerRing;
    private MediaPlayer mMediaPlayer;
    private MediaPlayer mMediaPlayerLookWorkaround;

    /**
     * Last fix accepted past the 5 m filter. Setting it to null via resetLastProcessedLocation
     * forces the next fix through, and while it is null the search timer and the cache loader have
     * no centre to work from.
     */
    private Location lastProcessedLocation;
    /**
     * Nearest waypoint used for navigation, never a hidden one; mNearestWaypointAfter is looked up
     * with a minimum distance 2 m beyond it. Both come from GeoHelper.findNearestWaypoint with the
     * executed-ID set passed in.
     */
    private NearestWaypoint mNearestWaypoint;
    private NearestWaypoint mNearestWaypointAfter;
    private boolean invitationPlayed = false;
    private Location firstProcessedLocation;
    /**
     * Last executed visible and hidden waypoints with their execution times in milliseconds;
     * together they throttle repeated execution of the same hidden waypoint and pick the target of
     * the progress calculation.
     */
    private RideWithMeWaypointOrdered mLastExecutedWaypoint;
    private RideWithMeWaypointOrdered mLastExecutedHiddenWaypoint;
    private NavigationProgress mLastNavigationProgressCalculation;
    /**
     * Only non-hidden waypoints are added to these sets. The ID set feeds the nearest-waypoint
     * search, canPlayAudioForWaypoint and allPointsExecuted; the object set feeds the route
     * progress percentage and the next-waypoint lookups. Both are null before setNewRouteDef and
     * after finalizeServiceWork.
     */
    private HashSet<RideWithMeWaypointOrdered> executedWaypoints;
    private HashSet<String> executedWaypointsIDS;

    /**
     * Exposed through getLastExecutedWaypoint and set alongside the executed sets, only for
     * visible waypoints.
     */
    private RideWithMeWaypointOrdered lastExecutedWaypoint;
    /**
     * mWaypointDirections covers all visible waypoints in route mode and is an empty map in
     * free-ride mode. mNotVisitedWaypointDirections covers the waypoints left after the first
     * execution, and calculateRemainingDistanceWithTime prefers it whenever it is non-null.
     */
    private HashMap<String, List<GDirection>> mWaypointDirections;
    private HashMap<String, List<GDirection>> mNotVisitedWaypointDirections;
    private ArrayList<RideWithMeWaypointOrdered> mNotVisitedWaypoints;

    /**
     * Cache for calculateRemainingDistanceWithTime: the summed leg distance and time before the
     * current next-point leg is added, keyed by calcDirectionsHash. The hash starts empty, and
     * calcDirectionsHash always returns at least the size and an underscore, so the first call
     * always computes.
     */
    private DistanceTime mLastRemainingDistanceWithTimeResultNotAdjusted;
    private String mLastCalculateRemainingDistanceWithTimeHash="";

    private String mLoggedEmail;

    /**
     * FIFO of waypoint messages that arrived while another waypoint message was playing; the
     * completion listener in playVoiceMessage drains it. playingAudioId is the audio id most
     * recently granted focus, and playWaypointAudioFromUI compares against it to decide between
     * resuming and reloading.
     */
    private LinkedList<AudioQueueItem> audioQueue=new LinkedList<>();
    private String playingAudioId;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Row id returned by createNewRouteHistory. While it is 0, per-fix logging and the end-time
     * update are skipped.
     */
    private int loggingHistoryId=0;
    /**
     * True from startNavigation (each onStartCommand) until finalizeServiceWork; reported through
     * isRunning.
     */
    private boolean mStarted=false;
    private boolean voiceOn=true;
    private boolean zoomingToMyLocation=false;
    private boolean zoomedAtLeastOnceToMyLocation=false;
    /**
     * True while mMediaPlayer holds the invitation rather than a waypoint message; it is set each
     * time playVoiceMessage starts a player. Because both kinds share one player, every position,
     * duration, seek and pause method checks this flag to tell which kind it is acting on.
     */
    private boolean invitationAudioLoadedRightNow;
    private long lastExecutedWaypointTimestamp=0;
    private long lastExecutedHiddenWaypointTimestamp=0;
    /**
     * Set just before each directions request and passed with it to
     * GeoHelper.recalculateDirections.
     */
    private long mLastDirectionsRequestTimestamp=0;
    private FreeRideWaypointsCache mFreeRideWaypointsCache;
    /**
     * mSearchWaypointsTask is the latest server search, and while it is RUNNING or PENDING
     * non-forced searches are skipped. mTimerSearchNewWaypoints repeats the search every 5
     * minutes. mTimerScheduleHiddenWaypointsRequestor retries every 15 s until that periodic timer
     * can be created.
     */
    private AsyncTask<String,Void,SearchForWaypointsTaskResult> mSearchWaypointsTask;
    private Timer mTimerSearchNewWaypoints;
    private Timer mTimerScheduleHiddenWaypointsRequestor;
    /**
     * Centre of the last requested search; any fix 2500 m or more away from it triggers a new
     * search.
     */
    private LatLng mSearchNewWaypointsLocation;
    /**
     * Union of the areas already requested from the server in free-ride mode. It is persisted to
     * shared preferences and restored in onCreate, subject to a 24-hour reset.
     */
    private LatLngBounds mFreeRideBounds;
    private BillingClient mBillingClient;
    /**
     * Purchased in-app SKUs. playVoiceMessage refuses commercial audio unless "commercial_" plus
     * the waypoint's system code is in this set.
     */
    private HashSet<String> mPurchasedSkus;

    /**
     * Records that playback was paused by a transient focus loss, so that a later focus gain
     * resumes it.
     */
    private boolean mPlayOnAudioFocus = false;
    /**
     * Permanent loss abandons focus and pauses without any later resume. Transient loss pauses and
     * marks for resume only if something was playing. A duck request lowers the volume through
     * AudioHelper. Gain resumes a marked pause, or otherwise restores normal volume if audio is
     * playing, and always clears the mark.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            sendDebugInfo("onAudioFocusChange: " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAudioManager.abandonAudioFocus(afChangeListener);
                mPlayOnAudioFocus = false;
                mediaPlayerPause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if(isPlaying()){
                    mPlayOnAudioFocus = true;
                    mediaPlayerPause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                AudioHelper.setVolumeDuck(mMediaPlayer, mAudioManager);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (mPlayOnAudioFocus && !isPlaying()) {
                    mediaPlayerPlay();
                } else if(isPlaying()){
                    AudioHelper.setVolumeNormal(mMediaPlayer);
                }
                mPlayOnAudioFocus = false;
            }
        }
    };

    private void mediaPlayerStop() {
        mMediaPlayer.stop();
    }

    /**
     * Null-guarded because focus callbacks can arrive when no message has been loaded yet or after
     * finalizeServiceWork has released the player.
     */
    private void mediaPlayerPause() {
        if(mMediaPlayer!=null)
            mMediaPlayer.pause();
    }

    private void mediaPlayerPlay() {
        if(mMediaPlayer!=null)
            mMediaPlayer.start();
    }

    AudioManager mAudioManager;

    /**
     * STARTED means focus was granted and a local file was handed to the player. DOWNLOADING means
     * a resource download was launched and playback will start from its callback. FAILED covers
     * missing ids, unpurchased commercial audio, denied focus and a missing file whose waypoint is
     * not in the route.
     */
    private enum VoicePlayStatus {
        STARTED,
        DOWNLOADING,
        FAILED
    }

    /**
     * Uses the application context, because a Service's own base context is not attached yet while
     * its constructor runs.
     */
    public RouteNavigationService() {
        mAudioManager = (AudioManager) MyApplication.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Stores the filter and applies it at once; if no route is set yet, the filter is only stored.
     */
    public void setCategoriesFilter(CategoriesFilter filter){
        mCategoriesFilter = filter;
        filterWaypoints();
    }

    /**
     * The route reports which waypoint IDs the filter added and removed. A null result means no
     * broadcast, otherwise listeners get previous size 0, the current size and both ID lists.
     */
    private void filterWaypoints(){
        if(mRoute!=null){
            FilteringResults res = mRoute.applyWaypointsFilter(mCategoriesFilter);
            if(res!=null)
                notifyWaypointsChanged(0, mRoute.getWaypointsSize(), res.added, res.removed);
        }
    }

    public boolean isFreeRideMode(){
        return mFreeRideMode;
    }

    public void setNavigationMode(RouteMode routeMode){
        mRouteMode = routeMode;
    }

    public RouteMode getRouteMode(){
        return mRouteMode;
    }

    /**
     * A map-supplied fix takes the same path as a GPS fix. If a visible waypoint was executed, the
     * fix is processed a second time after clearing lastProcessedLocation, since the 5 m filter
     * would otherwise drop the identical fix. The second pass recomputes nearest and next-after
     * with the waypoint now executed, and then the UI is asked to determine the next waypoint. In
     * simulator mode map fixes are ignored, so the replay is the only source.
     */
    public void processLocationFromTheMap(Location location) {
        if(useSimulator())
            return;
        boolean forceRecalculateNextAfter = processNewLocationRequest(location, true, true);
        sendDebugInfo("processLocationFromTheMap, forceRecalculateNextAfter = " + forceRecalculateNextAfter);
        if (forceRecalculateNextAfter) {
            resetLastProcessedLocation();
            processNewLocationRequest(location, true, true);
            determineNextWaypointNotification();
        }
    } //processLocationFromTheMap

    /**
     * Resets all per-route state. Order matters: the history log and the directions request both
     * read mRoute, and the free-ride cache must exist before loadWaypointsFromCache. That call
     * returns early while no fix has been accepted; in that case the first accepted fix loads the
     * cache from processNewLocationRequest.
     */
    public void setNewRouteDef(RideWithMeRoute route, boolean freeRideMode, RouteMode routeMode){
        mRoute = route;
        mRouteMode = routeMode;
        mFreeRideMode = freeRideMode;

        if(mFreeRideMode)
            mFreeRideWaypointsCache=new FreeRideWaypointsCache(this);

        mRoute.buildThumbs(this);

        mNearestWaypoint = null;
        mNearestWaypointAfter = null;
        // The old sets are cleared before being replaced, so any caller still holding the set
        // returned by getExecutedWaypointsIDS sees it empty rather than holding IDs from the
        // previous route.
        if(executedWaypoints!=null) executedWaypoints.clear();
        if(executedWaypointsIDS!=null) executedWaypointsIDS.clear();
        lastExecutedWaypoint=null;
        if(mPurchasedSkus!=null) mPurchasedSkus.clear();

        executedWaypoints = new HashSet<>();
        executedWaypointsIDS = new HashSet<>();
        mPurchasedSkus = new HashSet<>();
        // Cleared so that postNavigationStarted plays the new route's invitation.
        invitationPlayed=false;

        openNewHistoryLog();

        // In free-ride mode an empty directions map makes calculateRemainingDistanceWithTime
        // report the next point as the finish. Route mode requests directions for all visible
        // waypoints asynchronously, and progress stays without route totals until they arrive.
        if(mFreeRideMode)
            mWaypointDirections = new HashMap<String, List<GDirection>>();
        else
            recreateDirectionsForAllWaypoints();

       rebuildBillingClient();
       mAudioManager = (AudioManager) MyApplication.context.getSystemService(Context.AUDIO_SERVICE);
       // Sent with every statistics task started from this service.
       mLoggedEmail = MapsActivityHelper.myProfile.getSavedDisplayEmail(this);

        loadWaypointsFromCache(false);
    } //setNewRouteDef

    /**
     * Ends any previous billing connection before building a new client. Purchase updates go
     * straight to checkWaypointsPurchases(list), and a successful setup runs the owned-purchase
     * query once.
     */
    private void rebuildBillingClient() {
        if(mBillingClient != null)
            releaseBillingClient();
        mBillingClient = BillingClient.newBuilder(MyApplication.context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        checkWaypointsPurchases(purchases);
                    }
                }).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    checkWaypointsPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Builds identifiers for every commercial waypoint: both variants when the premium
     * subscription is active, otherwise only the non-premium one. The list only decides whether to
     * query at all (no commercial waypoints, no query) and supplies its first entry to the warning
     * log. The actual query is a synchronous request for all owned INAPP purchases.
     */
    private void checkWaypointsPurchases() {
        if(mRoute==null) return;

        List<String> list = new ArrayList<>();
        for(RideWithMeWaypointOrdered wp : mRoute.getWaypoints()){
            if(!wp.isCommercial()) continue;
            if(MyApplication.isPremiumSubscriptionPurchased()) {
                list.add(wp.getenerateInAppIdentifier(false));
                list.add(wp.getenerateInAppIdentifier(true));
            }else{
                list.add(wp.getenerateInAppIdentifier(false));
            }
        }

        if(list.isEmpty()) return;

        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Unsuccessful query for type: " + list.get(0)
                    + ". Error code: " + result.getResponseCode());
            sendDebugInfo("checkWaypointsPurchases FAILED");
        } else {
            sendDebugInfo("checkWaypointsPurchases OK");
            checkWaypointsPurchases(result.getPurchasesList());
        }
    }

    /**
     * Only purchases in PURCHASED state count, and only the first SKU of each is recorded. The set
     * only grows here. Afterwards a waypoints-changed broadcast with equal sizes and no ID lists
     * is sent, so listeners refresh what is unlocked; that same call also recomputes progress.
     */
    private void checkWaypointsPurchases(List<Purchase> purchases) {
        for(Purchase p : purchases){
            if(p.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            String sku="";
            if(!p.getSkus().isEmpty()){
                sku = p.getSkus().get(0);
            }
            if(!mPurchasedSkus.contains(sku)){
                mPurchasedSkus.add(sku);
            }
        }

        notifyWaypointsChanged(mRoute.getWaypointsSize(), mRoute.getWaypointsSize(), (List<String>)null, null);
    }

    private void releaseBillingClient() {
        if(mBillingClient!=null)
            mBillingClient.endConnection();
        mBillingClient=null;
    }

    /**
     * Creates the route-history row with the start time in seconds, the route id and the route as
     * JSON. The returned id is later used for the end time, the visited count and each logged fix.
     * It also opens the details and waypoint-history databases used per fix and per execution.
     */
    private void openNewHistoryLog() {
        this.mRouteHistory=new MyRoutesHistoryDatabase(this);
        loggingHistoryId = mRouteHistory.createNewRouteHistory(System.currentTimeMillis() / 1000L, mRoute.id, mRoute.toJsonString());
        mHistoryDetailsDatabase = new MyRoutesHistoryDetailsDatabase(this);
        myWaypointsHistory = new MyWaypointsHistoryDatabase(this);
    }

    /**
     * Runs on every onStartCommand. It shows the "calculating" notification, plays the invitation
     * once per route and starts the periodic waypoint search. If that search cannot start yet
     * because there is no fix or no route, it falls back to the 15-second retry timer.
     */
    private void startNavigation(){
        sendDebugInfo("startNavigation");
        mStarted=true;
        prepareNotificationTopBar(getString(R.string.text_calculating), getString(R.string.text_calculating), null);
        postNavigationStarted();
        if(!recreateSearchNewWaypointsTimer()) {
            sendDebugInfo("recreateSearchNewWaypointsTimer = FALSE ");
            scheduleSearchNewWaypointsTimer();
        }

        // In simulator mode the replay starts after 6000 ms and emits a record every 500 ms,
        // unless it is already running.
        if(useSimulator() && !((MyLocationSimulator)listenerGPS).isStarted()) {
            ((MyLocationSimulator) listenerGPS).startSimulation(6000L, 500);
        }//if

    }//startNavigation

    /**
     * One-shot timer firing after 15000 ms on the Timer's own thread. Each failed attempt
     * reschedules by replacing this timer; a success cancels it, so at most one retry timer exists
     * at a time.
     */
    private void scheduleSearchNewWaypointsTimer() {
        if(mTimerScheduleHiddenWaypointsRequestor!=null) {
            mTimerScheduleHiddenWaypointsRequestor.cancel();
            mTimerScheduleHiddenWaypointsRequestor = null;
        }
        mTimerScheduleHiddenWaypointsRequestor = new Timer();
        mTimerScheduleHiddenWaypointsRequestor.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     if(!recreateSearchNewWaypointsTimer()){
                                         sendDebugInfo("recreateSearchNewWaypointsTimer(TIMER) = FALSE ");
                                         scheduleSearchNewWaypointsTimer();
                                     }else{
                                         sendDebugInfo("recreateSearchNewWaypointsTimer(TIMER) = TRUE (already scheduled)");
                                         // Cancelling from inside its own task is allowed by
                                         // java.util.Timer: the running task finishes and no
                                         // further tasks run.
                                         mTimerScheduleHiddenWaypointsRequestor.cancel();
                                         mTimerScheduleHiddenWaypointsRequestor=null;
                                     }
                                 }
                             }, 15000);
    }

    /**
     * Always cancels the existing periodic timer first, so repeated calls never leave two running.
     * It returns false without creating a timer when there is no fix or no route. Otherwise it
     * fires at once and then every 300000 ms (5 minutes).
     */
    private boolean recreateSearchNewWaypointsTimer() {
        if(mTimerSearchNewWaypoints!=null) {
            mTimerSearchNewWaypoints.cancel();
            mTimerSearchNewWaypoints = null;
        }
        if(lastProcessedLocation==null || mRoute==null) return false;
        mTimerSearchNewWaypoints=new Timer();
        mTimerSearchNewWaypoints.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendDebugInfo("regular searchNewWaypointsProcess()");
                // Posted to the main looper so that the search, its AsyncTask and the route
                // changes happen on the main thread. lastProcessedLocation is read when the posted
                // runnable runs, not when the timer fires.
                new Handler(Looper.getMainLooper()).post(() -> searchNewWaypointsProcess(lastProcessedLocation, null));
            }
        }, 0L, 300000);
        return true;
    }

    /***
     * Loads cached free ride waypoints around the last processed location.
     * @param onMapLoadedEvent when true, the server is asked for waypoints of areas not tested yet
     */
    public void loadWaypointsFromCache(boolean onMapLoadedEvent) {
        // Free-ride only, and it needs a fix to centre the box on.
        if(!mFreeRideMode)
            return;
        if(lastProcessedLocation==null)
            return;

        long startms = System.currentTimeMillis();
        // Box corners come from GeoHelper.calculatePoint applied to the last fix with 20000 and
        // the angles 225 and 45.
        LatLng southwest = GeoHelper.calculatePoint(lastProcessedLocation.getLatitude(), lastProcessedLocation.getLongitude(), 20000, 225);
        LatLng northeast = GeoHelper.calculatePoint(lastProcessedLocation.getLatitude(), lastProcessedLocation.getLongitude(), 20000, 45);
        loadWaypointsFromCache(northeast, southwest, onMapLoadedEvent);
        long endms = System.currentTimeMillis();
        sendDebugInfo("loadWaypointsFromCache, took:" + (endms - startms) + " ms");
    }

    /**
     * Returns how many cached waypoints were found inside the box; the route's current waypoint
     * IDs are handed to the cache query. Found waypoints get a freshness check, are appended after
     * the visible waypoints and are broadcast. On a map-loaded event the tested bounds grow, and
     * an untested box triggers a server search.
     */
    public int loadWaypointsFromCache(LatLng northeast, LatLng southwest, boolean onMapLoadedEvent) {
        if(!mFreeRideMode)
            return 0;
        sendDebugInfo("Loading waypoints from cache: " + southwest.latitude + "," + southwest.longitude + "     " + northeast.latitude + "," + northeast.longitude);

        List<String> waypointIDs = mRoute.getWaypointsIDs();
        List<RideWithMeWaypoint> waypoints = mFreeRideWaypointsCache.getAll(southwest.latitude, southwest.longitude, northeast.latitude, northeast.longitude, waypointIDs);

        sendDebugInfo("Loaded " + waypoints.size() + " waypoints from cache");

        if(waypoints.size()>0){//check time stamps and update object if needed
            checkForNewWaypointsVersions(waypoints);
        }//if(waypoints.size()>0){

        if(!waypoints.isEmpty()){
            // New visible waypoints are numbered after the existing visible ones; with 7 visible
            // waypoints, the first added gets order 8.
            int index = mRoute.getNotHiddenWaypointsSafe(false).size();
            addNewWaypoints(index, null, waypoints);
            notifyWaypointsChangedEx(index, mRoute.getWaypointsSize(), waypoints, new ArrayList<RideWithMeWaypoint>());
        }

        if(onMapLoadedEvent){
            // Evaluated before mFreeRideBounds is widened below; afterwards the box would always
            // lie inside the bounds and never count as untested.
            boolean isNotTestedArea = isNotTestedArea(northeast, southwest);

            if(mFreeRideBounds==null){
                LatLngBounds.Builder bld = new LatLngBounds.Builder();
                bld.include(northeast); bld.include(southwest);
                mFreeRideBounds = bld.build();
            }else {
                mFreeRideBounds = mFreeRideBounds.including(northeast).including(southwest);
            }//if

            if (isNotTestedArea) {
                LatLngBounds.Builder bld = new LatLngBounds.Builder();
                bld.include(northeast); bld.include(southwest);
                LatLngBounds visibleBounds = bld.build();

                float [] dist=new float[1];
                Location.distanceBetween(northeast.latitude, northeast.longitude, southwest.latitude, southwest.longitude, dist);
                // The search radius is half the box diagonal, with a floor of 25 km. An 80 km
                // diagonal gives 40000 m, sent as "40km"; a 30 km diagonal gives 15000 m, which is
                // raised to 25000 m.
                float radius = dist[0]/2.0f;
                if(radius<25000)
                    radius=25000.0f;
                sendDebugInfo("map changed, requesting server for more waypoints with radius="+radius);
                // Persists the widened union, not just this box, so the next service instance can
                // skip areas requested within the reset window.
                storeLastTestedArea(mFreeRideBounds.northeast, mFreeRideBounds.southwest);
                searchNewWaypointsProcess(visibleBounds.getCenter(), 100, radius, false);
            }

        }//if(onMapLoadedEvent){

        return waypoints.size();
    } //loadWaypointsFromCache

    /**
     * Asks the cache which of the given waypoints fall under filterOlderThan with the limit 86400,
     * then sends only those to the server. Newer versions replace the cached ones and are
     * broadcast. Timestamps of every waypoint sent are refreshed even when the server returned
     * nothing. mFreeRideMode is checked again in the callback because finalizeServiceWork may have
     * ended free-ride navigation in the meantime.
     */
    private void checkForNewWaypointsVersions(List<RideWithMeWaypoint> waypoints){
        if(!mFreeRideMode)
            return;
        sendDebugInfo("checkForNewWaypointsVersions: " + waypoints.size());

        Set<String> filteredWaypointIDs = mFreeRideWaypointsCache.filterOlderThan(waypoints, 86400L);
        sendDebugInfo("checkForNewWaypointsVersions: filteredWaypointIDs:" + filteredWaypointIDs.size());
        if(filteredWaypointIDs.size()>0) {
            FilterWpsResult filteredWaypointsResult = filterWps(waypoints, filteredWaypointIDs);
            if(filteredWaypointsResult.included.size()>0){
                FreeRideCacheCheckForNewWaypointsVersionsTask task = new FreeRideCacheCheckForNewWaypointsVersionsTask(this, filteredWaypointsResult.included, new SearchForWaypointsTaskResult.SearchWaypointsTaskResultsListener() {
                    @Override
                    public void gotResults(SearchForWaypointsTaskResult results) {
                        if(results.waypoints!=null) {//new versions have been returned from the server -> save these
                            sendDebugInfo("checkForNewWaypointsVersions: new versions:" + results.waypoints.size());
                            if(mFreeRideMode && results.waypoints.size()>0) {//new versions have been returned from the server -> save these
                                mFreeRideWaypointsCache.addToCache(results.waypoints);
                                if(mRoute!=null){
                                    notifyWaypointsChangedEx(0, mRoute.getWaypointsSize(), results.waypoints, null);
                                }
                            }//if
                        }//if (results.waypoints != null) {

                        //update TS despite we did not get any new versions
                        if(mFreeRideMode)
                            mFreeRideWaypointsCache.updateTS(filteredWaypointsResult.included);
                    }
                });
                task.execute();
            }
        }//if(filteredWaypointIDs.size()>0)
    } //checkForNewWaypointsVersions

    /**
     * Splits the waypoints by whether their id is in the set, keeping input order in both lists.
     */
    private FilterWpsResult filterWps(List<RideWithMeWaypoint> waypoints, Set<String> filteredWaypointIDs) {
        FilterWpsResult res = new FilterWpsResult();
        res.included=new ArrayList<>();
        res.excluded=new ArrayList<>();

        for(RideWithMeWaypoint p:waypoints){
            if(filteredWaypointIDs.contains(p.id)){
                res.included.add(p);
            }else{
                res.excluded.add(p);
            }
        }
        return res;
    }

    /**
     * Stored as strings under the keys loadLastTestedArea reads back. commit writes synchronously
     * before returning.
     */
    private void storeLastTestedArea(LatLng northeast, LatLng southwest) {
        SharedPreferences prefs = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("freeride_mapbounds_northeast_lat1", Double.toString(northeast.latitude));
        editor.putString("freeride_mapbounds_northeast_lon1", Double.toString(northeast.longitude));
        editor.putString("freeride_mapbounds_southwest_lat1", Double.toString(southwest.latitude));
        editor.putString("freeride_mapbounds_southwest_lon1", Double.toString(southwest.longitude));
        editor.commit();
    }

    /**
     * Restores the tested bounds only when both corners are stored. A missing reset timestamp
     * defaults to 0, so the difference is the whole epoch time and the stored bounds are removed.
     * The bounds survive only if the reset timestamp is less than 24 h (86400000 ms) old.
     */
    private void loadLastTestedArea() {
        LatLng northeast=null;
        LatLng southwest=null;
        SharedPreferences prefs = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        if(prefs.contains("freeride_mapbounds_northeast_lat1") && prefs.contains("freeride_mapbounds_northeast_lon1")){
            northeast = new LatLng(Double.parseDouble(prefs.getString("freeride_mapbounds_northeast_lat1", "0")),
                                   Double.parseDouble(prefs.getString("freeride_mapbounds_northeast_lon1", "0")));
        }
        if(prefs.contains("freeride_mapbounds_southwest_lat1") && prefs.contains("freeride_mapbounds_southwest_lon1")){
            southwest = new LatLng(Double.parseDouble(prefs.getString("freeride_mapbounds_southwest_lat1", "0")),
                                   Double.parseDouble(prefs.getString("freeride_mapbounds_southwest_lon1", "0")));
        }

        Long resetTimestamp=0L;
        if(prefs.contains("freeride_mapbounds_resettimestamp")){
            resetTimestamp = prefs.getLong("freeride_mapbounds_resettimestamp", 0);
        }

        long now = System.currentTimeMillis();
        long diffMs = (now - resetTimestamp);
        if(diffMs>=24*60*60*1000){
            NavigationHelper.removeFreeRideMapBounds( this);
            northeast=null;
            southwest=null;
        }

        if(northeast!=null && southwest!=null){
            LatLngBounds.Builder bld = new LatLngBounds.Builder();
            bld.include(northeast); bld.include(southwest);
            mFreeRideBounds = bld.build();
        }
    }

    /**
     * An area counts as tested only when both corners lie inside the known bounds. Before any
     * bounds exist, every area is untested.
     */
    private boolean isNotTestedArea(LatLng northeast, LatLng southwest) {
        if(mFreeRideBounds==null)
            return true;

        return !mFreeRideBounds.contains(northeast) || !mFreeRideBounds.contains(southwest);
    }

    /**
     * Free-ride searches ask for 100 waypoints, route-mode searches for 20; a null location is
     * ignored.
     */
    private void searchNewWaypointsProcess(Location location, Float distance){
        if(location==null)
            return;
        if(mFreeRideMode) {
            searchNewWaypointsProcess(new LatLng(location.getLatitude(), location.getLongitude()), 100, distance, false);
        }else
            searchNewWaypointsProcess(new LatLng(location.getLatitude(), location.getLongitude()), 20, distance, false);
    }

    /**
     * Non-forced calls are skipped while the previous search is RUNNING or PENDING. Forced calls,
     * used for the dense-area continuation, bypass that check and replace the task reference.
     * Returns true once a search has been launched.
     */
    private boolean searchNewWaypointsProcess(LatLng location, int waypointsCount, final Float radius, boolean forced){
        if(!forced && mSearchWaypointsTask!=null && (mSearchWaypointsTask.getStatus()==AsyncTask.Status.RUNNING || mSearchWaypointsTask.getStatus()==AsyncTask.Status.PENDING)){
            sendDebugInfo("Skipping searchWaypointsTask with size=" + waypointsCount + " (task is already running)");
            return false;
        }
        if(location==null || mRoute==null)
            return false;

        progressIndicatorNotification(true);

        // Stored before the search runs, so the 2500 m check in processNewLocationRequest measures
        // from the latest requested centre even if this search returns nothing.
        mSearchNewWaypointsLocation = location;

        LocationDistanceFilter filter = new LocationDistanceFilter();
        filter.lat = location.latitude;
        filter.lon = location.longitude;
        // Converted to whole kilometres by truncation: 2600 m gives "2km" and 999 m gives "0km". A
        // null or non-positive radius gives "5km".
        if(radius!=null && radius>0)
            filter.distance = Integer.toString((int)(radius.floatValue()/1000))+"km";
        else
            filter.distance = "5km";

        final LatLng  mylocation = location;

        List<String> additionalWaypointsIds = mRoute.getWaypointsIDs();
        // Free ride searches both kinds of waypoint; route mode only looks for hidden ones around
        // the rider. Results come sorted ascending by distance from the centre.
        SearchWaypointsTask.SearchWaypointsType type = mFreeRideMode ? SearchWaypointsTask.SearchWaypointsType.BOTH : SearchWaypointsTask.SearchWaypointsType.HIDDEN_ONLY;
        SortStruct sort = new SortStruct(SortStruct.SortField.geo, filter.lat, filter.lon, SortStruct.SortOrder.asc);
        sendDebugInfo("SearchWaypointsTask: start with size=" + waypointsCount);
        mSearchWaypointsTask = new SearchWaypointsTask(null, null, null, additionalWaypointsIds,
                                                            filter, null, null, sort,
                                                            type, 0, waypointsCount,
                    new SearchForWaypointsTaskResult.SearchWaypointsTaskResultsListener() {
                        @Override
                        public void gotResults(SearchForWaypointsTaskResult results) {
                            processSearchResults(results, mylocation);
                            progressIndicatorNotification(false);
                        }
                    });
        mSearchWaypointsTask.execute();


        // In route mode each search also starts RemoveWaypointsTask, which drops route waypoints
        // more than 10000 m from the search centre.
        if(!mFreeRideMode) {    //remove waypoints from route which are farther than 10000 meters
            RemoveWaypointsTask task = new RemoveWaypointsTask(mylocation, 10000);
            task.execute();
        }

        return true;
    }

    /**
     * Empty results are only logged. New waypoints are appended after the visible ones, and
     * additionalRoute (carrying the same id) collects just the added ones so that only their
     * resources are downloaded in route mode. A purchase recheck follows because new waypoints may
     * be commercial.
     */
    private void processSearchResults(SearchForWaypointsTaskResult results, LatLng mylocation) {
        if(results.waypoints!=null && results.waypoints.size()>0) {
            if(mRoute==null)
                return;

            sendDebugInfo("SearchWaypointsTask: Received " + results.waypoints.size() + " new waypoints: (" + results.total + " in total)" + results.waypointsAsShortString());
            RideWithMeRoute additionalRoute = new RideWithMeRoute(); //in order to handle 'downloadResourcesForWaypoints'
            additionalRoute.id = mRoute.id;

            int index = mRoute.getNotHiddenWaypointsSafe(false).size();
            addNewWaypoints(index, additionalRoute, results.waypoints);
            sendDebugInfo("Total route waypoints size: " + mRoute.getWaypointsSize());
            if (mFreeRideMode) {
                mFreeRideWaypointsCache.addToCache(results.waypoints);
                // When the server has more than it returned, the remainder is requested at once;
                // total 250 with 100 returned forces a search for 150. It is forced so that the
                // running-task check cannot skip it.
                int remainingToDownload = results.total - results.waypoints.size();
                if(remainingToDownload>0 && results.total>0 && !results.waypoints.isEmpty()) {
                    sendDebugInfo("Dense waypoints, remianingToDownload= "+remainingToDownload);
                    searchNewWaypointsProcess(mylocation, remainingToDownload, null, true);
                }
            }

            notifyWaypointsChangedEx(index, mRoute.getWaypointsSize(), results.waypoints, new ArrayList<RideWithMeWaypoint>());
            if(!mFreeRideMode)
                downloadResourcesForWaypoints(additionalRoute, false);

            checkWaypointsPurchases();
        }else{
            sendDebugInfo("Received 0 new waypoints");
        }
    } //processSearchResults

    private void downloadResourcesForWaypoints(final RideWithMeRoute routeWithWaypoints, boolean mustBePlayed){
        downloadResourcesForWaypoints(routeWithWaypoints, false, false, null, null, false, false, mustBePlayed);
    }

    /**
     * Runs NavigationStartTask for the given route. Its manageButtonsVisibility callback is the
     * hook used after resources are ready. Only a single-waypoint route with play set leads to
     * playback: it is queued behind waypoint audio already playing, or played at once. The short
     * overload never plays.
     */
    private void downloadResourcesForWaypoints(final RideWithMeRoute routeWithWaypoints , boolean play, boolean isComercial, String freeRideSystemCode, String freeRideAudioPl, boolean isInvitation, boolean invokedFromUI, boolean mustBePlayed){
        NavigationStartTask task = new NavigationStartTask(null, this, routeWithWaypoints, false, RouteMode.bicycling, false, new NavigationStartTask.NavigationStartTaskListener() {
            @Override
            public void manageButtonsVisibility(boolean callerIsRouteNavigation) {
                if(play && routeWithWaypoints.getWaypointsSize()==1) {
                    if(isPlayingWaypointAudio()){
                        RideWithMeWaypointOrdered wp = routeWithWaypoints.getWaypoint(0);
                        audioQueue.offer(new AudioQueueItem(wp.id, freeRideAudioPl, mustBePlayed));
                        sendDebugInfo("adding audio to queue: waypoint: " + wp.getNameLocal() + ", queue size:" + audioQueue.size());
                    }else {
                        sendDebugInfo("playVoiceMessage: resources downloaded, playing audio file");
                        playVoiceMessage(routeWithWaypoints.id, routeWithWaypoints.getWaypoint(0).id, isComercial, freeRideSystemCode, freeRideAudioPl, isInvitation, invokedFromUI);
                    }
                }
            }

            @Override
            public void showCacheDownloadProgress(boolean visible) {
            }

            @Override
            public void setPreparationProgress(int percentage, String msgToProgressBar) {
            }
        });
        task.execute();
    }


    /**
     * Inactive waypoints are skipped. Visible ones get consecutive orders from index+1 and hidden
     * ones get no new order: with index 5 and inputs visible, hidden, visible, the visible ones
     * become 6 and 7. Each is also copied into additionalRoute when one is given.
     */
    private void addNewWaypoints(int index, RideWithMeRoute additionalRoute, List<RideWithMeWaypoint> listToAppend){
        Set<String> categoriesFilter=null;
        if(mRoute.getCategoriesFilter()!=null){
            categoriesFilter=mRoute.getCategoriesFilter().getCategoriesCodesAsSet();
        }

        int addedIdx=1;
        for(RideWithMeWaypoint wp:listToAppend){
            if (!wp.isActive()) continue; //skip non-active waypoints

            RideWithMeWaypointOrdered wpo = new RideWithMeWaypointOrdered();
            wpo.updateBy(wp);
            if(!wpo.isHidden()){
                wpo.order = index+addedIdx;
                addedIdx++;
            }

            mRoute.addWaypointsSafe(wpo, categoriesFilter);

            if(additionalRoute!=null)
                additionalRoute.addWaypoint(wpo, null);

        }
    }

    /**
     * Returns null when nothing is purchased. An empty set means purchases exist but none matches
     * a commercial waypoint of the current route. Either identifier variant unlocks a waypoint.
     */
    @Nullable
    public Set<String> getPurchasedWaypointsIDS() {
        if(mPurchasedSkus.isEmpty())
            return null;
        Set<String> waypointsIDS = new HashSet<>();
        for(RideWithMeWaypointOrdered wp : mRoute.getWaypoints()){
            if(!wp.isCommercial()) continue;
            if(mPurchasedSkus.contains(wp.getenerateInAppIdentifier(true)) || mPurchasedSkus.contains(wp.getenerateInAppIdentifier(false)))
                waypointsIDS.add(wp.id);
        }
        return waypointsIDS;
    }

    /**
     * Converts waypoint lists to ID lists while keeping null distinct from empty: a null list
     * omits the broadcast extra, while an empty list still adds it.
     */
    private void notifyWaypointsChangedEx2(int previousSize, int currentSize, List<RideWithMeWaypointOrdered> additionalIDList, List<RideWithMeWaypointOrdered> removedIDList) {
        List<String> additionalIDListTxt = null;
        List<String> removedIDListTxt = null;
        if(additionalIDList!=null) {
            additionalIDListTxt = new ArrayList<>();
            for(RideWithMeWaypointOrdered wp : additionalIDList){
                additionalIDListTxt.add(wp.id);
            }
        }
        if(removedIDList!=null) {
            removedIDListTxt = new ArrayList<>();
            for(RideWithMeWaypointOrdered wp : removedIDList) {
                removedIDListTxt.add(wp.id);
            }
        }
        notifyWaypointsChanged(previousSize, currentSize, additionalIDListTxt, removedIDListTxt);
    }
    private void notifyWaypointsChangedEx(int previousSize, int currentSize, List<RideWithMeWaypoint> additionalIDList, List<RideWithMeWaypoint> removedIDList) {
        List<String> additionalIDListTxt = null;
        List<String> removedIDListTxt = null;
        if(additionalIDList!=null) {
            additionalIDListTxt = new ArrayList<>();
            for(RideWithMeWaypoint wp : additionalIDList){
                additionalIDListTxt.add(wp.id);
            }
        }
        if(removedIDList!=null) {
            removedIDListTxt = new ArrayList<>();
            for(RideWithMeWaypoint wp : removedIDList) {
                removedIDListTxt.add(wp.id);
            }
        }
        notifyWaypointsChanged(previousSize, currentSize, additionalIDListTxt, removedIDListTxt);
    }

    /**
     * Before broadcasting, the last fix is processed again with execution and nearest-change
     * notification both off. Progress and nearest then reflect the new list without executing
     * anything, and without re-entering this method through the free-ride change notice. The reset
     * is needed because the same fix would otherwise fail the 5 m filter.
     */
    private void notifyWaypointsChanged(int previousSize, int currentSize, List<String> additionalIDList, List<String> removedIDList) {
        sendDebugInfo("notifyWaypointsChanged: " + previousSize + " - " + currentSize);

        //recalculate progress
        Location location = lastProcessedLocation;
        if(location!=null){ //recalculate progress bar with new waypoint
            resetLastProcessedLocation();
            processNewLocationRequest(location, false, false);
        }

        Intent intent = new Intent("action-new-action-from-service");
        intent.putExtra("action", "waypointschanged");
        intent.putExtra("previousSize", previousSize);
        intent.putExtra("currentSize", currentSize);
        if(additionalIDList!=null)
            intent.putExtra("added", Joiner.on(",").join(additionalIDList));
        if(removedIDList!=null)
            intent.putExtra("removed", Joiner.on(",").join(removedIDList));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * SimpleDateFormat is not thread-safe. sendDebugInfo is the only user and is synchronized, so
     * timer threads and the main thread never format at the same time.
     */
    static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final DateFormat dfprefix = new SimpleDateFormat("yyyyMMdd");
    /**
     * Writes to logcat and appends to a log file named by the day prefix, followed by "_" and the
     * route id when a route with an id is set.
     */
    private synchronized void sendDebugInfo(String msg){

        Date logInstantDate = new Date(System.currentTimeMillis());
        String line = df.format(logInstantDate) + "|" + msg + "\n";
        Log.v("NavigationActivity3", line);

        String logDate = dfprefix.format(logInstantDate);
        String routeID = mRoute==null || mRoute.id==null ? logDate : logDate + "_" + mRoute.id;
        FileHelper.appendToLogFile(this, routeID, line);
    }

    /**
     * Plays the invitation at most once per route, and only with voice enabled and an invitation
     * audio id present. The waypoint id is empty, so the file is looked up directly under the
     * route's cache directory.
     */
    public void postNavigationStarted(){
        if(!invitationPlayed && mRoute!=null && voiceOn && mRoute.invitation_audio_pl!=null && !mRoute.invitation_audio_pl.isEmpty()) {
            playVoiceMessage(mRoute.id, "", false, "", mRoute.invitation_audio_pl, true, false);
            sendDebugInfo("Playing invitation:" + mRoute.invitation_audio_pl);
            invitationPlayed = true;
        }
    }

    /**
     * Looks up the manager and ensures the channel on every call (creating an existing channel
     * again is harmless on Android), then shows the running-navigation notification with "Heading"
     * prefixes.
     */
    public void prepareNotificationTopBar(String currentPosition, String nextPosition, Bitmap thumb){
        mNotifyMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationHelper.createNotificationChannel(this);
        NotificationHelper.showNavigationRunningNotification(getBaseContext(), mNotifyMgr, "Heading "+currentPosition, thumb, "Heading next: "+nextPosition, this);
    }

    /**
     * Null before setNewRouteDef and after finalizeServiceWork, and empty in free-ride mode.
     */
    public HashMap<String, List<GDirection>> getWaypointDirections(){
        return mWaypointDirections;
    }

    public NavigationProgress getLastProgressInfo(){
        return mLastNavigationProgressCalculation;
    }

    public Location getLastLocation(){
        return lastProcessedLocation;
    }

    /**
     * Starts the requested audio from scratch when the player holds the invitation, holds a
     * different audio or does not exist; otherwise it resumes the loaded audio. If waypoint audio
     * is already playing, the request is queued with mustBePlayed set, so queue draining will not
     * drop it for distance. A fresh start passes requestFromUI, which suppresses the ring.
     */
    public void playWaypointAudioFromUI(String waypointid, String audioid) {
        sendDebugInfo("playWaypointAudio: " + waypointid +", audioid=" + audioid);
        if (invitationAudioLoadedRightNow || (playingAudioId == null || !playingAudioId.equals(audioid) || mMediaPlayer==null)) {
            if(isPlayingWaypointAudio()){
                audioQueue.offer(new AudioQueueItem(waypointid, audioid, true));
                sendDebugInfo("adding audio to queue from UI: waypoint: " + waypointid + ", queue size:" + audioQueue.size());
            }else {
                RideWithMeWaypointOrdered wp = mRoute.getWaypointById(waypointid);
                sendDebugInfo("playWaypointAudio: route: " + mRoute.toJsonString());
                playVoiceMessage(mRoute.id, waypointid, wp.isCommercial(), wp.systemcode, audioid, false, true);
            }
        }else{
            mediaPlayerStartWithFocus();
        }
    }


    /**
     * Pauses only when the player holds waypoint audio, and reports whether it did.
     */
    public boolean pauseWaypointAudio(String waypointid) {
        if(!invitationAudioLoadedRightNow){
            mediaPlayerPauseAbandonFocus();
            return true;
        }
        return false;
    }

    public boolean isWaypointPlaying(String waypointid) {
         return isPlayingWaypointAudio() && playingAudioId!=null && playingAudioId.equals(waypointid);
    }


    /**
     * After this the next fix passes the 5 m filter whatever its distance.
     */
    public void resetLastProcessedLocation() {
        lastProcessedLocation = null;
    }

    public RunningResult isRunning(){
        return new RunningResult(mStarted,mFreeRideMode);
    }

    public RideWithMeRoute getRoute() {
        return mRoute;
    }

    public boolean isVoiceOn(){
        return voiceOn;
    }

    public void setVoiceOff() {
        voiceOn =false;
    }

    public void setVoiceOn() {
        voiceOn=true;
    }

    public boolean isZoomedAtLeastOnceToMyLocation() {
        return zoomedAtLeastOnceToMyLocation;
    }

    public void setZoomedAtLeastOnceToMyLocation(boolean zoomedAtLeastOnceToMyLocation) {
       this.zoomedAtLeastOnceToMyLocation=zoomedAtLeastOnceToMyLocation;
    }

    public boolean isZoomingToMyLocation() {
        return zoomingToMyLocation;
    }

    public void setZoomingToMyLocation(boolean zoomingToMyLocation) {
        this.zoomingToMyLocation = zoomingToMyLocation;
    }

    /**
     * Hidden waypoints never enter the executed-ID set, so this returns false for them.
     */
    public boolean canPlayAudioForWaypoint(String id){
        return executedWaypointsIDS.contains(id);
    }

    public HashSet<String> getExecutedWaypointsIDS() {
        return executedWaypointsIDS;
    }

    /**
     * Resumes the invitation if it is the loaded audio; otherwise it loads and plays it as a UI
     * request, so no ring precedes it.
     */
    public void playInvitationAudio() {
        if(invitationAudioLoadedRightNow && mMediaPlayer!=null)  {//audio has been loaded yet
            mediaPlayerStartWithFocus();
        }else{
            playVoiceMessage(mRoute.id, "", false, "", mRoute.invitation_audio_pl, true, true);
            sendDebugInfo("Playing invitation(2):" + mRoute.invitation_audio_pl);
        }
    }

    public void pauseInvitationAudio() {
        if (invitationAudioLoadedRightNow) {
            mediaPlayerPauseAbandonFocus();
        }
    }

    /**
     * These predicates split one shared player by invitationAudioLoadedRightNow; isPlaying ignores
     * which kind is loaded.
     */
    public boolean isPlayingInvitationAudio() {
        return mMediaPlayer!=null && mMediaPlayer.isPlaying() && invitationAudioLoadedRightNow;
    }

    public boolean isPlayingWaypointAudio() {
        return mMediaPlayer!=null && mMediaPlayer.isPlaying() && !invitationAudioLoadedRightNow;
    }

    public boolean isPlaying() {
        return mMediaPlayer!=null && mMediaPlayer.isPlaying();
    }

    /**
     * Returns -1 when there is no player or it holds waypoint audio, and 0 when the player rejects
     * the query with IllegalStateException. The same convention holds for the waypoint-position
     * and both duration methods.
     */
    public int invitationCurrentPosition() {
        if (invitationAudioLoadedRightNow && mMediaPlayer!=null) {//audio has been loaded yet
            try {
                return mMediaPlayer.getCurrentPosition();
            }catch(IllegalStateException e){
                e.printStackTrace();
                sendDebugInfo("ERROR: getCurrentPosition()=" + e.getLocalizedMessage());
                return 0;
            }
        }
        return -1;
    }

    public int waypointAudioCurrentPosition() {
        if (!invitationAudioLoadedRightNow && mMediaPlayer!=null) {//audio has been loaded yet
            try {
                return mMediaPlayer.getCurrentPosition();
            }catch(IllegalStateException e){
                e.printStackTrace();
                sendDebugInfo("ERROR: getCurrentPosition()=" + e.getLocalizedMessage());
                return 0;
            }
        }
        return -1;
    }

    public int invitationDuration() {
        if (invitationAudioLoadedRightNow && mMediaPlayer!=null) {//audio has been loaded yet
            try {
                return mMediaPlayer.getDuration();
            }catch(IllegalStateException e){
                e.printStackTrace();
                sendDebugInfo("ERROR: invitationDuration()=" + e.getLocalizedMessage());
                return 0;
            }
        }
        return -1;
    }

    public int waypointAudioDuration() {
        if (!invitationAudioLoadedRightNow && mMediaPlayer!=null) {//audio has been loaded yet
            try {
                return mMediaPlayer.getDuration();
            }catch(IllegalStateException e){
                e.printStackTrace();
                sendDebugInfo("ERROR: waypointAudioDuration()=" + e.getLocalizedMessage());
                return 0;
            }
        }
        return -1;
    }


    /**
     * Seeks only when the loaded audio is the invitation; the waypoint variant below mirrors it.
     */
    public void seekInvitationAudioTo(int progressMs) {
        if(invitationAudioLoadedRightNow)//audio has been loaded yet
            mMediaPlayer.seekTo(progressMs);
    }

    public void seekWaypointAudioTo(int progressMs) {
        if(!invitationAudioLoadedRightNow)//audio has been loaded yet
            mMediaPlayer.seekTo(progressMs);
    }

    /**
     * Lets clients bound in the same process reach this service object directly through
     * getService, which is package-private.
     */
    public class LocalBinder extends Binder {
        RouteNavigationService getService() {
            return RouteNavigationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent){
        return mBinder;
    }

    /**
     * Performs the same teardown as onDestroy but leaves the service alive, so a later
     * setNewRouteDef and start can reuse it.
     */
    public void interruptServiceWork(){
        finalizeServiceWork();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        instance=null;
        finalizeServiceWork();
    }

    /**
     * Records the end time in seconds when a history log is open, stops GPS updates, cancels both
     * timers, hides the notification, releases the three players and clears per-route state.
     * Collections are set to null, so code that reads them after teardown sees null rather than
     * stale data.
     */
    private void finalizeServiceWork() {
        sendDebugInfo("finalizeServiceWork");
        mStarted=false;
        if(mRouteHistory!=null && loggingHistoryId>0) {
            mRouteHistory.updateRouteEndtime(loggingHistoryId, System.currentTimeMillis() / 1000L);
        }
        loggingHistoryId=0;

        if(locationManager!=null)
            locationManager.removeUpdates(listenerGPS);

        //the waypoint search timers end with the navigation (else they re-arm every 15 s for good)
        if(mTimerScheduleHiddenWaypointsRequestor!=null) mTimerScheduleHiddenWaypointsRequestor.cancel();
        mTimerScheduleHiddenWaypointsRequestor=null;
        if(mTimerSearchNewWaypoints!=null) mTimerSearchNewWaypoints.cancel();
        mTimerSearchNewWaypoints=null;

        NotificationHelper.hideNavigationRunningNotification(this, mNotifyMgr, this);

        if(mMediaPlayer!=null) mMediaPlayer.release();
        mMediaPlayer=null;

        if(mMediaPlayerRing!=null) mMediaPlayerRing.release();
        mMediaPlayerRing=null;

        if(mMediaPlayerLookWorkaround!=null) mMediaPlayerLookWorkaround.release();
        mMediaPlayerLookWorkaround=null;

        mRoute=null;
        mFreeRideMode=false;
        mNearestWaypoint=null;
        mNearestWaypointAfter=null;
        invitationPlayed=false;
        firstProcessedLocation=null;
        mLastExecutedWaypoint=null;
        mLastExecutedHiddenWaypoint=null;
        lastExecutedHiddenWaypointTimestamp=0;
        lastExecutedWaypointTimestamp=0;
        mLastNavigationProgressCalculation=null;
        resetLastProcessedLocation();

        if(executedWaypoints!=null) executedWaypoints.clear();
        executedWaypoints=null;

        if(executedWaypointsIDS!=null) executedWaypointsIDS.clear();
        executedWaypointsIDS=null;

        lastExecutedWaypoint=null;

        if(mPurchasedSkus!=null) mPurchasedSkus.clear();
        mPurchasedSkus=null;

        if(mWaypointDirections!=null) mWaypointDirections.clear();
        mWaypointDirections=null;

        if(mNotVisitedWaypoints!=null) mNotVisitedWaypoints.clear();
        mNotVisitedWaypoints=null;

        if(mNotVisitedWaypointDirections!=null) mNotVisitedWaypointDirections.clear();
        mNotVisitedWaypointDirections=null;
    }

    /**
     * Location updates are requested as soon as the service is created, before any route is set.
     * Previously tested free-ride bounds are restored so that map events do not re-request known
     * areas.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        instance=this;

        mRingUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.icq_uh_oh);
        mLookAroundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.look_around_sound);

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if(useSimulator()) {
            listenerGPS = new MyLocationSimulator();
        }else
            listenerGPS = new MyLocationListener(LocationManager.GPS_PROVIDER);
        loadLastTestedArea();
        requestLocationUpdates();
    }

    /**
     * Each start call restarts navigation. START_STICKY asks the system to recreate the service
     * after it is killed, and the recreated service receives a null intent, which this method
     * never reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startNavigation();

        return START_STICKY;
    }

    /**
     * Refreshed by updateProviderFlags whenever the GPS provider is enabled or disabled.
     */
    boolean gps_enabled=false;

    /**
     * Without location permission the SecurityException is caught and no updates arrive, so
     * navigation receives no GPS fixes; permission has to be granted before the service starts.
     */
    private void requestLocationUpdates() {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, CURRENT_LOCATION_LISTENER_DELAY0, 0.0f, listenerGPS);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception leaves the previous flag value unchanged.
     */
    private void updateProviderFlags() {
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
    }


    /**
     * Replays stored history points as Location fixes on a timer, feeding
     * processNewLocationRequest directly; real location callbacks are ignored.
     */
    public class MyLocationSimulator implements LocationListener {
        private Timer mSimuTimer;
        private int mIndex;
        private List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> mRecords;
        private MyRoutesHistoryDetailsDatabase mHistoryDb;

        private void loadFidoSimulation1(){
            mHistoryDb = new MyRoutesHistoryDetailsDatabase(RouteNavigationService.this);
            mRecords =new ArrayList<>();

            mRecords.add(mHistoryDb.createHistoryDetailsRecord(54.3540740975836, 18.656405210494995));
            mRecords.add(mHistoryDb.createHistoryDetailsRecord(54.354624313230715, 18.6562979221344));
            mRecords.add(mHistoryDb.createHistoryDetailsRecord(54.35529331551234, 18.656834363937378));
            mRecords.add(mHistoryDb.createHistoryDetailsRecord(54.355537154756774, 18.65751028060913));
            mRecords.add(mHistoryDb.createHistoryDetailsRecord(54.35585601927755, 18.658454418182373));
            mRecords.add(mHistoryDb.createHistoryDetailsRecord(54.356049837678974, 18.659892082214355));
            mIndex=0;
        }

        private void loadFarAwaySimulation() {
            mHistoryDb = new MyRoutesHistoryDetailsDatabase(RouteNavigationService.this);
            mRecords =new ArrayList<>();

            mRecords.add(mHistoryDb.createHistoryDetailsRecord(4.3540740975836, 8.656405210494995));
            mRecords.add(mHistoryDb.createHistoryDetailsRecord(4.354624313230715, 8.6562979221344));
            mRecords.add(mHistoryDb.createHistoryDetailsRecord(4.35529331551234, 8.656834363937378));
            mRecords.add(mHistoryDb.createHistoryDetailsRecord(4.355537154756774, 8.65751028060913));
        }

        /**
         * Loads history detail records between two fixed times converted to seconds. If parsing
         * fails, mRecords keeps its previous value.
         */
        private void loadSimulationFromHistory(){
            String startTimeText = "2019-03-07 16:20:00";
            String stopTimeText = "2019-03-19 17:50:00";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            mHistoryDb = new MyRoutesHistoryDetailsDatabase(RouteNavigationService.this);
            try {
                Date startdate = sdf.parse(startTimeText);
                long startTime = startdate.getTime() / 1000;

                Date stopdate = sdf.parse(stopTimeText);
                long stopTime = stopdate.getTime() / 1000;

                mRecords = mHistoryDb.search(startTime, stopTime);
                mIndex=0;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        public MyLocationSimulator() {
        }

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            updateProviderFlags();
        }

        @Override
        public void onProviderDisabled(String provider) {
            updateProviderFlags();
        }

        public boolean isStarted() {
            return mSimuTimer!=null;
        }

        /**
         * Each tick builds a fix from the next record, stamped with the current time, and runs the
         * same two-pass processing as the GPS listener, on the Timer thread rather than the main
         * thread. After the last record the timer is cancelled and cleared, so isStarted turns
         * false.
         */
        public void startSimulation(long delayMs, int periodMs){
            loadSimulationFromHistory();
            mSimuTimer = new Timer();
            mSimuTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(mIndex>=mRecords.size()){
                        mSimuTimer.cancel();
                        mSimuTimer.purge();
                        mSimuTimer=null;
                    }else {
                        if(mIndex==0)
                            sendDebugInfo("MyLocationSimulator is starting..........");

                        MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord rec = mRecords.get(mIndex);
                        Location loc = new Location("simulator");
                        loc.setLatitude(rec.lat);
                        loc.setLongitude(rec.lon);
                        loc.setAltitude(rec.alt);
                        loc.setSpeed((float) rec.speed);
                        loc.setTime(System.currentTimeMillis());

                        boolean forceRecalculateNextAfter = processNewLocationRequest(loc, true, true);
                        sendDebugInfo("MyLocationSimulator (" + mIndex + "/" + mRecords.size() + "), forceRecalculateNextAfter = " + forceRecalculateNextAfter);
                        if (forceRecalculateNextAfter) {
                            resetLastProcessedLocation();
                            processNewLocationRequest(loc, true, true);
                            determineNextWaypointNotification();
                        }
                        mIndex++;
                    }
                }
            }, delayMs, periodMs);
        }

    }

    /**
     * listenerType is stored but the provider is fixed by requestLocationUpdates.
     */
    public class MyLocationListener implements LocationListener {
        private final String listenerType;
        MyLocationListener(String provider) {
            this.listenerType=provider;
        }

        /**
         * Same two-pass handling as processLocationFromTheMap: a fix that executes a visible
         * waypoint is processed again so nearest and next-after skip that waypoint.
         */
        @Override
        public void onLocationChanged(Location location) {
            boolean forceRecalculateNextAfter = processNewLocationRequest(location, true, true);
            sendDebugInfo("MyLocationListener, forceRecalculateNextAfter = " + forceRecalculateNextAfter);
            if(forceRecalculateNextAfter) {
                resetLastProcessedLocation();
                processNewLocationRequest(location, true, true);
                determineNextWaypointNotification();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { updateProviderFlags(); }

        @Override
        public void onProviderDisabled(String provider) { updateProviderFlags(); }
    }


    /**
     * Central per-fix step. It optionally triggers a new search, drops fixes under 5 m from the
     * last one, updates the nearest waypoints and notification, executes waypoints in range,
     * recomputes and broadcasts progress, and logs the fix. Returns true only when a visible
     * waypoint was executed, which tells callers to run a second pass.
     */
    private boolean processNewLocationRequest(Location location, boolean executeWaypoints, boolean notifyNearestChange) {
        sendDebugInfo("---------- processNewLocationRequest:(" + location.getProvider() + "):" + location.getLatitude() + " , " + location.getLongitude());
        if(mSearchNewWaypointsLocation!=null) {//do we have populated list with new waypoints around last 'search' location, compare it with current location
            float[] distance = new float[1];
            Location.distanceBetween(mSearchNewWaypointsLocation.latitude, mSearchNewWaypointsLocation.longitude, location.getLatitude(), location.getLongitude(), distance);
            // Searches around lastProcessedLocation, which at this point still holds the previous
            // accepted fix rather than the new one.
            if(distance[0]>=2500){//at least 2.5 kilometers from last search location ?
                sendDebugInfo("SearchWaypointsTask: forcing searchNewWaypointsProcess() "+distance[0]);
                searchNewWaypointsProcess(lastProcessedLocation, null);
            }
        }
        if(lastProcessedLocation!=null) {
            float[] results = new float[1];
            Location.distanceBetween(lastProcessedLocation.getLatitude(), lastProcessedLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);
            // A 3.2 m move returns false and keeps the old reference point, so slow drift is
            // handled only once it totals 5 m from the last accepted fix.
            if(results[0]<5){
                sendDebugInfo("small distance change, meters="+results[0]);
                return false;
            }
        }
        lastProcessedLocation = location;

        // The first accepted fix is the baseline for the progress percentage until a waypoint is
        // executed, and it triggers the free-ride cache load that setNewRouteDef could not do
        // without a location.
        if(firstProcessedLocation==null){
            firstProcessedLocation=location;

            sendDebugInfo("Setting firstProcessedLocation");

            loadWaypointsFromCache(false);
        }


        // Kept so that changes of nearest and next-after can be detected below.
        NearestWaypoint prevNearest = mNearestWaypoint;     //first store current values (previous && after previous)
        NearestWaypoint prevNearestAfter = mNearestWaypointAfter;

        NearestWaypoint nearest = GeoHelper.findNearestWaypoint(location, mRoute, executedWaypointsIDS, true, null, false);

        //if nearest is hidden then we try to find another nearest waypoint, not hidden one;
        //'nearest' keeps the hidden waypoint so it can be executed below
        if(nearest!=null && nearest.waypoint!=null && nearest.waypoint.isHidden()){
            mNearestWaypoint = GeoHelper.findNearestWaypoint(location, mRoute, executedWaypointsIDS, true, null, true);
        }else {
            mNearestWaypoint = nearest;
            // A visible nearest is cleared here, so the hidden-execution branch below only ever
            // sees a hidden waypoint.
            nearest=null;
        }


        boolean nextTextualDirChanged=false;

        // Runs on the first nearest or when its id changes. In free ride a change is broadcast,
        // but not on the very first fix and not when called from notifyWaypointsChanged. The
        // next-after is searched at least 2 m beyond the nearest: with the nearest at 120 m, only
        // waypoints from 122 m qualify.
        if( (prevNearest==null || (prevNearest.waypoint!=null && mNearestWaypoint!=null && mNearestWaypoint.waypoint!=null && !prevNearest.waypoint.id.equals(mNearestWaypoint.waypoint.id))) && mNearestWaypoint!=null && mNearestWaypoint.waypoint!=null){
            if(mFreeRideMode && prevNearest!=null && notifyNearestChange)
                notifyWaypointsChanged(mRoute.getWaypointsSize(), mRoute.getWaypointsSize(), null, null);

            mNearestWaypointAfter = GeoHelper.findNearestWaypoint(location, mRoute, executedWaypointsIDS, true, mNearestWaypoint.distanceInMeters + 2.0f, true);
            sendDebugInfo("processNewLocationRequest:NearestAfter:" + mNearestWaypointAfter.waypoint.getNameLocalShort()+", " +mNearestWaypointAfter.distanceInMeters+" m");
            prepareNotificationTopBar(mNearestWaypoint.waypoint.getNameLocal(), mNearestWaypointAfter.waypoint.getNameLocal(), mNearestWaypoint.waypoint.thumbBitmap);
            nextTextualDirChanged=true;
        }

        if(mNearestWaypoint!=null && mNearestWaypoint.waypoint!=null) {
            sendDebugInfo("processNewLocationRequest:Nearest:" + mNearestWaypoint.waypoint.getNameLocalShort() +", " +mNearestWaypoint.distanceInMeters+" m");
        }

        //find next after for similar distances (2 meters diff.)
        if(!nextTextualDirChanged){
            mNearestWaypointAfter = GeoHelper.findNearestWaypoint(location, mRoute, executedWaypointsIDS, true, mNearestWaypoint.distanceInMeters+2.0f, true);
            if(mNearestWaypointAfter!=null && mNearestWaypointAfter.waypoint!=null)
                sendDebugInfo("processNewLocationRequest:NearestAfter2:" + mNearestWaypointAfter.waypoint.getNameLocalShort()+", " +mNearestWaypointAfter.distanceInMeters+" m");
            else
                sendDebugInfo("processNewLocationRequest:NearestAfter2:null");
        }

        if(mNearestWaypointAfter!=null && mNearestWaypointAfter.waypoint!=null && mNearestWaypoint!=null && mNearestWaypoint.waypoint!=null && mNearestWaypoint.waypoint.id.equals(mNearestWaypointAfter.waypoint.id)){
            sendDebugInfo("processNewLocationRequest:WARNING: next and nextafter are the same waypoints!!!!!");
        }

        // The notification is also refreshed when only the next-after waypoint changed.
        if(prevNearestAfter!=null
                && prevNearestAfter.waypoint!=null
                && mNearestWaypointAfter!=null
                && mNearestWaypointAfter.waypoint!=null
                && !prevNearestAfter.waypoint.id.equals(mNearestWaypointAfter.waypoint.id)){//'nearest after' waypoint has changed
            prepareNotificationTopBar(mNearestWaypoint.waypoint.getNameLocal(), mNearestWaypointAfter.waypoint.getNameLocal(), mNearestWaypoint.waypoint.thumbBitmap);
        }

        boolean waypointExecuted=false;
        String executedWaypointID = "";
        // Hidden waypoints are checked first. One executes inside its accuracy radius if it
        // differs from the last hidden one, if a visible waypoint was executed since, or if at
        // least 5 minutes (300000 ms) have passed. Re-entering the same hidden waypoint after 2
        // minutes with nothing executed in between is skipped; after 6 minutes it plays again.
        if(executeWaypoints){   //check if executed hidden first
            NearestWaypoint nextNearest=nearest;

            boolean nextHiddenByTimeframe=false;
            if(nextNearest!=null && nextNearest.waypoint!=null && nextNearest.distanceInMeters<=nextNearest.waypoint.getAccuracyRadius()){
                if(mLastExecutedHiddenWaypoint==null || !mLastExecutedHiddenWaypoint.id.equals(nextNearest.waypoint.id) || lastExecutedHiddenWaypointTimestamp<lastExecutedWaypointTimestamp || System.currentTimeMillis()-lastExecutedHiddenWaypointTimestamp>=5*60*1000) {
                    nextHiddenByTimeframe=true;
                    executedWaypointID=nextNearest.waypoint.id;
                    executeWaypointActions(nextNearest);
                }else{
                    sendDebugInfo("SKIPPING:"+nextNearest.waypoint.getNameLocal());
                }
            }
            // A visible waypoint executes only when no hidden one did on this fix. If both are in
            // range, the hidden one runs first and the visible one waits for a later fix.
            if(!nextHiddenByTimeframe && mNearestWaypoint!=null && mNearestWaypoint.waypoint!=null && mNearestWaypoint.distanceInMeters<=mNearestWaypoint.waypoint.getAccuracyRadius()){
                sendDebugInfo("EXCECUTED:"+mNearestWaypoint.waypoint.getNameLocal()+", " +mNearestWaypoint.distanceInMeters+" m");

                executedWaypointID=mNearestWaypoint.waypoint.id;
                executeWaypointActions(mNearestWaypoint);
                waypointExecuted=true;
            }
        } //if(executeWaypoints){

        // Right after a visible execution the executed waypoint is still the nearest on this pass,
        // so progress targets the next-after instead; otherwise it targets the nearest.
        if(mNearestWaypoint!=null && mNearestWaypoint.waypoint!=null) {
            if(mLastExecutedWaypoint!=null) {
                if(mLastExecutedWaypoint.id.equals(mNearestWaypoint.waypoint.id)) {
                    mLastNavigationProgressCalculation = calculateNavigationProgress(mNearestWaypointAfter, true, location);
                }else {
                    mLastNavigationProgressCalculation = calculateNavigationProgress(mNearestWaypoint, false, location);
                }
            }else{
                mLastNavigationProgressCalculation = calculateNavigationProgress(mNearestWaypoint, false, location);
            }
            notifyNavigationProcess();
        }

        // The executed waypoint id is stored with the fix, and stays empty when nothing was
        // executed.
        if(loggingHistoryId>0 && mHistoryDetailsDatabase!=null && !useSimulator()){
            mHistoryDetailsDatabase.addNewLocation(loggingHistoryId, location.getLatitude(), location.getLongitude(), location.getAltitude(), System.currentTimeMillis()/1000, location.getSpeed(), executedWaypointID);
        }

        return waypointExecuted;
    }//processNewLocationRequest

    /**
     * The free-ride route id never ends. The goodbye broadcast is sent after every execution once
     * all visible waypoints are done.
     */
    private void determineEndOfRoute() {
        if(mRoute==null) return;
        if(mRoute.id.equals("freeRideID")) return;
        if(allPointsExecuted()){
            Intent intent = new Intent("action-new-action-from-service");
            intent.putExtra("action", "showgoodbyewindow");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * With no waypoints at all this returns true.
     */
    private boolean allPointsExecuted() {
        if(mRoute==null) return false;
        for(RideWithMeWaypointOrdered p:mRoute.getWaypoints()){
            //hidden waypoints found around the rider never join executedWaypointsIDS
            if(!p.isHidden() && !executedWaypointsIDS.contains(p.id))
                return false;
        }
        return true;
    }

    private void notifyNavigationProcess() {
        if(mLastNavigationProgressCalculation==null)
            return;
        Intent intent = new Intent("action-notify-about-navigation-progress");
        mLastNavigationProgressCalculation.toIntent(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * percent keeps its default of 20 when there is no reference location to measure from.
     */
    public class DistancePercent{
        public double percent=20;
        public String debugmsg;
    }

    /**
     * Fills the next-point distance, time and percentage, plus route totals once directions exist.
     * Route progress is executed visible waypoints over all visible ones: 3 of 12 gives 25%, and 0
     * executed gives 0, which is shown as 5%. A null target leaves every field at its default.
     */
    private NavigationProgress calculateNavigationProgress(NearestWaypoint targetWaypoint, boolean isTargetWaypointNextAfter, Location location){
        sendDebugInfo("calculateNavigationProgress: start");
        long startms = System.currentTimeMillis();

        NavigationProgress prog = new NavigationProgress();

        String msg="";
        if(targetWaypoint!=null && targetWaypoint.waypoint!=null) {
            targetWaypoint.calculateEstimatedDistanceAndArriveTime(location);
            prog.nextPointRemainingDistanceMeters = targetWaypoint.getEstimatedDistanceInMeters();
            prog.nextPointEstTime = targetWaypoint.getEstimatedTimeInMinutes();

            //estimate percentage
            DistancePercent distancePercent=null;
            // Before any execution the percentage is measured from the first accepted fix, and
            // afterwards from the last executed visible waypoint.
            if(mLastExecutedWaypoint!=null){
                distancePercent = calculateDistanceFromPreviousWaypointPercent(prog.nextPointRemainingDistanceMeters, targetWaypoint.waypoint.location);
            }else{
                distancePercent = calculateDistanceFromFirstKnownLocationPercent(prog.nextPointRemainingDistanceMeters, targetWaypoint.waypoint.location);
            }
            prog.nextPointProgressPercent = distancePercent.percent;

            msg += (isTargetWaypointNextAfter?"NextAfter:":"Next:") + " (" + targetWaypoint.waypoint.getNameLocalShort() +"...) ["+(int)prog.nextPointRemainingDistanceMeters+ "m; in "+prog.nextPointEstTime + " minutes = "+(int)prog.nextPointProgressPercent + "% ("+distancePercent.debugmsg+")] ";
            DistanceTime dt = calculateRemainingDistanceWithTime(prog);
            if(dt!=null) {
                prog.routeRemainingDistanceMeters = dt.distance;
                prog.routeEstTime = dt.estTimeMinutes;
                prog.routeProgressPercent = (double)executedWaypoints.size() / mRoute.getNotHiddenWaypointsSafe(false).size() * 100.0; //hidden ones never count
                if(prog.routeProgressPercent<=0)
                    prog.routeProgressPercent = 5.0;
                msg += "Route: [" + (int) prog.routeRemainingDistanceMeters + "m; in " + prog.routeEstTime + " minutes = " + (int) prog.routeProgressPercent + "%]"+"["+dt.debugMessage+"]";
            }else{
                msg += "Route: null";
            }
        }else{
            msg="(no progress; targetWaypoint = null, isTargetWaypointNextAfter="+isTargetWaypointNextAfter+")";
        }

        sendDebugInfo("Progress:" + msg);
        long endms = System.currentTimeMillis();
        sendDebugInfo("calculateNavigationProgress, took:" + (endms - startms) + " ms");

        return prog;
    }

    /**
     * Distance in metres and time in whole minutes, as returned by
     * calculateRemainingDistanceWithTime.
     */
    public class DistanceTime{
        public double distance;
        public long estTimeMinutes;
        public String debugMessage;

        public DistanceTime(double remainingDistanceMeters, long remainingEstimatedTimeMinutes, String debugMessage) {
            distance=remainingDistanceMeters;
            estTimeMinutes = remainingEstimatedTimeMinutes;
            this.debugMessage=debugMessage;
        }
    }

    /**
     * Returns null until any directions exist. An empty map means the next waypoint is the last
     * one, so its own distance and time are the route's. Otherwise the legs of every direction are
     * summed. Example: legs of 3000 m/600 s and 2000 m/420 s give 5000 m and 1020 s, a 17-minute
     * base; with remaining directions a next point of 400 m and 2 minutes is added, giving 5400 m
     * and 1140 s, that is 19 minutes.
     */
    private DistanceTime calculateRemainingDistanceWithTime(NavigationProgress prog){
        if(mNotVisitedWaypointDirections==null && mWaypointDirections==null)
            return null;

        long startms = System.currentTimeMillis();
        String directionsDebugMsg="";
        String hash="";

        HashMap<String, List<GDirection>> dirs = mNotVisitedWaypointDirections;
        if(mNotVisitedWaypointDirections==null) {
            directionsDebugMsg = "mWaypointDirections.size=" + mWaypointDirections.size();
            dirs = mWaypointDirections;
        }else{
            directionsDebugMsg = "mNotVisitedWaypointDirections.size=" + mNotVisitedWaypointDirections.size();
            dirs=mNotVisitedWaypointDirections;
        }

        if(dirs==null)
            return null;

        if(dirs.size()==0) {
            sendDebugInfo("calculateRemainingDistanceWithTime: return next as finish");
            return new DistanceTime(prog.nextPointRemainingDistanceMeters, prog.nextPointEstTime, directionsDebugMsg);
        }

        hash = calcDirectionsHash(dirs);
        // With an unchanged hash the cached base is reused. For remaining-waypoint directions the
        // current next-point distance and time are added to it; for all-waypoint directions the
        // base is returned as is.
        if(!mLastCalculateRemainingDistanceWithTimeHash.equals(hash)){
            sendDebugInfo("calculateRemainingDistanceWithTime: directions changed, calculating new");
        }else{ //directions did not change, return previously calculated distance!
            if(mNotVisitedWaypointDirections!=null){ //we only need to adjust distance
                double newdist=mLastRemainingDistanceWithTimeResultNotAdjusted.distance + prog.nextPointRemainingDistanceMeters;
                long newtimeminutes = (long)((double)(mLastRemainingDistanceWithTimeResultNotAdjusted.estTimeMinutes + prog.nextPointEstTime) * 60.0 / 60.0);
                DistanceTime res = new DistanceTime(newdist, newtimeminutes, directionsDebugMsg);
                sendDebugInfo("directions didnt change, returning previous DistanceTime object (not adjusted): " + mLastRemainingDistanceWithTimeResultNotAdjusted.distance + " m, " + mLastRemainingDistanceWithTimeResultNotAdjusted.estTimeMinutes + " minutes");
                sendDebugInfo("calculateRemainingDistanceWithTime (adjusted from cache): " + res.distance + " m, " + res.estTimeMinutes + " minutes");
                return res;
            }else{
                sendDebugInfo("directions didnt change, returning previous DistanceTime object (not adjusted): "+mLastRemainingDistanceWithTimeResultNotAdjusted.distance+" m, "+mLastRemainingDistanceWithTimeResultNotAdjusted.estTimeMinutes+" minutes");
            }
            sendDebugInfo("calculateRemainingDistanceWithTime (not adjusted)");
            return mLastRemainingDistanceWithTimeResultNotAdjusted;
        }

        double total = 0.0; //in meters
        double estimatedTimeSeconds = 0.0; //in seconds

        for (Map.Entry<String, List<GDirection>> entry : dirs.entrySet()) {
            List<GDirection> segmentDirections = entry.getValue();
            for(GDirection d:segmentDirections){
                List<GDLegs> legs=d.getLegsList();
                for(GDLegs segment:legs){
                    total += segment.getmDistance();
                    estimatedTimeSeconds += segment.getmDuration();
                }
            }
            sendDebugInfo("calculateRemainingDistanceWithTime: " + entry.getKey()+" =>"+total+" m, "+estimatedTimeSeconds+" seconds");
        }//for (Map.Entry<String, List<GDirection>> entry

        mLastCalculateRemainingDistanceWithTimeHash = hash;
        // The base is cached before the next-point leg is added, so a cache hit can add a fresh
        // next-point value to it.
        mLastRemainingDistanceWithTimeResultNotAdjusted = new DistanceTime(total, (long)(estimatedTimeSeconds/60.0), directionsDebugMsg);

        if(mNotVisitedWaypointDirections!=null) {//we need to adjust that value! Add value from current route bar progress indicator!
            total += prog.nextPointRemainingDistanceMeters;
            estimatedTimeSeconds += prog.nextPointEstTime*60;
            sendDebugInfo("calculateRemainingDistanceWithTime (adjusted): " + total + " m, " + estimatedTimeSeconds + " seconds");
        }

        long estimatedTimeMinutes=(long)(estimatedTimeSeconds / 60.0);
        long endms = System.currentTimeMillis();
        sendDebugInfo("calculateRemainingDistanceWithTime ( " + dirs.size() + " distances), took: " + (endms - startms) + " ms");
        return new DistanceTime(total, estimatedTimeMinutes, directionsDebugMsg);
    }

    /**
     * Builds a cheap change key from the entry count plus the string form of the first three
     * entries and the last, in HashMap iteration order. With 6 entries it covers entries 0, 1, 2
     * and 5, so a change only in entries 3 or 4 at the same size leaves the key unchanged.
     */
    private String calcDirectionsHash(HashMap<String, List<GDirection>> directions) {
        StringBuilder s=new StringBuilder();
        s.append(directions.size());
        s.append("_");
        List<Map.Entry<String, List<GDirection>>> entrylist = new ArrayList<>(directions.entrySet());
        //use the first three and the last directions entry
        if(!entrylist.isEmpty()) {
            s.append(entrylist.get(0));
            if(entrylist.size()>1)
                s.append(entrylist.get(1));
            if(entrylist.size()>2)
                s.append(entrylist.get(2));
            s.append(entrylist.get(entrylist.size()-1));
        }
        return s.toString();
    }

    /**
     * The reference length is the straight line from the last executed waypoint to the target,
     * times 1.25. Example: 800 m gives 1000 m; 400 m remaining gives 60%, 0 m gives 100%, and 1200
     * m remaining gives -20, which is shown as 10%. Callers must ensure mLastExecutedWaypoint is
     * set.
     */
    private DistancePercent calculateDistanceFromPreviousWaypointPercent(double nextPointRemainingDistanceMeters, LatLng wpLocation){
        DistancePercent pres = new DistancePercent();
        float[] results = new float[1];
        Location.distanceBetween(wpLocation.latitude, wpLocation.longitude, mLastExecutedWaypoint.location.latitude, mLastExecutedWaypoint.location.longitude, results);
        double slightlyCurveLongerDistanceBetweenTwoLocations = results[0] * 1.25;
        pres.percent = (slightlyCurveLongerDistanceBetweenTwoLocations - nextPointRemainingDistanceMeters) / slightlyCurveLongerDistanceBetweenTwoLocations * 100;
        pres.debugmsg = ("Ref: mLastExecutedWaypoint("+(int)nextPointRemainingDistanceMeters +"/" + slightlyCurveLongerDistanceBetweenTwoLocations + " m)");
        if(pres.percent>100) pres.percent=100;
        if(pres.percent<=0) pres.percent=10;
        return pres;
    }

    /**
     * Same formula measured from the first accepted fix; without one, the default percentage of 20
     * is returned.
     */
    private DistancePercent calculateDistanceFromFirstKnownLocationPercent(double nextPointRemainingDistanceMeters, LatLng wpLocation){
        DistancePercent pres = new DistancePercent();
        if(firstProcessedLocation!=null) {
            float[] results = new float[1];
            Location.distanceBetween(wpLocation.latitude, wpLocation.longitude, firstProcessedLocation.getLatitude(), firstProcessedLocation.getLongitude(), results);
            double slightlyCurveLongerDistanceBetweenTwoLocations = results[0] * 1.25;

            pres.percent = (slightlyCurveLongerDistanceBetweenTwoLocations - nextPointRemainingDistanceMeters) / slightlyCurveLongerDistanceBetweenTwoLocations * 100;
            pres.debugmsg = ("Ref: firstProcessedLocation("+(int)nextPointRemainingDistanceMeters +"/" + slightlyCurveLongerDistanceBetweenTwoLocations + " m)");
            if(pres.percent>100) pres.percent=100;
            if(pres.percent<=0) pres.percent=10;
        }else{
            pres.debugmsg = ("Ref: null");
        }
        return pres;
    }

    /**
     * Logs an "executed" statistic and records the last visible or hidden execution with its time.
     * It then plays the audio, or queues it with mustBePlayed off so that it can be dropped when
     * too far away, and plays the look-around sound when there is no audio. Only visible waypoints
     * join the executed sets and start a directions update in route mode. The visited count and
     * the end-of-route check follow.
     */
    private void executeWaypointActions(NearestWaypoint nearestWaypoint) {
        new StatsWaypointExecutionTask(this, mLoggedEmail, nearestWaypoint.waypoint.id, mRoute.id, "", "executed").execute();

        if(nearestWaypoint!=null && nearestWaypoint.waypoint!=null && !nearestWaypoint.waypoint.isHidden()) {
            mLastExecutedWaypoint = nearestWaypoint.waypoint;
            lastExecutedWaypointTimestamp=System.currentTimeMillis();
        }

        if(nearestWaypoint!=null && nearestWaypoint.waypoint!=null && nearestWaypoint.waypoint.isHidden()) {
            mLastExecutedHiddenWaypoint = nearestWaypoint.waypoint;
            lastExecutedHiddenWaypointTimestamp=System.currentTimeMillis();
        }

        if(!useSimulator()) {
            myWaypointsHistory.addExecutedWaypoint(nearestWaypoint.waypoint);
        }

        if(voiceOn) {
            if(nearestWaypoint.waypoint.hasAudioPl()){
                if(isPlayingWaypointAudio()) {
                    audioQueue.offer(new AudioQueueItem(nearestWaypoint.waypoint.id, nearestWaypoint.waypoint.audio_pl, false));
                    sendDebugInfo("Queuing:"+nearestWaypoint.waypoint.audio_pl+", hidden="+nearestWaypoint.waypoint.isHidden()+",name="+nearestWaypoint.waypoint.getNameLocal());
                }else{
                    playVoiceMessage(mRoute.id, nearestWaypoint.waypoint.id, nearestWaypoint.waypoint.isCommercial(), nearestWaypoint.waypoint.systemcode, nearestWaypoint.waypoint.audio_pl, false, false);
                    sendDebugInfo("Playing:"+nearestWaypoint.waypoint.audio_pl+", hidden="+nearestWaypoint.waypoint.isHidden()+",name="+nearestWaypoint.waypoint.getNameLocal());
                }
            }else{
                playLookWorkaroundSound();
            }
        }

            if(nearestWaypoint!=null && !nearestWaypoint.waypoint.isHidden()) {
                executedWaypoints.add(nearestWaypoint.waypoint);
                executedWaypointsIDS.add(nearestWaypoint.waypoint.id);
                lastExecutedWaypoint = nearestWaypoint.waypoint;

                sendDebugInfo("Added to executed: " + nearestWaypoint.waypoint.getNameLocal());

                // In free ride the not-visited list becomes empty while the remaining directions
                // stay null, so progress keeps using the empty all-waypoint map.
                if (mFreeRideMode)
                    mNotVisitedWaypoints=new ArrayList<>();
                else {
                    sendDebugInfo("SERVICE: recreateDirectionsForRemainingWaypoints:");
                    recreateDirectionsForRemainingWaypoints();
                }
            }

        if(!useSimulator()) {
            mRouteHistory.updateRouteVisitedWaypoints(loggingHistoryId, executedWaypoints.size());
        }

        determineEndOfRoute();
    }

    /**
     * The player is created once and reused. Errors from prepare are only logged, and start is
     * attempted either way.
     */
    private void playLookWorkaroundSound() {
        if(mMediaPlayerLookWorkaround==null) {
            mMediaPlayerLookWorkaround = MediaPlayer.create(this, mLookAroundUri);
            mMediaPlayerLookWorkaround.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            mMediaPlayerLookWorkaround.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException ex){
            ex.printStackTrace();
        }
        if (mMediaPlayerLookWorkaround != null)
            mMediaPlayerLookWorkaround.start();
    }


    /**
     * Requests transient focus and starts only if it is granted. Both callers reach this only with
     * a non-null player.
     */
    private void mediaPlayerStartWithFocus() {
        int focusResult = mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        sendDebugInfo("mediaPlayerStartWithFocus: focusResult=" + focusResult);
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mMediaPlayer.start();
        }
    }

    private void mediaPlayerPauseAbandonFocus() {
        mAudioManager.abandonAudioFocus(afChangeListener);
        if(mMediaPlayer!=null)
            mMediaPlayer.pause();
    }


    /**
     * Checks purchase, logs an "audioplay" statistic and requests focus. It then plays the cached
     * file at cacheDir/routeid/audioid, or downloads it and plays from the download callback. A
     * new player replaces the old one, so only one message plays at a time, and its completion
     * listener continues with the queue.
     */
    private VoicePlayStatus playVoiceMessage(String routeid, String waypointid, boolean isCommercial, String freeRideSystemCode, String audioid, boolean isInvitation, boolean requestFromUI) {
        if(routeid==null || audioid==null) {
            Log.e(TAG,"playVoiceMessage: (WRONG DATA) routeId=" + (routeid==null?"NULL":routeid) +", audioId="+(audioid==null?"NULL":audioid) );
            return VoicePlayStatus.FAILED;
        }

        // The SKU is built from the lower-cased, trimmed system code: " ABC " must match
        // "commercial_abc".
        if(isCommercial && !mPurchasedSkus.contains("commercial_"+freeRideSystemCode.toLowerCase().trim())) {
            sendDebugInfo("playVoiceMessage: (NOT PURCHASED) systemcode=" + freeRideSystemCode+", waypoint="+waypointid+", audio="+audioid);
            return VoicePlayStatus.FAILED;
        }

        // The statistic is sent before focus is requested, so it is counted even when playback is
        // refused.
        StatsWaypointExecutionTask statsTask = new StatsWaypointExecutionTask(this, mLoggedEmail, waypointid, routeid, audioid, "audioplay");
        statsTask.execute();

        int focusResult = mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            playingAudioId = audioid;

            File audiofile = new File(getCacheDir()+"/"+routeid+"/", audioid);
            if (audiofile.exists()) {
                sendDebugInfo("playVoiceMessage: focusResult=" + focusResult+", waypoint="+waypointid+", audio="+audioid);
                Uri audiouri = Uri.fromFile(audiofile);
                if(mMediaPlayer!=null)
                    mMediaPlayer.release();
                mMediaPlayer = MediaPlayer.create(this, audiouri);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // On completion, listeners are told playback stopped and focus is abandoned, then
                // the queue is drained. Entries whose waypoint has left the route are discarded;
                // without a fix the first valid entry plays. Otherwise an entry plays if within
                // 100 m, and a farther one is dropped unless mustBePlayed. Example: queue [A 250 m
                // automatic, B 40 m] drops A and plays B, while a lone C 300 m away with
                // mustBePlayed still plays.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Intent intent = new Intent("action-new-action-from-service");
                        intent.putExtra("action", "audiostop");
                        intent.putExtra("isInvitation", isInvitation);
                        intent.putExtra("waypointid", waypointid);
                        LocalBroadcastManager.getInstance(RouteNavigationService.this).sendBroadcast(intent);

                        mAudioManager.abandonAudioFocus(afChangeListener);
                        if(!audioQueue.isEmpty()){
                            RideWithMeWaypointOrdered wpToPlay=null;
                            AudioQueueItem audioQueueItem=null;
                            while(!audioQueue.isEmpty()) {
                                audioQueueItem = audioQueue.poll();
                                wpToPlay = mRoute.getWaypointById(audioQueueItem.waypointid);
                                if (wpToPlay == null) continue;     //no longer in the route
                                if (lastProcessedLocation == null) break;   //no position to tell it is too far
                                float[] results = new float[1];
                                Location.distanceBetween(wpToPlay.location.latitude, wpToPlay.location.longitude, lastProcessedLocation.getLatitude(), lastProcessedLocation.getLongitude(), results);
                                if (results[0] < 100) break;

                                sendDebugInfo("playWaypointAudio skipping, too far: " + wpToPlay.getNameLocal() + ", queue size:" + audioQueue.size()+",lat="+lastProcessedLocation.getLatitude()+" ,lon="+lastProcessedLocation.getLongitude());
                                if(audioQueueItem.mustBePlayed)
                                    break;
                                wpToPlay=null;
                            }
                            if(wpToPlay!=null) {
                                sendDebugInfo("playWaypointAudio from queue: waypoint: " + wpToPlay.getNameLocal() + ", queue size:" + audioQueue.size());
                                playVoiceMessage(mRoute.id, audioQueueItem.waypointid, wpToPlay.isCommercial(), wpToPlay.systemcode, audioQueueItem.audioid, false, false);
                            }
                        }
                    }
                });
            } else {
                sendDebugInfo("playVoiceMessage: " + "downloading audio file, waypoint="+waypointid+", audio="+audioid);

                //download resources for routeid and waypointid now, after that, trigger playback!
                RideWithMeRoute rt = new RideWithMeRoute();
                rt.id = routeid;
                RideWithMeWaypointOrdered wp = mRoute.getWaypointById(waypointid);
                if(wp!=null) {

                    mAudioManager.abandonAudioFocus(afChangeListener);

                    rt.addWaypoint(wp, null);

                    downloadResourcesForWaypoints(rt, true, isCommercial, freeRideSystemCode, audioid, isInvitation, requestFromUI, false); //download and trigger playback when download resources for waypoint finishes

                    return VoicePlayStatus.DOWNLOADING;
                }else{
                    sendDebugInfo("file doesn't exist: "+ audiofile.getPath() + " and waypointid=" + waypointid + " cannot be found in current route");
                    mAudioManager.abandonAudioFocus(afChangeListener);
                    playingAudioId = null;
                    return VoicePlayStatus.FAILED;
                }
            } //else
            try {
                if(mMediaPlayer!=null)
                    mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException ex){
                ex.printStackTrace();
            }

            if(mMediaPlayerRing==null) {
                mMediaPlayerRing = MediaPlayer.create(this, mRingUri);
                mMediaPlayerRing.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            try {
                mMediaPlayerRing.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            // The ring precedes only automatic waypoint messages, not the invitation or UI
            // requests, and both players are started back to back without waiting. The invitation
            // flag is updated only once a message actually starts.
            if(mMediaPlayer!=null) {
                AudioHelper.setVolumeNormal(mMediaPlayer);
                if (!isInvitation && !requestFromUI)
                    mMediaPlayerRing.start();
                mMediaPlayer.start();
                invitationAudioLoadedRightNow = isInvitation;

                Intent intent = new Intent("action-new-action-from-service");
                intent.putExtra("action", "audiostart");
                intent.putExtra("isInvitation", isInvitation);
                intent.putExtra("waypointid", waypointid);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            return VoicePlayStatus.STARTED;
        } else {
            return VoicePlayStatus.FAILED;
        }
    }


    @Nullable
    public RideWithMeWaypoint getLastExecutedWaypoint() {
        return lastExecutedWaypoint;
    }

    @Nullable
    public NearestWaypoint getNearestWaypoint(){
        return mNearestWaypoint;
    }

    /**
     * A linear scan over every route waypoint, hidden and executed ones included, using
     * straight-line distance from the last fix; on a tie the earlier waypoint wins. Returns null
     * without a fix or with no waypoints.
     */
    @Nullable
    public Pair<RideWithMeWaypointOrdered,Float> getClosestWaypoint() {
        if(lastProcessedLocation==null)
            return null;

        RideWithMeWaypointOrdered closestWaypoint=null;
        float closestDistance=-1;
        for(RideWithMeWaypointOrdered wp:mRoute.getWaypoints()){
            if(closestWaypoint==null){
                float [] dist=new float[1];
                Location.distanceBetween(wp.location.latitude, wp.location.longitude, lastProcessedLocation.getLatitude(), lastProcessedLocation.getLongitude(), dist);
                closestWaypoint=wp;
                closestDistance=dist[0];
            }else{
                float [] dist=new float[1];
                Location.distanceBetween(wp.location.latitude, wp.location.longitude, lastProcessedLocation.getLatitude(), lastProcessedLocation.getLongitude(), dist);
                if(dist[0]<closestDistance){
                    closestWaypoint=wp;
                    closestDistance=dist[0];
                }
            }
        }
        if(closestWaypoint==null)
            return null;
        sendDebugInfo("Closest waypoint determined: " + closestWaypoint.getNameLocal());
        return new Pair<RideWithMeWaypointOrdered, Float>(closestWaypoint, closestDistance);
    }

    @Nullable
    public NearestWaypoint getNearestAfterWaypoint(NearestWaypoint ref){
        return mNearestWaypointAfter;
    }

    /**
     * Returns the first waypoint in route order that is absent from executedWaypoints. Hidden
     * waypoints never enter that set, so they count as not executed here.
     */
    @Nullable
    public RideWithMeWaypointOrdered getNextWaypoint2(){
        if(mRoute==null || mRoute.getWaypointsSize()==0)
            return null;

        for(RideWithMeWaypointOrdered wp:mRoute.getWaypoints()){
            if(!executedWaypoints.contains(wp)){
                return wp;
            }
        }

        return null;
    }


    /**
     * Returns the waypoint right after the first unexecuted one, whatever its own state: [A done,
     * B, C] gives C, and [A done, B] gives null.
     */
    @Nullable
    public RideWithMeWaypointOrdered getNextAfterWaypoint(){
        if(mRoute==null || mRoute.getWaypointsSize()==0)
            return null;

        boolean skip=false;
        for(RideWithMeWaypointOrdered wp:mRoute.getWaypoints()){
            if(skip)
                return wp;

            if(!executedWaypoints.contains(wp)){
                skip=true;
            }
        }

        return null;
    }

    /**
     * Requests directions between all visible waypoints. The callback stores them and broadcasts
     * that they were calculated, and on the first arrival it computes and broadcasts progress for
     * the current nearest waypoint immediately.
     */
    private void recreateDirectionsForAllWaypoints(){
        mLastDirectionsRequestTimestamp = System.currentTimeMillis();
        GeoHelper.recalculateDirections(this, mRoute.getNotHiddenWaypointsSafe(false), new DCACallBack() {
            @Override
            public void onDirectionLoaded(HashMap<String, List<GDirection>> waypointDirections, long requestTimestamp) {
                boolean displayFirstCalculateProgress = false;
                if(mWaypointDirections==null)
                    displayFirstCalculateProgress = true;
                mWaypointDirections=waypointDirections;

                sendDebugInfo(waypointDirections.size()+" directions received");

                Intent intent = new Intent("action-notify-directions-calculated");
                LocalBroadcastManager.getInstance(RouteNavigationService.this).sendBroadcast(intent);

                if(displayFirstCalculateProgress && lastProcessedLocation!=null) {
                    mLastNavigationProgressCalculation = calculateNavigationProgress(mNearestWaypoint, false, lastProcessedLocation); //update progress info
                    notifyNavigationProcess();
                }
            }
            @Override
            public void onDirectionLoaded(List<GDirection> directions, String response) {
            }
        }, mLastDirectionsRequestTimestamp);
    }

    /**
     * Rebuilds the list of visible waypoints not yet executed. With one or none left, an empty map
     * marks the next waypoint as the finish and no request or notification is sent. Otherwise the
     * UI is notified at once and again when the new directions arrive; until then the previous
     * remaining-directions map stays in use.
     */
    private void recreateDirectionsForRemainingWaypoints(){
        mLastDirectionsRequestTimestamp = System.currentTimeMillis();

        if(mNotVisitedWaypoints!=null) mNotVisitedWaypoints.clear();
        mNotVisitedWaypoints = new ArrayList<>();

        for(RideWithMeWaypointOrdered wp:mRoute.getWaypoints()){
            if(!executedWaypointsIDS.contains(wp.id) && !wp.isHidden())
                mNotVisitedWaypoints.add(wp);
        }

        if(mNotVisitedWaypoints.size()<=1){
            mNotVisitedWaypointDirections = new HashMap<>(); //empty: the next waypoint is the finish
            return; //no directions needed for a single remaining waypoint
        }

        boolean requestSent =GeoHelper.recalculateDirections(this, mNotVisitedWaypoints, new DCACallBack() {

            @Override
            public void onDirectionLoaded(HashMap<String, List<GDirection>> waypointDirections, long requestTimestamp) {
                mNotVisitedWaypointDirections=waypointDirections;

                sendDebugInfo(waypointDirections.size()+" remaining directions received");

                determineNextWaypointNotification();
            }

            @Override
            public void onDirectionLoaded(List<GDirection> directions, String response) {
            }
        },  mLastDirectionsRequestTimestamp);

        determineNextWaypointNotification();

        if(!requestSent)
            sendDebugInfo("Cannot recalculateDirections for: "+mNotVisitedWaypoints.toString());
    }

    private void determineNextWaypointNotification() {
        Intent intent = new Intent("action-new-action-from-service");
        intent.putExtra("action", "determinenextwaypoint");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void progressIndicatorNotification(boolean show){
        Intent intent = new Intent("action-new-action-from-service");
        intent.putExtra("action", "progressindicator");
        intent.putExtra("show", show);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Selects between the real GPS listener and the history replay wherever the service checks it.
     */
    private boolean useSimulator(){
        return false;
    } //useSimulator

    /**
     * Finds far waypoints on a background thread and removes them on the main thread in
     * onPostExecute; the executed-ID set is passed to the route's query. A broadcast with an empty
     * added list and the removed IDs is sent only when something was removed.
     */
    private class RemoveWaypointsTask extends AsyncTask<String,Void,List<RideWithMeWaypointOrdered>>{
        private final double distanceMeters;
        private final LatLng mylocation;

        public RemoveWaypointsTask(LatLng location, double distanceMeters) {
            this.distanceMeters=distanceMeters;
            this.mylocation=location;
        }

        @Override
        protected List<RideWithMeWaypointOrdered> doInBackground(String... params) {
            List<RideWithMeWaypointOrdered> waypoints2remove = new ArrayList<>();
            if(mylocation==null)
                return waypoints2remove;
            if(mRoute!=null) {
                waypoints2remove = mRoute.getWaypointsFartherThan(mylocation, distanceMeters, executedWaypointsIDS);
            }
            return waypoints2remove;
        }

        @Override
        protected void onPostExecute(List<RideWithMeWaypointOrdered> waypoints2remove) {
            super.onPostExecute(waypoints2remove);
            if(mRoute!=null) {
                sendDebugInfo("Removing " + waypoints2remove.size() + " waypoints");
                if (waypoints2remove.size() > 0) {
                    int previousSize = mRoute.getWaypointsSize();
                    for (RideWithMeWaypointOrdered wp : waypoints2remove) {
                        mRoute.removeWaypointByIdSafe(wp.id);
                        sendDebugInfo("Removing " + wp.getNameLocalShort());
                    }
                    notifyWaypointsChangedEx2(previousSize, mRoute.getWaypointsSize(), new ArrayList<RideWithMeWaypointOrdered>(), waypoints2remove);
                }
            }
        }
    }

    /**
     * included holds waypoints whose id is in the filter set, excluded holds the rest.
     */
    private class FilterWpsResult {
        public List<RideWithMeWaypoint> included;
        public List<RideWithMeWaypoint> excluded;
    }

    /**
     * mustBePlayed is set for UI requests and cleared for automatic executions; it decides whether
     * a far entry survives queue draining.
     */
    class AudioQueueItem{
        public String waypointid;
        public String audioid;
        private final boolean mustBePlayed;

        public AudioQueueItem(String waypointid, String audioid, boolean mustBePlayed) {
            this.waypointid=waypointid;
            this.audioid=audioid;
            this.mustBePlayed=mustBePlayed;
        }
    }

    public enum RouteMode{
        bicycling,
        walking
    }

    /**
     * Snapshot returned by isRunning of whether navigation is started and whether it is in
     * free-ride mode.
     */
    public class RunningResult{
        public final boolean running;
        public final boolean freeridemode;

        public RunningResult(boolean running, boolean freeridemode){
            this.running=running;
            this.freeridemode=freeridemode;
        }
    }
}
