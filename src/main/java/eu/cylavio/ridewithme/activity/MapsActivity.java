/*
 * A single activity with two modes, fixed at creation by the intent extra. In list mode the map
 * layout is hidden and the RecyclerView pages through routes from the server. In main mode the
 * same adapter holds the fixed cards and the map shows friends. The parts share state:
 * MapsActivityHelper.myProfile decides the session, MapsActivityHelper.mAllFriendsMarkers holds
 * friend data across instances while friendMarkers holds only this instance's markers, and the
 * bound RouteNavigationService tells the cards whether a navigation runs. Local broadcasts are
 * registered from onCreate to onDestroy, while the service binding lasts only from onStart to
 * onStop.
 */
package eu.cylavio.ridewithme.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import eu.cylavio.ridewithme.FacebookHelper;
import eu.cylavio.ridewithme.GoogleApiHelper;
import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.MyFriend;
import eu.cylavio.ridewithme.common.MyFriendsCache;
import eu.cylavio.ridewithme.common.MyFriendsHelper;
import eu.cylavio.ridewithme.common.MyProfile;
import eu.cylavio.ridewithme.common.PermisionsHelper;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeRouteBrowser;
import eu.cylavio.ridewithme.common.RideWithMeRouteEditor;
import eu.cylavio.ridewithme.common.RideWithMeRouteFreeRide;
import eu.cylavio.ridewithme.common.RoutesListAdapter;
import eu.cylavio.ridewithme.common.SortStruct;
import eu.cylavio.ridewithme.databases.RatedRoutesCache;
import eu.cylavio.ridewithme.http.DeviceConfigurationSendToServerTask;
import eu.cylavio.ridewithme.http.FacebookMyProfileTask;
import eu.cylavio.ridewithme.http.GooglePlusMyProfileTask;
import eu.cylavio.ridewithme.tasks.SearchForRoutesTaskResult;
import eu.cylavio.ridewithme.tasks.SearchRoutesTask;
import eu.cylavio.ridewithme.tasks.VoteRouteTaskResult;

/**
 * The main screen, the launcher: a map with the friends' positions that push messages bring
 * (MyFirebaseMessagingService's broadcasts; kept in MapsActivityHelper.mAllFriendsMarkers and
 * MyFriendsCache), the cards that start the jobs (browse routes, own-route editor, free ride, new
 * waypoint, and an ad without premium), and a drawer with an entry for every screen. Started with
 * actAsRoutesSearch it is the routes list instead: the server's routes as route cards, page by
 * page, without the map.
 * It asks for location access (free ride, the route editor and the new waypoint card need the
 * rider's place). Without a valid session it opens the sign-in screen once per start; once signed
 * in it sends this device's configuration to the server and, after a Facebook or Google sign-in,
 * loads the profile cover shown in the drawer's header.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback,
        NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Intent extra that selects the routes-list mode; it is read once, in onCreate.
     */
    public static final String EXTRA_ACT_AS_ROUTES_SEARCH = "actAsRoutesSearch";
    /**
     * Bundle key that keeps signInOffered across recreation, so a rotation does not open sign-in
     * again.
     */
    private static final String STATE_SIGN_IN_OFFERED = "signInOffered";
    /**
     * Number of routes per server page; the next page starts at the last page's from plus its
     * size.
     */
    private static final int ROUTES_PAGE_SIZE = 10;
    private static final float FRIEND_ZOOM = 13f;
    /**
     * Request code of the location permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1;

    private boolean actAsRoutesSearch;
    /** The sign-in screen was opened once in this start; "continue as guest" comes back here. */
    private boolean signInOffered;
    /** The session for which the device configuration and the cover were already handled. */
    private String handledSessionKey;
    /**
     * True between onResume and onPause. It gates the toasts and the waypoint-creation action, so
     * only the instance in front reacts.
     */
    private boolean resumed;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private RecyclerView recyclerRoutes;
    private RoutesListAdapter adapter;
    private TextView txtRoutesInfo;
    private ProgressBar progressRoutes;

    private GoogleMap mMap;
    /** Friend key (see friendKey) → its marker on the map. */
    private final HashMap<String, Marker> friendMarkers = new HashMap<>();
    private GoogleApiClient mGoogleApiClient;

    private RouteNavigationService mService;
    /**
     * Holds what bindService returned, and decides whether onStop unbinds.
     */
    private boolean mBound;
    private RideWithMeRouteBrowser browserCard;
    private RideWithMeRouteFreeRide freeRideCard;

    /**
     * The last successful page. Its from and size give the next offset, and its hasMore stops the
     * paging.
     */
    private SearchForRoutesTaskResult lastRoutesPage;
    /**
     * Set while a page request runs, so scroll events cannot start a second, overlapping request.
     */
    private boolean loadingRoutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        actAsRoutesSearch = getIntent().getBooleanExtra(EXTRA_ACT_AS_ROUTES_SEARCH, false);
        // Restored from the saved state; a fresh start offers sign-in again.
        signInOffered = savedInstanceState != null && savedInstanceState.getBoolean(STATE_SIGN_IN_OFFERED, false);

        drawerLayout = findViewById(R.id.main_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title shows which mode this instance is in.
            getSupportActionBar().setTitle(actAsRoutesSearch ? R.string.title_routes : R.string.app_name);
        }
        // Calling syncState after the listener is added makes the toggle icon match the drawer's
        // current state.
        drawerToggle.syncState();

        txtRoutesInfo = findViewById(R.id.txtRoutesInfo);
        progressRoutes = findViewById(R.id.progressRoutes);
        recyclerRoutes = findViewById(R.id.recyclerRoutes);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerRoutes.setLayoutManager(layoutManager);
        adapter = new RoutesListAdapter(this);
        recyclerRoutes.setAdapter(adapter);

        // Because these stay registered until onDestroy, broadcasts also arrive while the activity
        // is stopped behind another screen. The media receiver listens to two actions.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(mFriendPositionReceiver, new IntentFilter(MyFriend.BROADCAST_ACTION_FRIEND_NEW_POS));
        lbm.registerReceiver(mNewMediaReceiver, new IntentFilter(MyFriend.BROADCAST_ACTION_NEW_IMAGE_ARRIVED));
        lbm.registerReceiver(mNewMediaReceiver, new IntentFilter(MyFriend.BROADCAST_ACTION_NEW_AUDIO_ARRIVED));
        lbm.registerReceiver(mPostsListActionReceiver, new IntentFilter(MyFriend.BROADCAST_POSTS_LIST_ACTION));

        // Without Play Services the client stays null, and the later uses of it check for that.
        if (GoogleApiHelper.checkPlayServices(this))
            mGoogleApiClient = GoogleApiHelper.buildGoogleApiClient(this, this, this, this);

        if (actAsRoutesSearch) {
            findViewById(R.id.layoutMap).setVisibility(View.GONE);
            // Paging: reaching the end of the list asks for the offset after the last page, so
            // from 10 with size 10 gives 20. No request is made until the first page has
            // succeeded.
            recyclerRoutes.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if (lastRoutesPage != null && lastRoutesPage.hasMore())
                        loadRoutes(lastRoutesPage.from + lastRoutesPage.size);
                }
            });
            // Loads the first page; from 0 also makes gotResults replace the list.
            loadRoutes(0);
        } else {
            // These two cards live as long as the activity so their navigation state can be
            // updated; the other cards are created anew on each showMainCards.
            browserCard = new RideWithMeRouteBrowser();
            freeRideCard = new RideWithMeRouteFreeRide();
            showMainCards();
            // free ride, the route editor and the new waypoint card start from the rider's place
            if (savedInstanceState == null && !PermisionsHelper.canAccessLocation(this))
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            // Cached friends are merged into the shared map before the map exists; onMapReady
            // draws them later.
            loadFriendsFromCache();
            // A missing map fragment leaves mMap null, and every marker method then returns early.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null)
                mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not inspected; the cards are rebuilt whatever the user chose.
        if (requestCode == REQUEST_LOCATION && !actAsRoutesSearch)
            showMainCards(); // the new waypoint card shows the place now known
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SIGN_IN_OFFERED, signInOffered);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sign-in opens at most once per start. The flag is set before launching, so coming back
        // as a guest does not loop into sign-in again. List mode never offers sign-in.
        if (!actAsRoutesSearch && !signInOffered && !MapsActivityHelper.myProfile.backedSessionValid()) {
            signInOffered = true;
            startActivity(new Intent(this, SignInActivity.class));
        }
        // Flag 0: connects only to a navigation that runs, never starts one.
        mBound = bindService(new Intent(this, RouteNavigationService.class), mConnection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        onSessionMaybeChanged();
        loadNavHeaderIcons();
        if (!actAsRoutesSearch) {
            showMainCards();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An unbind the system rejects throws IllegalArgumentException, which is caught here.
        // Either way the binding fields are reset, so no stale service is queried after onStop.
        if (mBound) {
            try {
                unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mBound = false;
        mService = null;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the four registrations made in onCreate.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mFriendPositionReceiver);
        lbm.unregisterReceiver(mNewMediaReceiver);
        lbm.unregisterReceiver(mPostsListActionReceiver);
        super.onDestroy();
    }

    // ---- session, device configuration, drawer header

    /**
     * When the session is new (a sign-in happened since the last look): sends this device's
     * configuration and loads the profile cover of a Facebook or Google sign-in.
     */
    private void onSessionMaybeChanged() {
        // Called on every resume; the session key makes it act once per session. For example,
        // resuming twice with key "k" sends the configuration only the first time.
        MyProfile profile = MapsActivityHelper.myProfile;
        // A lost session clears the handled key, so the next valid session is handled again, even
        // if it has the same key.
        if (!profile.backedSessionValid()) {
            handledSessionKey = null;
            return;
        }
        String key = profile.getBackendSessionKey();
        if (key.equals(handledSessionKey))
            return;
        handledSessionKey = key;
        // List mode marks the session as handled without sending anything. Because the field
        // belongs to each instance, a main-mode instance still handles the session itself.
        if (actAsRoutesSearch)
            return;
        sendDeviceConfiguration();
        // The old cover URL is cleared first, so the header shows the default cover until the new
        // one arrives.
        profile.urlNavHeaderBg = "";
        loadProfileCover();
    }

    /** This device as a MyFriend: the signed-in user, with the last known position if allowed. */
    MyFriend buildThisDevice() {
        // The third constructor argument is the user's showLastGPS preference.
        MyProfile profile = MapsActivityHelper.myProfile;
        MyFriend device = new MyFriend(profile.getDisplayName(), profile.getDisplayEmail(), showLastGPS());
        device.user_id = profile.getUserId();
        device.fb_headicon = profile.getHeadIconUrl();
        // The report time is the current time, not the time of the location fix.
        device.reportdate = System.currentTimeMillis();
        Location last = lastKnownLocation();
        if (last != null) {
            device.setLatlon(new LatLng(last.getLatitude(), last.getLongitude()));
            device.loc_provider = last.getProvider();
            if (last.hasAccuracy())
                device.accuracy = last.getAccuracy();
        }
        return device;
    }

    private void sendDeviceConfiguration() {
        MyFriend device = buildThisDevice();
        // Without an email, nothing is sent.
        if (device.user_email == null || device.user_email.isEmpty())
            return;
        // Uses the id without the control sum: ANDROID_ID, or the generated fallback.
        String androidId = LocalConfiguration.getUniqueDeviceUIDWithoutControlSum(getContentResolver(), this);
        new DeviceConfigurationSendToServerTask(this, androidId, device).execute();
    }

    private Location lastKnownLocation() {
        // Without the permission this returns null and never touches the LocationManager.
        if (!PermisionsHelper.canAccessLocation(this))
            return null;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return null;
        try {
            // GPS is tried before the network provider, and the first non-null fix is used.
            // Providers the device lacks are skipped.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!lm.getAllProviders().contains(provider))
                    continue;
                Location l = lm.getLastKnownLocation(provider);
                if (l != null)
                    return l;
            }
        } catch (SecurityException e) {
            // The permission can be revoked between the check and the call, which is why
            // SecurityException is caught.
            e.printStackTrace();
        }
        return null;
    }

    /** After a Facebook or Google sign-in: asks for the cover; the task calls loadNavHeaderIcons. */
    private void loadProfileCover() {
        MyProfile profile = MapsActivityHelper.myProfile;
        AccessToken facebookToken = AccessToken.getCurrentAccessToken();
        // A Facebook token takes precedence over a Google sign-in. With neither, no cover is
        // loaded and the default stays.
        if (facebookToken != null) {
            new FacebookMyProfileTask(this, facebookToken.getUserId(), facebookToken.getToken()).execute();
        } else if (profile.signedInByGooglePlus) {
            new GooglePlusMyProfileTask(this, profile.getDisplayEmail()).execute();
        }
    }

    /**
     * Fills the drawer's header: name and email (or "Guest"), the user's picture, and the cover
     * (myProfile.urlNavHeaderBg, the default picture while there is none); shows the sign-in or
     * the sign-out entry.
     */
    public void loadNavHeaderIcons() {
        // The cover tasks can call this after the activity has finished, hence the early return.
        if (isFinishing() || isDestroyed())
            return;
        MyProfile profile = MapsActivityHelper.myProfile;
        boolean signedIn = profile.backedSessionValid();

        Menu menu = navigationView.getMenu();
        // Exactly one of the sign-in and sign-out entries is visible.
        menu.findItem(R.id.nav_sign_in).setVisible(!signedIn);
        menu.findItem(R.id.nav_sign_out).setVisible(signedIn);

        View header = navigationView.getHeaderView(0);
        TextView txtName = header.findViewById(R.id.txtNavHeaderName);
        TextView txtEmail = header.findViewById(R.id.txtNavHeaderEmail);
        ImageView imgIcon = header.findViewById(R.id.imgNavHeaderIcon);
        ImageView imgCover = header.findViewById(R.id.imgNavHeaderBg);

        if (signedIn) {
            String name = profile.getDisplayName();
            // An empty name falls back to the email.
            txtName.setText(name.isEmpty() ? profile.getDisplayEmail() : name);
            txtEmail.setText(profile.getDisplayEmail());
        } else {
            txtName.setText(R.string.nav_header_guest);
            txtEmail.setText(R.string.nav_header_guest_hint);
        }

        // Guests always get the default icon, even if an icon URL remains in the profile.
        String headIcon = signedIn ? profile.getHeadIconUrl() : "";
        if (headIcon.isEmpty()) {
            // clear cancels any pending Glide load into the view, so a late result cannot
            // overwrite the default picture.
            Glide.with(this).clear(imgIcon);
            imgIcon.setImageResource(R.drawable.ic_account_circle_head_36dp);
        } else {
            Glide.with(this).load(headIcon)
                    .apply(new RequestOptions().placeholder(R.drawable.ic_account_circle_head_36dp).circleCrop())
                    .into(imgIcon);
        }

        // A guest, or a null or empty cover URL, gets the bundled default cover.
        String cover = signedIn ? profile.urlNavHeaderBg : null;
        if (cover == null || cover.isEmpty()) {
            Glide.with(this).clear(imgCover);
            imgCover.setImageResource(R.drawable.defaultcover);
        } else {
            Glide.with(this).load(cover)
                    .apply(new RequestOptions().placeholder(R.drawable.defaultcover).centerCrop())
                    .into(imgCover);
        }
    }

    private void signOut() {
        // Google sign-out needs the client and applies only to Google sign-ins. Facebook logout is
        // called in every case.
        if (mGoogleApiClient != null && MapsActivityHelper.myProfile.signedInByGooglePlus)
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        FacebookHelper.signOutFacebook();
        MapsActivityHelper.myProfile.signOut(this);
        // Forgetting the handled key makes the next sign-in send the device configuration again.
        handledSessionKey = null;
        loadNavHeaderIcons();
        Toast.makeText(this, R.string.signed_out, Toast.LENGTH_SHORT).show();
    }

    /**
     * Required by the client built in onCreate; these callbacks do nothing here.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    // ---- drawer

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The drawer toggle handles the home button first.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes for every item, including items not handled here.
        drawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == R.id.nav_sign_in) {
            startActivity(new Intent(this, SignInActivity.class));
        } else if (id == R.id.nav_sign_out) {
            drawerLayout.post(this::signOut);   // after the drawer's own click handling, so its list shows the change
        } else if (id == R.id.nav_routes) {
            // Opens a second instance of this activity, in list mode.
            startActivity(new Intent(this, MapsActivity.class).putExtra(EXTRA_ACT_AS_ROUTES_SEARCH, true));
        } else if (id == R.id.nav_waypoints) {
            startActivity(new Intent(this, WaypointsBrowserActivity.class));
        } else if (id == R.id.nav_history) {
            startActivity(new Intent(this, MyHistoryActivity.class));
        } else if (id == R.id.nav_go_premium) {
            new GoPremiumWindow(this).show();
        } else if (id == R.id.nav_promote_business) {
            new PromoteLocalBusinessWindow(this).show();
        } else if (id == R.id.nav_promo_code) {
            AlertDialogHelper.showDialogFragmentWindow(this, new PromoCodeGeneratorWindow(), "promocodegenerator");
        } else if (id == R.id.nav_privacy_policy) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        } else {
            // Unknown items return false, so the menu does not mark them as selected.
            return false;
        }
        return true;
    }

    // ---- cards

    /** The main screen's cards; the ad card only without premium. */
    private void showMainCards() {
        // The navigation state is refreshed before the list is rebuilt, so the reused cards show
        // it.
        updateNavigationState();
        List<RideWithMeRoute> cards = new ArrayList<>();
        cards.add(browserCard);
        cards.add(new RideWithMeRouteEditor());
        cards.add(freeRideCard);
        cards.add(new RoutesListAdapter.FixedTypeRoute(RideWithMeRoute.RideWithMeRouteType.WAYPOINT_CREATE));
        // The premium flag is read on every call, so a purchase hides the ad at the next rebuild,
        // for example on resume.
        if (!MyApplication.isPremiumSubscriptionPurchased())
            cards.add(new RoutesListAdapter.FixedTypeRoute(RideWithMeRoute.RideWithMeRouteType.ROUTE_ADS));
        // setItems replaces the whole list each time.
        adapter.setItems(cards);
    }

    /** Tells the browser and free-ride cards whether a navigation of their kind runs. */
    private void updateNavigationState() {
        // With no bound service both flags stay false, so neither card shows a running navigation.
        boolean running = false;
        boolean freeRide = false;
        if (mService != null) {
            RouteNavigationService.RunningResult state = mService.isRunning();
            running = state.running;
            freeRide = state.freeridemode;
        }
        // The browser card shows a running route navigation and the free-ride card a running free
        // ride; at most one of them is on.
        if (browserCard != null)
            browserCard.setNavigationRunning(running && !freeRide);
        if (freeRideCard != null)
            freeRideCard.setNavigationRunning(running && freeRide);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type is ignored, and mService stays null.
            if (!(service instanceof RouteNavigationService.LocalBinder))
                return;
            mService = ((RouteNavigationService.LocalBinder) service).getService();
            // The cards are redrawn on both connect and disconnect, so their running state follows
            // the service.
            if (!actAsRoutesSearch)
                showMainCards();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            if (!actAsRoutesSearch)
                showMainCards();
        }
    };

    private void stopNavigation() {
        // Running work is interrupted through the binding when there is one. The service is then
        // stopped even when it is not bound.
        if (mService != null)
            mService.interruptServiceWork();
        stopService(new Intent(this, RouteNavigationService.class));
        if (!actAsRoutesSearch)
            showMainCards();
        // The toast shows only while this instance is in front, because the broadcast also reaches
        // instances behind it.
        if (resumed)
            Toast.makeText(this, R.string.navigation_stopped, Toast.LENGTH_SHORT).show();
    }

    private void openWaypointCreation() {
        // Guests are sent to sign-in instead of the waypoint dialog.
        if (!MapsActivityHelper.myProfile.backedSessionValid()) {
            startActivity(new Intent(this, SignInActivity.class));
            return;
        }
        ReportNewWaypointWindow window = new ReportNewWaypointWindow();
        Bundle args = new Bundle();
        // Arguments the dialog reads by name: the waypoint name field is shown and the email field
        // is hidden.
        args.putBoolean("showWaypointNameField", true);
        args.putBoolean("showEmailNameField", false);
        window.setArguments(args);
        AlertDialogHelper.showDialogFragmentWindow(this, window, "reportnewwaypoint");
    }

    /** A vote's outcome (VoteRouteTask's "rate"/"unrate" broadcast) on a route card shown here. */
    private void onRouteVoted(Intent intent, boolean rated) {
        // The route is named by the "id" extra. Ids not in this list, and cards that are not
        // routes, are ignored, so only an instance showing that route updates it.
        RideWithMeRoute route = adapter.findById(intent.getStringExtra("id"));
        if (route == null || route.getRouteType() != RideWithMeRoute.RideWithMeRouteType.ROUTE)
            return;
        VoteRouteTaskResult result = VoteRouteTaskResult.fromIntent(intent);
        String email = MapsActivityHelper.myProfile.getDisplayEmail();
        // On success the local score and the rated cache change together. Rate adds one and caches
        // the route; unrate subtracts one and removes it from the cache.
        if (result.apiresult) {
            if (rated) {
                route.incCurrentScore();
                new RatedRoutesCache(this).addToCache(email, route.id);
                Toast.makeText(this, R.string.thanks_for_voting_route, Toast.LENGTH_SHORT).show();
            } else {
                route.decCurrentScore();
                new RatedRoutesCache(this).removeFromCache(email, route.id);
            }
            adapter.notifyDataSetChanged();
        } else {
            result.showErrorMessage(this);
            // A failed rate with code "alreadyrated" still records the route as rated in the
            // cache, though the score stays unchanged.
            if (rated && result.code != null && result.code.equals("alreadyrated"))
                new RatedRoutesCache(this).addToCache(email, route.id);
        }
    }

    /** Broadcasts of the cards on "action-posts-list-action", told apart by their "action" extra. */
    private final BroadcastReceiver mPostsListActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an "action" extra are dropped.
            String action = intent.getStringExtra("action");
            if (action == null)
                return;
            switch (action) {
                case "openwaypointcreate":
                    // the card is on the screen in front; another MapsActivity behind it stays out
                    if (resumed)
                        openWaypointCreation();
                    break;
                case "stopNavigationService":
                    // Every instance reacts, in front or not; stopNavigation itself limits the
                    // toast to the visible instance.
                    stopNavigation();
                    break;
                case "rate":
                    onRouteVoted(intent, true);
                    break;
                case "unrate":
                    onRouteVoted(intent, false);
                    break;
                default:
                    break;
            }
        }
    };

    // ---- routes list (actAsRoutesSearch)

    private void loadRoutes(final int from) {
        // A second call while a page is loading is dropped, not queued.
        if (loadingRoutes)
            return;
        loadingRoutes = true;
        progressRoutes.setVisibility(View.VISIBLE);
        // Only the first page shows the loading text and the failure text; a later page fails
        // without a message.
        if (from == 0) {
            txtRoutesInfo.setText(R.string.routes_loading);
            txtRoutesInfo.setVisibility(View.VISIBLE);
        }
        new SearchRoutesTask(
                new SortStruct(SortStruct.SortField.currentscore, SortStruct.SortOrder.desc),
                from, ROUTES_PAGE_SIZE, new SearchForRoutesTaskResult.SearchRoutesTaskResultsListener() {
            @Override
            public void gotResults(SearchForRoutesTaskResult results) {
                // The flag is reset before the finishing check, so it cannot stay set.
                loadingRoutes = false;
                if (isFinishing() || isDestroyed())
                    return;
                progressRoutes.setVisibility(View.GONE);
                if (!results.isSuccess()) {
                    if (from == 0) {
                        txtRoutesInfo.setText(R.string.routes_failed);
                        txtRoutesInfo.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // Only successful pages are stored, so after a failure the next scroll retries the
                // same offset.
                lastRoutesPage = results;
                // Offset 0 replaces the list; any other offset appends to it.
                if (from == 0)
                    adapter.setItems(results.routes);
                else
                    adapter.addItems(results.routes);
                // The empty message is judged on the whole list, so an empty later page keeps the
                // earlier routes visible.
                if (adapter.getItemCount() == 0) {
                    txtRoutesInfo.setText(R.string.routes_none);
                    txtRoutesInfo.setVisibility(View.VISIBLE);
                } else {
                    txtRoutesInfo.setVisibility(View.GONE);
                }
            }
        }).execute();
    }

    // ---- the map and friends' positions

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Draws every friend known so far, including cached friends and those received before the
        // map was ready.
        mMap = googleMap;
        for (MyFriend friend : MapsActivityHelper.mAllFriendsMarkers.values())
            showFriendOnMap(friend);
    }

    private boolean showLastGPS() {
        // Defaults to true when the user never set the preference.
        return getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("showLastGPS", true);
    }

    /** The key of a friend in mAllFriendsMarkers and on the map: the email, else the user id. */
    static String friendKey(MyFriend friend) {
        // Emails are lowercased so that different spellings map to one friend; for example, "A@x"
        // and "a@x" share a key.
        if (friend.user_email != null && !friend.user_email.isEmpty())
            return friend.user_email.toLowerCase(Locale.ROOT);
        // With no email and a null or non-positive user id, the key is null, and such friends are
        // skipped everywhere.
        if (friend.user_id != null && friend.user_id > 0)
            return friend.uniqueStringKey();
        return null;
    }

    /** The friends kept on the map from earlier runs, unless taken off it. */
    private void loadFriendsFromCache() {
        try {
            // Entries already in the shared map are kept; the cache only fills the gaps.
            for (MyFriend friend : new MyFriendsCache(this).getAllFriends(true)) {
                String key = friendKey(friend);
                if (key == null || Boolean.TRUE.equals(friend.removedfrommap))
                    continue;
                MyFriend known = MapsActivityHelper.mAllFriendsMarkers.get(key);
                if (known == null)
                    MapsActivityHelper.mAllFriendsMarkers.put(key, friend);
            }
        } catch (RuntimeException e) {
            // A failure while reading the cache stops the merge, and the friends merged so far
            // stay.
            e.printStackTrace();
        }
    }

    /** A friend's new position from a push message: kept, cached and shown on the map. */
    private final BroadcastReceiver mFriendPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // the main screen keeps the friends; the routes list has no map
            if (actAsRoutesSearch)
                return;
            // A position counts as present if the broadcast carries "lat" or the parsed location
            // is not empty.
            MyFriend incoming = MyFriend.fromIntent(intent, showLastGPS());
            boolean hasPosition = intent.hasExtra("lat") || (incoming.gpsloc != null && !incoming.gpsloc.isempty);
            onFriendPosition(incoming, hasPosition);
        }
    };

    void onFriendPosition(MyFriend incoming, boolean hasPosition) {
        String key = friendKey(incoming);
        // A friend without a key cannot be tracked and is ignored.
        if (key == null)
            return;
        MyFriendsCache cache = new MyFriendsCache(this);
        // A friend the user took off the map stays off, even when new positions arrive.
        if (cache.getRemoveFromTheMapFlag(this, incoming.user_email))
            return;

        MyFriend friend = MapsActivityHelper.mAllFriendsMarkers.get(key);
        if (friend == null) {
            friend = incoming;
            // A new friend without a position is stored with no coordinates, so no marker is drawn
            // yet.
            if (!hasPosition)
                friend.setLatlon(null);
            MapsActivityHelper.mAllFriendsMarkers.put(key, friend);
        } else {
            // without a position the message only updates who the friend is
            friend.updateByNewData(incoming, !hasPosition, true);
        }
        // The friend is marked as shown. The on-map flag is written to the cache only when
        // updating the cached entry succeeded.
        friend.showonmap = true;
        if (cache.updateCacheByEmail(this, friend))
            cache.updateOnMapFlag(this, friend, true);

        // Checked before drawing, so the camera moves only for this instance's first marker. Later
        // friends do not pull the view away.
        boolean first = friendMarkers.isEmpty();
        showFriendOnMap(friend);
        if (first && mMap != null && friend.getPosition() != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(friend.getPosition(), FRIEND_ZOOM));
    }

    private void showFriendOnMap(MyFriend friend) {
        // Nothing can be drawn before the map is ready; onMapReady draws the stored friends later.
        if (mMap == null)
            return;
        String key = friendKey(friend);
        LatLng position = friend.getPosition();
        if (key == null || position == null)
            return;
        String title = friend.generateTitle();
        // A friend with no report time gets the current time in its snippet.
        String snippet = MyFriend.df.format(new java.util.Date(friend.reportdate > 0 ? friend.reportdate : System.currentTimeMillis()));
        Marker marker = friendMarkers.get(key);
        // One marker per key: it is created once and then updated in place, so repeated positions
        // never duplicate markers.
        if (marker == null) {
            marker = mMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(title)
                    .snippet(snippet)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(friendIcon(friend))));
            // The tag holds the same key as friendMarkers.
            marker.setTag(key);
            friendMarkers.put(key, marker);
        } else {
            marker.setPosition(position);
            marker.setTitle(title);
            marker.setSnippet(snippet);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(friendIcon(friend)));
        }
    }

    /** The friend's picture cut round, or the default icon of its kind. */
    private Bitmap friendIcon(MyFriend friend) {
        Bitmap picture = friend.getBitmap();
        if (picture != null)
            return MyFriendsHelper.getCroppedBitmap(Bitmap.createScaledBitmap(picture, 64, 64, true));
        Bitmap icon = BitmapFactory.decodeResource(getResources(), friend.getDefaultIconResource());
        // If the resource cannot be decoded, a blank transparent 24x24 bitmap is used instead.
        return icon != null ? icon : Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
    }

    /** A push told of a new photo or audio message of a friend. */
    private final BroadcastReceiver mNewMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the instance in front shows the toast.
            if (!resumed)
                return;
            // One receiver serves both actions; any action other than the image action is
            // announced as audio.
            boolean image = MyFriend.BROADCAST_ACTION_NEW_IMAGE_ARRIVED.equals(intent.getAction());
            Toast.makeText(MapsActivity.this, image ? R.string.new_image_arrived : R.string.new_audio_arrived,
                    Toast.LENGTH_LONG).show();
        }
    };
}
