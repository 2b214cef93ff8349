/*
 * Shows a full-screen dialog that saves a route, either as a new saved route or over an existing
 * one picked in a spinner. A non-interactive map preview draws the route's waypoint markers and
 * snapshots itself once loaded, and the bitmap is stored with the row. The host activity can also
 * supply a snapshot through a local broadcast, and whichever snapshot arrives last is used.
 * Callers construct the dialog and then call setRouteDetails, because the constructor fills the
 * fields while no route is set. A successful save broadcasts a title refresh, optionally starts
 * navigation, and dismisses the dialog.
 */
package eu.cylavio.ridewithme.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.ui.IconGenerator;

import eu.cylavio.ridewithme.CustomSpinner;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.SavedRoutesSpinnerAdapter;
import eu.cylavio.ridewithme.databases.MyPersonalRoutesCache;
import eu.cylavio.ridewithme.helpers.GeoHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveRouteWindow extends Dialog {
    /**
     * Host activity; the snapshot receiver casts it to RoutePreviewActivity3 to read that
     * activity's last snapshot.
     */
    Activity context_;
    private final View btnClose;
    private final Button btnSend;
    private final TextView txtBaseRouteName;
    private final EditText txtRouteName;
    private final CustomSpinner spinnerReplaceExisting;
    private SavedRoutesSpinnerAdapter mAdapter;
    private RideWithMeRoute route;
    private IconGenerator iconFactory;
    /**
     * Set through setRouteDetails; when true, a successful save also broadcasts the
     * start-navigation action.
     */
    private boolean autostartnavigation = false;

    public SaveRouteWindow(Activity activ) {
        super(activ);
        context_ = activ;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.save_route_layout);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        txtBaseRouteName = findViewById(R.id.txtBaseRouteName);
        txtRouteName = findViewById(R.id.txtRouteName);
        spinnerReplaceExisting = findViewById(R.id.spinnerReplaceExisting);
        iconFactory = new IconGenerator(context_);
        iconFactory.setTextAppearance(R.style.waypoint_icon_with_text);

        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveRouteWindow.this.dismiss();
            }
        });

        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processSave();
            }
        });

        // The view has no saved state to restore, so it is created with null; gestures are turned
        // off once the map is ready, so the preview stays fixed on the route.
        mMapView = findViewById(R.id.mapView);
        if (mMapView != null) {
            mMapView.onCreate(null);
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    MapsInitializer.initialize(context_);
                    map = googleMap;
                    map.getUiSettings().setAllGesturesEnabled(false);
                    buildMap();
                }
            });
        }

        btnSend.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/salaryma.ttf"));

        // The route is still null here, so this shows an empty name and the "none" base label;
        // setRouteDetails runs FillMe again once a route is given.
        FillMe();
        invalidateSaveButton();

        // Registered for the dialog's lifetime and removed in onDetachedFromWindow; it must stay
        // paired with that call so no receiver is left holding this dialog.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mActionNewMapScreenshotReceiver,
                new IntentFilter("action-route-preview-map-screenshot-ready"));

    }

    private BroadcastReceiver mActionNewMapScreenshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // If the host is not a RoutePreviewActivity3, the cast throws, the exception is
                // only printed, and the current snapshot is kept.
                RoutePreviewActivity3 previewActivity = (RoutePreviewActivity3) context_;
                setMapSnapshot(previewActivity.mBmpLastMapSnapshot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mActionNewMapScreenshotReceiver);
    }

    /**
     * Spinner position 0 is the "save as new" entry; any other position labels the button with the
     * save_as text, ": " and that entry's text, e.g. selecting position 2 shows the name of the
     * third entry.
     */
    private void invalidateSaveButton() {
        if (spinnerReplaceExisting.getSelectedItemPosition() == 0) {
            btnSend.setText(R.string.save_as_new_route);
        } else {
            String name = mAdapter.getItemText(spinnerReplaceExisting.getSelectedItemPosition());
            btnSend.setText(getContext().getString(R.string.save_as) + ": " + name);
        }
    }

    public void processSave() {
        // The typed name is written to preferences before validation, so an empty name is stored
        // too.
        saveTextFields();

        String saveAsname = txtRouteName.getText().toString();
        if (saveAsname.isEmpty()) {
            AlertDialogHelper.showInformationMessage(context_, "Route name missing", "Please type route name or save as existing one");
            return;
        }


        // Checked after the name test: an empty name stops the save even when an existing route is
        // selected.
        boolean saveAsNewOne = (spinnerReplaceExisting.getSelectedItemPosition() == 0);

        // This hides the send button to block a second tap while saving. Success dismisses the
        // dialog and failure shows the button again, so the user can retry.
        updateProgressTracker(true);

        SaveToDB(saveAsNewOne);
    }

    /**
     * Returns true only after a row was stored; the dialog is dismissed on success, and on failure
     * the route is restored and an error is shown.
     */
    private boolean SaveToDB(boolean saveAsNewRoute) {
        MyPersonalRoutesCache dbInstance = new MyPersonalRoutesCache(context_);

        String _idBefore = null;
        String _localnameBefore=null;
        String _baseIdBefore = route.baseRouteID;
        String _baseNameBefore = route.baseRouteName;

        // On the new path this is the value from addMyRoute; the update path maps true to 9999 and
        // false to 0, so one "greater than zero" test covers both paths.
        Integer savedRowId = 0;
        JSONObject jsonRes = new JSONObject();

        if (saveAsNewRoute) {
            _idBefore = route.id;
            _localnameBefore = route.getNameLocal();

            // The current route becomes the base of the copy, e.g. id A named "Loop" becomes
            // baseRouteID A and baseRouteName "Loop", then takes a fresh UUID and the typed name.
            route.baseRouteID = route.id;
            route.baseRouteName = route.getNameLocal();

            route.id = RideWithMeRoute.generateUUIDForSavedRoute();
            route.setLocalName(txtRouteName.getText().toString());
            try {
                // A JSON error is only printed, and the row is still written with whatever jsonRes
                // holds.
                route.toJson(jsonRes);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            savedRowId = dbInstance.addMyRoute(route.baseRouteID, txtRouteName.getText().toString(), jsonRes.toString(), mBmpLastMapSnapshot,route.id);
        } else {
            // the saved route chosen in the spinner is overwritten and this route takes its id
            _idBefore = route.id;
            route.id = mAdapter.getItem(spinnerReplaceExisting.getSelectedItemPosition()).uuid;
            route.setLocalName(txtRouteName.getText().toString());
            try {
                route.toJson(jsonRes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The update path keeps baseRouteID unchanged, so the row is matched by the chosen
            // UUID. Only the name (of the row and of the route), JSON and snapshot change.
            if (dbInstance.updateMyRouteByUUID(route.id, route.baseRouteID, txtRouteName.getText().toString(), jsonRes.toString(), mBmpLastMapSnapshot)) {
                savedRowId = 9999;
            } else {
                savedRowId = 0;
            }
        }

        // A result of zero or less means nothing was stored. The in-memory route is rolled back to
        // its previous id (and on the save-as-new path its name and base), so the caller still
        // sees the original route. On the update path the name is not restored.
        if (savedRowId <= 0) {

            // _idBefore is set on both paths, while _localnameBefore is set only when saving as
            // new, so the null checks choose what to restore.
            if (_idBefore!=null)
                route.id = _idBefore;
            if (_localnameBefore!=null)
                route.setLocalName(_localnameBefore);
            route.baseRouteID = _baseIdBefore;
            route.baseRouteName = _baseNameBefore;
            updateProgressTracker(false);

            AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_error), context_.getString(R.string.somethign_went_wrong_message));
            return false;
        }

        // Asks the preview screen to refresh its title, since the route's id and name may have
        // changed.
        Intent intentGlobal = new Intent("action-route-preview-from-fragment");
        intentGlobal.putExtra("action", "invalidatetitle");
        LocalBroadcastManager.getInstance(context_).sendBroadcast(intentGlobal);

        if (autostartnavigation) {
            Intent intent = new Intent("action-route-preview-start-navigation");
            LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
        }

        // Dismissing detaches the window, which unregisters the snapshot receiver.
        dismiss();

        return true;
    }

    /**
     * true hides the send button while a save is running; false brings it back after a failure.
     */
    private void updateProgressTracker(boolean hide) {
        if (hide) {
            btnSend.setVisibility(View.GONE);
        } else {
            btnSend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null until onMapReady assigns it; buildMap returns early until then.
     */
    public GoogleMap map;
    private MapView mMapView;

    /**
     * Runs only when both the map and the route are set; the bounds are built from the positions
     * of the markers GeoHelper placed for the route's waypoints.
     */
    private void buildMap() {
        if (map == null) return;
        if (route == null) return;

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<Marker> lstMarkers = GeoHelper.placeMarkersOnTheMap(context_, map, route.getWaypoints(), null, iconFactory, false, null);
        for (Marker m : lstMarkers) {
            builder.include(m.getPosition());
        }

        // zoom map to fit all markers
        if (lstMarkers.size() > 0) {
            LatLngBounds bounds = builder.build();
            int padding = 100; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.moveCamera(cu);
        }

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The snapshot is taken only after the map has loaded, so the bitmap holds the rendered
        // tiles; it replaces any snapshot received by broadcast.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bmp) {
                        setMapSnapshot(bmp);
                    }
                });
            }
        });

    }

    /**
     * Written by setMapSnapshot and passed to the database on either save path; it is null if no
     * snapshot arrived before saving.
     */
    private Bitmap mBmpLastMapSnapshot;

    private void FillMe() {
        txtBaseRouteName.setText(R.string.text_none);

        if (route != null) {
            txtRouteName.setText(route.getNameLocal());
            if (route.baseRouteName != null && !route.baseRouteName.isEmpty()) {
                txtBaseRouteName.setText(route.baseRouteName);
            }
        } else {
            txtRouteName.setText("");
        }

        // A new adapter is created on each call, so the spinner's entries are reloaded and its
        // selection reset whenever FillMe runs.
        mAdapter = new SavedRoutesSpinnerAdapter(getContext());
        spinnerReplaceExisting.setAdapter(mAdapter);
        if (route != null) {
            int pos = mAdapter.findSavedRoutePosition(route.id);

            // Position 0 is the "save as new" entry, so only a match above zero preselects an
            // existing route for overwriting; otherwise the selection is left as is.
            if (pos > 0) {
                spinnerReplaceExisting.setSelection(pos);
                invalidateSaveButton();
            }
        }

        // Open and close events refresh the button label, so it follows the spinner's current
        // selection.
        spinnerReplaceExisting.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                spinnerReplaceExisting.setSelected(true);
                invalidateSaveButton();
            }

            @Override
            public void onSpinnerClosed() {
                spinnerReplaceExisting.setSelected(false);
                invalidateSaveButton();
            }
        });
    }

    private void saveTextFields() {
        // The last typed name is kept in a private preferences file; commit writes it before the
        // save continues.
        SharedPreferences sharedPref = context_.getSharedPreferences("saveas_route_report_dialog_fields", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("txtRouteName", txtRouteName.getText().toString());
        editor.commit();
    }

    /**
     * Restores the name written by saveTextFields, or an empty string if none was stored.
     */
    public void loadTextFields() {
        SharedPreferences sharedPref = context_.getSharedPreferences("saveas_route_report_dialog_fields", Context.MODE_PRIVATE);
        txtRouteName.setText(sharedPref.getString("txtRouteName", ""));
    }


    public void setMapSnapshot(Bitmap bmp) {
        // Snapshots from the map callback and from the broadcast both land here, and the later one
        // replaces the earlier.
        mBmpLastMapSnapshot = bmp;
    }

    /**
     * Sets the route and the navigation flag, then refills the fields and spinner for the new
     * route.
     */
    public void setRouteDetails(RideWithMeRoute r, boolean autostartnavigation) {
        this.route = r;
        this.autostartnavigation = autostartnavigation;
        FillMe();
    }
}
