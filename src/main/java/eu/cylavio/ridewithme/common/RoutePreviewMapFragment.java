/*
 * Shows a route's waypoints and driving directions on a Google map inside a scrolling preview
 * screen, and lets the user reorder the waypoints by tapping markers. Route and directions arrive
 * through observers on an activity-scoped shared view model: each route change rebuilds the
 * markers, and each directions change rebuilds the markers and then draws polylines in a later
 * main-thread step. A long press on a marker starts an edit mode in which markers are numbered in
 * tap order. Finishing writes the new order back to the model and broadcasts a request to
 * recompute directions. Map snapshots are taken after every rebuild and on broadcast request, then
 * scaled and handed to the hosting activity.
 */
package eu.cylavio.ridewithme.common;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.activity.RoutePreviewActivity3;
import eu.cylavio.ridewithme.activity.WaypointPreviewWindow;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.map.utils.direction.GDirectionsApiUtils;
import eu.cylavio.ridewithme.map.utils.direction.IGDFormatter;
import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDPath;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;
import eu.cylavio.ridewithme.map.utils.direction.util.GDirectionMapsOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own map-ready and snapshot callback, so getMapAsync and GoogleMap.snapshot both
 * report back into this instance.
 */
public class RoutePreviewMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.SnapshotReadyCallback {

    private static final String TAG = "RoutePreviewMapFragment";
    private View layoutChangeOrderProcess;

    private ImageView imgChangeOrderProcessAccept;
    private ImageView imgChangeOrderProcessCancel;

    private View layoutRegularButtonsLine1;
    private View layoutRegularButtonsLine2;

    /**
     * Starts locked: map gestures are off and touches on the overlay image fall through, so the
     * surrounding scroll view keeps scrolling.
     */
    private boolean mapLocked = true;
    private RideWithMeRoute route;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;

    private IconGenerator iconFactory;
    private IconGenerator iconFactoryBigger;
    /**
     * Looks up the waypoint behind each marker by Marker.getId(); it is filled during marker
     * placement and emptied on every rebuild because the old marker ids no longer exist.
     */
    private HashMap<String,RideWithMeWaypointOrdered> markerWaypointMap = new HashMap<>();
    /**
     * Null until the first rebuild with at least one waypoint; its order matches the order in
     * which markers were placed.
     */
    private List<Marker> currentMarkers;
    /**
     * Holds the direction lines drawn so far so that entering edit mode can remove them without
     * clearing the markers.
     */
    private List<Polyline> currentPolylines = new ArrayList<>();

    private RoutePreviewSharedViewModel model;
    private HashMap<String, Boolean> mapImagesRefreshed = new HashMap<>();

    private boolean mEditModeEnabled = false;
    /**
     * Next number to hand out while reordering; makeMarkerFirst sets it to 2, and once it passes
     * the marker count every marker has been numbered.
     */
    private int mEditCurrentNumber = 0;
    private WaypointPreviewSharedViewModel waypointSharedModel;

    /**
     * Reports false until both the map and its fragment exist, even if markers were already
     * counted.
     */
    public boolean hasAtLeastTwoMarkers() {
        if(mMap!=null && mMapFragment!=null){
            return currentMarkers != null && currentMarkers.size() >= 2;
        }else{
            return false;
        }
    }

    /**
     * Returns the whole map fragment view, not a single marker's view, but only when at least one
     * marker is shown.
     */
    public View getFirstMarkerView(){
        if(mMap!=null && mMapFragment!=null){
            if(currentMarkers !=null && !currentMarkers.isEmpty()){
                return mMapFragment.getView();
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Two generators share the same text style; the bigger one also uses the bigger_marker
        // layout and is only used for blanked markers in edit mode.
        iconFactory = new IconGenerator(getContext());
        iconFactory.setTextAppearance(R.style.waypoint_icon_with_text);

        iconFactoryBigger = new IconGenerator(getContext());
        iconFactoryBigger.setTextAppearance(R.style.waypoint_icon_with_text);

        View v = getLayoutInflater().inflate(R.layout.bigger_marker, null);
        iconFactoryBigger.setContentView(v);

        // Shared with the waypoint preview dialog, which is opened from an info window click.
        waypointSharedModel = ViewModelProviders.of(getActivity()).get(WaypointPreviewSharedViewModel.class);

        // Registered here and removed in onDestroy, so snapshot requests are heard for the whole
        // fragment lifetime, even while its view is gone.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mActionReceiver, new IntentFilter("action-route-preview-make-map-screenshot"));

    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mActionReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_route_preview_page1,container,false);

        model =
                 ViewModelProviders.of(getActivity()).get(RoutePreviewSharedViewModel.class);

        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then mMap is null.
        mMapFragment.getMapAsync(this);

        ImageView transparentImage = (ImageView) v.findViewById(R.id.transparent_image);

        if (transparentImage != null) {

            transparentImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Returning false when locked leaves the event unconsumed, and with gestures
                    // disabled the scroll view handles the drag.
                    if (RoutePreviewMapFragment.this.mapLocked) { // map locked let's it pass

                        return false;

                    } else {

                        // When unlocked, ACTION_DOWN and ACTION_MOVE stop the scroll view from
                        // stealing the gesture, so map panning works inside it; ACTION_UP hands
                        // control back.
                        RoutePreviewActivity3 activity = (RoutePreviewActivity3) getActivity();

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Disallow NestedScrollView to intercept touch events.
                                activity.nestedScrollView.requestDisallowInterceptTouchEvent(true);
                                // Disable touch on transparent view
                                return false;

                            case MotionEvent.ACTION_UP:
                                // Allow NestedScrollView to intercept touch events.
                                activity.nestedScrollView.requestDisallowInterceptTouchEvent(false);
                                return true;

                            case MotionEvent.ACTION_MOVE:
                                activity.nestedScrollView.requestDisallowInterceptTouchEvent(true);
                                return false;

                            default:
                                return true;
                        }

                    }
                }
            });
        }

        final ImageView imgLockMap = v.findViewById(R.id.imgLockMap);

        imgLockMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The icon is chosen from the state before the toggle: a locked map shows the open
                // lock once it becomes unlocked.
                if (RoutePreviewMapFragment.this.mapLocked) {
                    imgLockMap.setImageResource(R.drawable.ic_lock_open_black_24dp);
                } else {
                    imgLockMap.setImageResource(R.drawable.ic_lock_black_24dp);
                }

                RoutePreviewMapFragment.this.mapLocked = !RoutePreviewMapFragment.this.mapLocked;

                RoutePreviewMapFragment.this.updateMapGestures();

            }
        });

        imgChangeOrderProcessAccept = v.findViewById(R.id.imgChangeOrderProcessAccept);
        imgChangeOrderProcessCancel = v.findViewById(R.id.imgChangeOrderProcessCancel);

        layoutChangeOrderProcess= v.findViewById(R.id.layoutChangeOrderProcess);
        layoutRegularButtonsLine1= v.findViewById(R.id.layoutRegularButtonsLine1);
        layoutRegularButtonsLine2= v.findViewById(R.id.layoutRegularButtonsLine2);

        // Must come after the three layouts are found, because it changes their visibility
        // directly.
        invalidateEditUI();

        imgChangeOrderProcessCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelMarkersOrderEditMode();
            }
        });

        imgChangeOrderProcessAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishMarkersOrderEditMode();
            }
        });

        return v;

    }



    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        updateMapGestures();

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng latLng) {

            }
        });

        // The long-press handling lives in the drag listener; its long-click callback starts
        // marker reordering.
        mMap.setOnMarkerDragListener(longClickListener);

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                // Outside edit mode the default marker behaviour, such as the info window, runs.
                if(!isEditModeEnabled()) return false;

                // Only unnumbered markers take the next number; a tap on a numbered marker is
                // still consumed and changes nothing. With three markers, after the first is 1,
                // tapping the others gives 2 and then 3, the counter reaches 4, exceeds 3, and
                // edit mode finishes on its own.
                if(marker.getTitle().isEmpty()){

                    Context context = getContext();

                    RideWithMeWaypointOrdered waypoint = markerWaypointMap.get(marker.getId());

                    marker.setTitle(Integer.toString(mEditCurrentNumber));

                    GeoHelper.updateMarkerIcon(context,marker,waypoint,iconFactory,mEditCurrentNumber);

                    mEditCurrentNumber++;

                    if(mEditCurrentNumber > currentMarkers.size()) finishMarkersOrderEditMode();

                }

                return true;
            }
        });

        GeoHelper.setInfoWindowAdapter(getActivity(), mMap, markerWaypointMap, true);

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                RideWithMeWaypointOrdered waypoint = markerWaypointMap.get(marker.getId());

                WaypointPreviewWindow window = new WaypointPreviewWindow();

                // The chosen waypoint goes to the shared model before the dialog is shown, since
                // the window is created with no arguments.
                waypointSharedModel.setWaypoint(waypoint);

                AlertDialogHelper.showDialogFragmentWindow(getActivity(),window,"waypointpreview");
            }
        });

        model.getRoute().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {

                RoutePreviewMapFragment.this.route = (RideWithMeRoute) o;

                rebuildMap(true);

            }
        });

        model.getDirectionsMap().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {

                HashMap<String, List<GDirection> > directionsMap = (HashMap<String, List<GDirection> >) o;

                // Distance and time figures are reset before the markers are rebuilt and the new
                // directions drawn.
                route.resetDistanceAndTimeCalculations();

                rebuildMap(true);

                RoutePreviewMapFragment.this.onDirectionLoadedAsync(directionsMap);

            }
        });

    }

    /**
     * Does nothing without a context or without waypoints; otherwise it replaces every marker,
     * refreshes the lookup map and listener list, optionally zooms to fit, and requests a new
     * snapshot.
     */
    private void rebuildMap(boolean zoomOnSuccess) {

        Context context = getContext();

        if(context==null) return;

        if (route.getWaypointsSize()>0) {

            if (this.currentMarkers !=null) {

                for (Marker marker : this.currentMarkers) {
                    marker.remove();
                }

                this.currentMarkers.clear();

            }


            markerWaypointMap.clear();
            // Clearing the map also erases any direction lines, which is why directions are drawn
            // again after each rebuild.
            mMap.clear();

            List<Marker> listReturned = GeoHelper.placeMarkersOnTheMap(context, mMap, this.route.getWaypoints(),markerWaypointMap,iconFactory,mEditModeEnabled,null);

            this.currentMarkers =  listReturned;

            // The long-press listener was built before any markers existed, so it receives each
            // new list here.
            this.longClickListener.setCurrentMarkers(listReturned);

            if (zoomOnSuccess) GeoHelper.zoomMapToFitAllMarkers(context,mMap,this.route.getWaypoints());

            generateMapSnapshot();

        }

    }

    /**
     * Debug helpers that log each marker or each marker-to-waypoint entry by id.
     */
    private void dumpList(List<Marker> list) {

        for(Marker marker : list){

            Log.d(TAG,marker.getId()+"=>"+marker);

        }

    }

    private void dumpHashMap(HashMap<String,RideWithMeWaypointOrdered> markerWaypointMap) {

        Iterator it = markerWaypointMap.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();

            Log.d(TAG,pair.getKey()+"=>"+pair.getValue());

        }

    }

    /**
     * Constructed while currentMarkers is still null; rebuildMap supplies the real list later.
     */
    LinkMarkerLongClickListener longClickListener = new LinkMarkerLongClickListener(this.currentMarkers){

        @Override
        public void onLongClickListener(Marker marker) {

            // A second long press during editing is ignored, so numbering is not restarted.
            if(isEditModeEnabled()) return;

            // Enabling edit mode swaps the button rows and removes the direction lines before the
            // markers are blanked and the pressed one becomes number 1.
            setEditModeEnabled(true);

            makeMarkersOrderBlank();

            makeMarkerFirst(marker);

        }

    };

    private void makeMarkerFirst(Marker marker) {

        Context context = getContext();

        RideWithMeWaypointOrdered waypoint = markerWaypointMap.get(marker.getId());

        marker.setTitle("1");

        GeoHelper.updateMarkerIcon(context,marker,waypoint,iconFactory,1);

        mEditCurrentNumber=2;

    }

    /**
     * Empty titles mark a marker as not yet numbered; the marker click handler and the finishing
     * steps rely on that.
     */
    private void makeMarkersOrderBlank() {

        Context context = getContext();

        for(Marker marker : this.currentMarkers){

            RideWithMeWaypointOrdered waypoint = markerWaypointMap.get(marker.getId());

            marker.setTitle("");

            GeoHelper.updateMarkerIcon(context,marker,waypoint,iconFactoryBigger,null);

        }

    }

    private boolean isEditModeEnabled() {
        return mEditModeEnabled;
    }

    /**
     * Only enabling removes direction lines; disabling leaves redrawing to the broadcast that asks
     * for directions again.
     */
    private void setEditModeEnabled(boolean editModeEnabled) {

        mEditModeEnabled = editModeEnabled;

        invalidateEditUI();

        if(editModeEnabled){
            removeDirectionsFromTheMap();
        }

    }

    private void invalidateEditUI() {

        if(mEditModeEnabled){

            layoutChangeOrderProcess.setVisibility(View.VISIBLE);
            layoutRegularButtonsLine1.setVisibility(View.GONE);
            layoutRegularButtonsLine2.setVisibility(View.GONE);

        }else{

            layoutChangeOrderProcess.setVisibility(View.GONE);
            layoutRegularButtonsLine1.setVisibility(View.VISIBLE);
            layoutRegularButtonsLine2.setVisibility(View.VISIBLE);

        }

    }

    private void removeDirectionsFromTheMap() {

        for(Polyline polyline : this.currentPolylines){
            polyline.remove();
        }

        this.currentPolylines.clear();

    }

    private void cancelMarkersOrderEditMode() {

        // The map is cleared before rebuilding without zoom, so the camera stays where the user
        // left it.
        mMap.clear();

        setEditModeEnabled(false);

        rebuildMap(false);

        // Directions were removed on entering edit mode, so the host is asked to recalculate them.
        final Intent intent = new Intent("action-route-preview-from-fragment");
        intent.putExtra("action","recalcdirections");

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }



    private void finishMarkersOrderEditMode() {

        // A counter at or below the marker count means some markers were never tapped; the dialog
        // lets the user keep them, delete them, or go back to tapping.
        if(mEditCurrentNumber <= currentMarkers.size()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(R.string.not_selected_waypoints);

            builder.setMessage(R.string.not_selected_waypoints_question)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_include_them, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            finishMarkersOrderEditModeProgress();

                            dialog.cancel();

                        }
                    })
                    .setNegativeButton(R.string.text_remove_them, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            removeMarkersWithoutNumber();

                            finishMarkersOrderEditModeProgress();

                            dialog.cancel();

                        }
                    })
                    .setNeutralButton(R.string.text_back, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        }else{

            finishMarkersOrderEditModeProgress();

        }

    }

    /**
     * Drops each unnumbered marker from the map, the lookup map and the route, and keeps only
     * numbered markers in the new list.
     */
    private void removeMarkersWithoutNumber() {

        List<Marker> newRemainderList = new ArrayList<>();

        for(Marker marker : this.currentMarkers){

            if(marker.getTitle().isEmpty()){

                RideWithMeWaypointOrdered waypoint = markerWaypointMap.get(marker.getId());

                markerWaypointMap.remove(marker.getId());

                marker.remove();

                route.removeWaypointById(waypoint.id);

            }else{
                newRemainderList.add(marker);
            }

        }

        this.currentMarkers=newRemainderList;

    }

    /**
     * First pass gives numbered markers their number as order and finds the highest one; the
     * second pass appends the rest in list order. Titles 1, empty, 2 give orders 1, 3, 2.
     */
    private void finishMarkersOrderEditModeProgress() {

        // Starting at -1 keeps the sentinel value distinct from any real number.
        long currentNumber = -1;

        for(Marker marker : this.currentMarkers){

            RideWithMeWaypointOrdered waypoint = markerWaypointMap.get(marker.getId());

            waypoint.order = -1;

            if(marker.getTitle().isEmpty()) continue;

            long markerNumber = Long.parseLong(marker.getTitle());

            waypoint.order = markerNumber;

            currentNumber = Math.max(currentNumber,markerNumber);

        }

        // Waypoints left without a number are appended after the highest chosen one
        for(Marker marker : this.currentMarkers){

            RideWithMeWaypointOrdered waypoint = markerWaypointMap.get(marker.getId());

            if(waypoint.order == -1){

                currentNumber += 1;

                waypoint.order = currentNumber;

            }

        }

        // Orders are set on the waypoint objects before the route is sorted and pushed back into
        // the model, which fires the route observer and rebuilds the markers.
        route.sortWaypoints();

        setEditModeEnabled(false);

        model.setRoute(route);

        final Intent intent = new Intent("action-route-preview-from-fragment");
        intent.putExtra("action","recalcdirections");

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Requires mMap to be set, because it changes the map's UI settings directly.
     */
    private void updateMapGestures() {

        if (this.mapLocked) {

            mMap.getUiSettings().setAllGesturesEnabled(false);

        } else {

            mMap.getUiSettings().setAllGesturesEnabled(true);

        }
    }

    /**
     * Carries the directions map through an AsyncTask whose background step does no work, so
     * drawing runs in a later main-thread turn instead of inside the observer call.
     */
    public class BuildDirectionsTask extends AsyncTask<String, Void, Boolean>
    {
        private final HashMap<String, List<GDirection>> directions;

        public BuildDirectionsTask(HashMap<String, List<GDirection> > directions)
        {
            this.directions = directions;
        }

        @Override
        protected Boolean doInBackground(String... urls)
        {

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // The map and the list of drawn lines are touched on the main thread only.
            RoutePreviewMapFragment.this.onDirectionLoaded(directions, true);
        }

    }

    public void onDirectionLoadedAsync(HashMap<String, List<GDirection> > directionsMap) {

        new BuildDirectionsTask(directionsMap).execute();

    }

    /**
     * Draws each needed direction with a 10px line at z-index 5 and records every added polyline;
     * nothing is drawn for directions that come in after the activity is gone. Total and per-draw
     * times are logged under PROFILER.
     */
    public void onDirectionLoaded(HashMap<String, List<GDirection> > directionsMap,boolean ensureBounds) {

        final long startTime = System.currentTimeMillis();

        // The route decides which directions are kept before anything is drawn.
        directionsMap = route.filterOnlyNeededDirections(directionsMap);

        // Only the list is reset here; the previous lines were already removed from the map by the
        // rebuild before this call.
        currentPolylines.clear();

        long directionsInternalTime = 0;

        for (Map.Entry<String, List<GDirection> > dirs : directionsMap.entrySet()) {

            for(int i =0 ;i<dirs.getValue().size();i++) {

                GDirectionMapsOptions options = new GDirectionMapsOptions.Builder()
                        .setPolylineOptions(
                                new PolylineOptions()
                                        .width(10f)
                                        .zIndex(5.0f))
                        .setFormatter(new FormatterSimple())
                        .build();


                long drawStart = System.currentTimeMillis();

                FragmentActivity ctx = this.getActivity();

                if (ctx != null) {

                    GDirectionsApiUtils.drawGDirection(
                            ctx,
                            dirs.getValue().get(i),
                            mMap,
                            options,
                            false,
                            ensureBounds,
                            new GDirectionsApiUtils.DrawGDirectionListener() {
                                @Override
                                public void polylineAdded(Polyline polyline) {
                                    currentPolylines.add(polyline);
                                }
                            }

                            );

                }

                directionsInternalTime += System.currentTimeMillis() - drawStart;

            }

        }

        final long endTime = System.currentTimeMillis();

        Log.d("PROFILER","RoutePreviewMapFragment.onDirectionLoaded: "+Long.toString(endTime - startTime)+" ms");
        Log.d("PROFILER","GDirectionsApiUtils.drawGDirection (TOTAL): "+Long.toString(directionsInternalTime)+" ms");

    }


    /**
     * Supplies the text for direction info windows: a distance title and the path's HTML
     * instructions turned into plain text.
     */
    public class FormatterSimple implements IGDFormatter
    {
        @Override
        public String getTitle(GDPath gdPath) {
            return "Distance :"+gdPath.getDistance();
        }

        @Override
        public void setContents(Marker marker, GDirection gdDirection, GDLegs gdLegs, GDPath gdPath) {


        }

        @Override
        public String getSnippet(GDPath gdPath) {
            String html = gdPath.getHtmlText();
            // Html.fromHtml strips the markup so the snippet shows plain text.
            return Html.fromHtml(html).toString();
        }

        @Override
        public boolean isInfoWindows() {
            return true;
        }
    }

    /**
     * Reacts to the make-map-screenshot broadcast registered in onCreate.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            generateMapSnapshot();

        }
    };

    private void generateMapSnapshot() {

        // The picture arrives in onSnapshotReady.
        if (mMap != null) mMap.snapshot(this);

    }


    /**
     * Scales the snapshot to 600 px wide with the aspect ratio kept by integer division: 1080x1920
     * gives 600x1066. Empty bitmaps are skipped, which also avoids dividing by zero width.
     */
    @Override
    public void onSnapshotReady(Bitmap bitmap) {

        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        final int W = 600;

        if(w > 0 && h > 0 ){

            final int H = W*h/w;

            RoutePreviewActivity3 activity = (RoutePreviewActivity3) getActivity();

            if(activity!=null) {

                // The scaled bitmap is stored on the activity first, then the ready broadcast
                // tells listeners it can be read.
                activity.mBmpLastMapSnapshot = Bitmap.createScaledBitmap(bitmap, W, H, false);

                final Intent intent = new Intent("action-route-preview-map-screenshot-ready");

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            }

        }


    }

    class BiggerIconGenerator extends IconGenerator {

        public BiggerIconGenerator(Context context) {
            super(context);
        }



    }

}
