package eu.cylavio.ridewithme.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.common.RoutePreviewMapFragment;
import eu.cylavio.ridewithme.common.RoutePreviewSharedViewModel;
import eu.cylavio.ridewithme.databases.MyPersonalRoutesCache;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.map.utils.direction.DCACallBack;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;
import eu.cylavio.ridewithme.tasks.ShareRouteTask;
import eu.cylavio.ridewithme.tasks.ShareRouteTaskResult;

/**
 * Route preview: a pager with the route's overview (RoutePreviewOverviewFragment3) and its map
 * (RoutePreviewMapFragment), both fed through RoutePreviewSharedViewModel with the route and the
 * directions between its waypoints, which are asked for here.
 *
 * Intent: the route as RideWithMeRoute.toIntent wrote it, and "actAsEditor" (boolean) for the
 * own-route editor. A route without an id can only come from the editor, so it opens in editor
 * mode too. An editor started without a route continues the unsaved route kept in preferences
 * (hasSavedEditorForms), or starts empty.
 *
 * In editor mode waypoints are added through WaypointsBrowserActivity (started for a result with
 * "skipids", the ids already in the route; it returns "waypoints_count" waypoints as "wp0".."wpN"),
 * the overview edits description, category and tags, the map page reorders the waypoints, and
 * the route is saved with SaveRouteWindow; the menu opens a saved route instead. The unsaved editor route is kept in preferences while
 * the screen is left, until it is saved or discarded.
 *
 * Local broadcasts handled: "action-route-preview-from-fragment" (action "recalcdirections" or
 * "invalidatetitle"), "action-route-preview-save-route" (shows SaveRouteWindow; extra
 * "autostartnavigation") and "action-route-preview-start-navigation" (the overview page starts it;
 * the pager turns to that page to show the progress).
 */
public class RoutePreviewActivity3 extends AppCompatActivity {

    private static final String TAG = "RoutePreviewActivity3";
    private static final String EDITOR_FORMS_PREFS = "route_editor_forms";
    private static final String EDITOR_FORMS_ROUTE = "route";
    private static final String STATE_ROUTE = "route";
    private static final String STATE_ACT_AS_EDITOR = "actAsEditor";
    private static final String STATE_SAVED_FINGERPRINT = "editorSavedFingerprint";
    static final int REQUEST_ADD_WAYPOINTS = 4801;

    public ViewPager viewPager;
    public NestedScrollView nestedScrollView;
    /** The latest picture of the map page, scaled to 600 px wide; null until one was taken. */
    public Bitmap mBmpLastMapSnapshot;

    private RideWithMeRoute route;
    private boolean actAsEditor = false;
    private RoutePreviewSharedViewModel model;
    private long mLastDirectionsRequest = 0;
    /** Editor: what the route looked like when last saved (or opened saved); null when never saved. */
    private String mEditorSavedFingerprint;

    /** Whether an unsaved editor route is kept, so the editor continues it. */
    public static boolean hasSavedEditorForms(Context ctx) {
        return ctx.getSharedPreferences(EDITOR_FORMS_PREFS, Context.MODE_PRIVATE).contains(EDITOR_FORMS_ROUTE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate: restored fragments are attached there (onAttachFragment).
        readRoute(savedInstanceState);

        super.onCreate(savedInstanceState);

        if (route == null) {
            Log.w(TAG, "started without a route");
            finish();
            return;
        }

        setContentView(R.layout.activity_route_preview3);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        invalidateTitle();

        nestedScrollView = findViewById(R.id.nestedScrollView);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagesAdapter(getSupportFragmentManager()));

        Button btnPageOverview = findViewById(R.id.btnPageOverview);
        Button btnPageMap = findViewById(R.id.btnPageMap);
        btnPageOverview.setOnClickListener(v -> viewPager.setCurrentItem(0, true));
        btnPageMap.setOnClickListener(v -> viewPager.setCurrentItem(1, true));

        View layoutEditorButtons = findViewById(R.id.layoutEditorButtons);
        layoutEditorButtons.setVisibility(actAsEditor ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnAddWaypoints).setOnClickListener(v -> startAddingWaypoints());
        findViewById(R.id.btnSaveRoute).setOnClickListener(v -> showSaveRouteWindow(false));

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(mFromFragmentReceiver, new IntentFilter("action-route-preview-from-fragment"));
        lbm.registerReceiver(mSaveRouteReceiver, new IntentFilter("action-route-preview-save-route"));
        lbm.registerReceiver(mStartNavigationReceiver, new IntentFilter("action-route-preview-start-navigation"));

        model = ViewModelProviders.of(this).get(RoutePreviewSharedViewModel.class);
        model.setRoute(route);
        requestDirections();
    }

    /** Sets route and actAsEditor from the saved state, the intent or the kept editor route. */
    private void readRoute(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ROUTE)) {
            route = RideWithMeRoute.fromBundle(savedInstanceState.getBundle(STATE_ROUTE));
            actAsEditor = savedInstanceState.getBoolean(STATE_ACT_AS_EDITOR, false);
            mEditorSavedFingerprint = savedInstanceState.getString(STATE_SAVED_FINGERPRINT);
            return;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        boolean hasRoute = extras != null && (extras.containsKey("id") || extras.containsKey("waypointscount"));
        actAsEditor = intent.getBooleanExtra("actAsEditor", false) || (hasRoute && !extras.containsKey("id"));

        if (hasRoute) {
            route = RideWithMeRoute.fromIntent(intent);
            // a route opened from the server or from the saved routes counts as saved
            mEditorSavedFingerprint = route.id != null ? editorFingerprint(route) : null;
        } else if (actAsEditor) {
            route = loadEditorForms(this);
            if (route == null)
                route = new RideWithMeRoute();
            mEditorSavedFingerprint = null;
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof RoutePreviewOverviewFragment3)
            ((RoutePreviewOverviewFragment3) fragment).actAsEditor(actAsEditor);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (route != null) {
            Intent holder = new Intent();
            route.toIntent(holder);
            outState.putBundle(STATE_ROUTE, holder.getExtras() != null ? holder.getExtras() : new Bundle());
            outState.putBoolean(STATE_ACT_AS_EDITOR, actAsEditor);
            outState.putString(STATE_SAVED_FINGERPRINT, mEditorSavedFingerprint);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (actAsEditor && route != null) {
            if (isEditorRouteSaved() || route.getWaypointsSize() == 0)
                clearEditorForms(this);
            else
                saveEditorForms(this, route);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mFromFragmentReceiver);
        lbm.unregisterReceiver(mSaveRouteReceiver);
        lbm.unregisterReceiver(mStartNavigationReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route_preview, menu);
        menu.findItem(R.id.action_discard_route).setVisible(actAsEditor);
        menu.findItem(R.id.action_open_saved_route).setVisible(actAsEditor);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share_route) {
            shareRoute();
            return true;
        }
        if (id == R.id.action_open_saved_route) {
            chooseSavedRoute();
            return true;
        }
        if (id == R.id.action_discard_route) {
            // nothing is kept: the next editor starts empty
            clearEditorForms(this);
            mEditorSavedFingerprint = editorFingerprint(route);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lists the saved routes (MyPersonalRoutesCache); the chosen one opens in the editor instead of this route. */
    private void chooseSavedRoute() {
        final List<MyPersonalRoutesCache.MyRoute> saved = new MyPersonalRoutesCache(this).getMyRoutes();
        if (saved.isEmpty()) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.open_saved_route), getString(R.string.no_saved_routes));
            return;
        }
        String[] names = new String[saved.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = saved.get(i).name;
        new AlertDialog.Builder(this).setTitle(R.string.open_saved_route).setItems(names, (dialog, which) -> {
            RideWithMeRoute chosen = saved.get(which).toRoute();
            if (chosen == null)
                return;
            Intent intent = new Intent(this, RoutePreviewActivity3.class);
            chosen.toIntent(intent);
            intent.putExtra("actAsEditor", true);
            startActivity(intent);
            finish();
        }).show();
    }

    private void shareRoute() {
        if (route == null || route.getWaypointsSize() == 0) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error), getString(R.string.select_at_least_one_waypoint));
            return;
        }
        new ShareRouteTask(this, route, new ShareRouteTask.ShareRouteTaskCallback() {
            @Override
            public void onResult(ShareRouteTaskResult result) {
                Log.d(TAG, "shared: " + result.success + " " + result.url);
            }
        }).execute();
    }

    private void invalidateTitle() {
        String name = route != null ? route.getNameLocal() : null;
        if (name == null || name.isEmpty())
            setTitle(actAsEditor ? getString(R.string.new_route_title) : getString(R.string.app_name));
        else
            setTitle(name);
    }

    // ---- directions

    /** Asks the server for the directions between consecutive waypoints; only the latest answer counts. */
    private void requestDirections() {
        List<RideWithMeWaypointOrdered> waypoints = route.getWaypoints() != null
                ? new ArrayList<>(route.getWaypoints()) : new ArrayList<RideWithMeWaypointOrdered>();
        mLastDirectionsRequest = Math.max(System.currentTimeMillis(), mLastDirectionsRequest + 1);
        GeoHelper.recalculateDirections(this, waypoints, mDirectionsCallback, mLastDirectionsRequest);
    }

    private final DCACallBack mDirectionsCallback = new DCACallBack() {
        @Override
        public void onDirectionLoaded(HashMap<String, List<GDirection>> waypointDirections, long requestTimestamp) {
            if (requestTimestamp != mLastDirectionsRequest || isFinishing() || model == null)
                return;
            model.setDirectionsMap(waypointDirections);

            // the route's length and riding time from the directions it needs
            route.resetDistanceAndTimeCalculations();
            for (List<GDirection> directions : route.filterOnlyNeededDirections(waypointDirections).values()) {
                route.calcTotalDistance(directions, false);
                route.calcTotalTime(directions, false);
            }
        }

        @Override
        public void onDirectionLoaded(List<GDirection> directions, String response) {
        }
    };

    // ---- broadcasts

    private final BroadcastReceiver mFromFragmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if ("recalcdirections".equals(action)) {
                requestDirections();
            } else if ("invalidatetitle".equals(action)) {
                // sent by SaveRouteWindow after the route was saved
                invalidateTitle();
                if (actAsEditor)
                    mEditorSavedFingerprint = editorFingerprint(route);
            }
        }
    };

    private final BroadcastReceiver mSaveRouteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSaveRouteWindow(intent.getBooleanExtra("autostartnavigation", false));
        }
    };

    private final BroadcastReceiver mStartNavigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewPager != null)
                viewPager.setCurrentItem(0, true);
        }
    };

    private void showSaveRouteWindow(boolean autostartnavigation) {
        if (route == null || route.getWaypointsSize() == 0) {
            AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error), getString(R.string.select_at_least_one_waypoint));
            return;
        }
        // a fresh picture of the map page reaches the window through "...-map-screenshot-ready"; the
        // picture of the window's own map, once that map has loaded, replaces it
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action-route-preview-make-map-screenshot"));
        SaveRouteWindow window = new SaveRouteWindow(this);
        window.setRouteDetails(route, autostartnavigation);
        window.setMapSnapshot(mBmpLastMapSnapshot);
        window.show();
    }

    // ---- editor: adding waypoints

    private void startAddingWaypoints() {
        Intent intent = new Intent(this, WaypointsBrowserActivity.class);
        List<String> ids = route.getWaypointsIDs();
        intent.putExtra("skipids", ids.toArray(new String[0]));
        startActivityForResult(intent, REQUEST_ADD_WAYPOINTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ADD_WAYPOINTS || resultCode != RESULT_OK || data == null)
            return;

        List<String> present = route.getWaypointsIDs();
        long order = 0;
        if (route.getWaypoints() != null) {
            for (RideWithMeWaypointOrdered w : route.getWaypoints())
                order = Math.max(order, w.order);
        }

        int added = 0;
        int count = data.getIntExtra("waypoints_count", 0);
        for (int i = 0; i < count; i++) {
            RideWithMeWaypoint picked = RideWithMeWaypoint.fromIntent("wp" + i, data);
            if (picked.id == null || present.contains(picked.id))
                continue;
            RideWithMeWaypointOrdered w = new RideWithMeWaypointOrdered();
            w.updateBy(picked);
            w.order = ++order;
            route.addWaypoint(w, null);
            present.add(picked.id);
            added++;
        }

        if (added > 0) {
            model.setRoute(route);
            requestDirections();
        }
    }

    // ---- editor: the unsaved route kept in preferences

    private boolean isEditorRouteSaved() {
        return mEditorSavedFingerprint != null && mEditorSavedFingerprint.equals(editorFingerprint(route));
    }

    /** What the editor changes: name, description, category, tags and the waypoints in order. */
    private static String editorFingerprint(RideWithMeRoute r) {
        if (r == null)
            return "";
        return r.id + "|" + r.getNameLocal() + "|" + r.getDescriptionLocal() + "|" + r.getCategories()
                + "|" + r.getTags() + "|" + r.getWaypointsIDs();
    }

    private static void saveEditorForms(Context ctx, RideWithMeRoute r) {
        try {
            JSONObject doc = new JSONObject();
            r.toJson(doc);
            JSONObject envelope = new JSONObject();
            if (r.id != null)
                envelope.put("id", r.id);
            envelope.put("doc", doc);
            ctx.getSharedPreferences(EDITOR_FORMS_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(EDITOR_FORMS_ROUTE, envelope.toString()).apply();
        } catch (JSONException e) {
            Log.w(TAG, "editor route not kept", e);
        }
    }

    private static RideWithMeRoute loadEditorForms(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(EDITOR_FORMS_PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(EDITOR_FORMS_ROUTE, null);
        if (saved == null)
            return null;
        try {
            return RideWithMeRoute.fromJson(new JSONObject(saved));
        } catch (JSONException e) {
            Log.w(TAG, "kept editor route unreadable", e);
            return null;
        }
    }

    private static void clearEditorForms(Context ctx) {
        ctx.getSharedPreferences(EDITOR_FORMS_PREFS, Context.MODE_PRIVATE).edit().remove(EDITOR_FORMS_ROUTE).apply();
    }

    // ---- pages

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                RoutePreviewOverviewFragment3 overview = new RoutePreviewOverviewFragment3();
                overview.actAsEditor(actAsEditor);
                return overview;
            }
            return new RoutePreviewMapFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.route_preview_overview : R.string.route_preview_map);
        }
    }
}
