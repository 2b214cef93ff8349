/*
 * Shows the first page of a route preview: it observes a route from an activity-scoped shared view
 * model, fills the page from it, shows the waypoint nearest to the last known location, and
 * reports how much of the route still has to be downloaded. It binds to RouteNavigationService in
 * onResume and unbinds in onPause, and uses the bound service's running state to choose between
 * the start button and the back-to and cancel buttons. Starting navigation first checks location
 * permission, then either sends a save broadcast (editor mode) or runs NavigationStartTask, which
 * gets this fragment as its listener for progress and button updates. A local broadcast
 * "action-route-preview-start-navigation", registered for the view's lifetime, also starts
 * navigation. When actAsEditor is true the description, category and tags editors are offered, and
 * manageEditorControls switches between them.
 */
package eu.cylavio.ridewithme.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import eu.cylavio.ridewithme.CustomSpinner;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.CategoriesOptionsSpinnerAdapter;
import eu.cylavio.ridewithme.common.CategoryHelper;
import eu.cylavio.ridewithme.common.NearestWaypoint;
import eu.cylavio.ridewithme.common.PermisionsHelper;
import eu.cylavio.ridewithme.common.RemainingToDownload;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.RoutePreviewSharedViewModel;
import eu.cylavio.ridewithme.edittag.EditTag;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.tasks.NavigationStartTask;

/**
 * Implements the NavigationStartTask listener, so the task drives the download progress views
 * through showCacheDownloadProgress and setPreparationProgress, and the start/cancel buttons
 * through manageButtonsVisibility.
 */
public class RoutePreviewOverviewFragment3 extends Fragment implements NavigationStartTask.NavigationStartTaskListener {
    private static final String TAG = "RoutePreview";
    public Button btnNavigationStart;
    private RideWithMeRoute route;
    /**
     * Changed by the bike and walk layouts, but overwritten with the service's mode each time
     * manageButtonsVisibilityLocal runs while bound, so the mode of a running navigation takes
     * precedence over a tap.
     */
    RouteNavigationService.RouteMode navigationmode = RouteNavigationService.RouteMode.bicycling; //by default we assume it will be bicycling
    private ProgressBar progressBarDownloadProgress;
    private TextView txtDownloadProgress;
    private Button btnNavigationBackTo;
    private Button btnNavigationCancel;
    private TextView txtToDownloadInfo;
    private LinearLayout layoutCurrentlyRunningInfo;
    private TextView txtCurrentlyNavigatingRouteName;

    private ImageView imgBikeModeBg, imgWalkModeBg;
    private View layoutBikeMode, layoutWalkMode;

    /**
     * Set only in onServiceConnected; every use is guarded by mBound, which onPause and
     * onServiceDisconnected clear without nulling this reference.
     */
    private RouteNavigationService mService;
    private boolean mBound = false;
    private ImageView imgDescriptionCancel;
    private ImageView imgDescriptionSave;
    private ImageView imgTagsSave;
    private ImageView imgTagsCancel;
    private ImageView imgCategoriesEditor;
    private View layoutCategoryButtons;
    private ImageView imgCategoryCancel;
    private ImageView imgCategorySave;
    private ImageView imgDescriptionEditor;
    private View layoutDescriptionEditor;
    private View layoutDescriptionButtons;
    private EditText editTextDescription;
    private TextView route_description;
    private TextView txtCategories;
    private CustomSpinner categoriesSpinner;
    private View layoutTagsButtons;
    private EditTag tagsList;
    private ImageView imgTagsEditor;
    private TextView txtSelectCategory;
    private TextView txtChangeDescription;
    private TextView txtTagsEditor;

    /**
     * Set through actAsEditor(boolean). Besides the editor controls, it makes a start request send
     * a save broadcast and makes manageButtonsVisibility finish the activity.
     */
    private boolean actAsEditor = false; //if in "create route mode/starting from my location or not

    //fields from first page
    private RoutePreviewSharedViewModel model;
    private ImageView imgSlideNext;

    private void FillTopMediaHeader(RideWithMeRoute route)
    {
    }

    /**
     * Refreshes txtToDownloadInfo from the route's remaining downloads. It reads the text view
     * found in prepareViewComponents, so it is only safe after the view exists; onResume,
     * prepareViewComponents and the route observer all call it.
     */
    public void invalidateToDownloadInfo()
    {
        // Returns early while no route has been received from the view model yet. onResume and
        // prepareViewComponents call this before the observer has delivered a route.
        if (route == null) //in case of start activity from my location this should be null!
            return;

        route.calculateOverallResourcesSize();
        RemainingToDownload remainingToDownload = route.calculateRemainingToDownload(getContext());

        // Availability is decided by the remaining file count alone; the byte total only matters
        // for the message shown when files remain.
        boolean allresourcesavailable = false;
        if (remainingToDownload.filesCount == 0)
            allresourcesavailable = true;

        // The remaining bytes are turned into decimal megabytes rounded up, so 2,500,000 bytes
        // gives 3. A pending download of unknown size (0 bytes) is still reported as 1 MB.
        long mbtodownload = (remainingToDownload.bytes + 999999) / 1000000;
        if (mbtodownload == 0)
            mbtodownload = 1; //min. 1 MB to be downloaded!

        if (allresourcesavailable)
            txtToDownloadInfo.setText(R.string.all_resources_available_offline);
        else
        {
            // With 2,500,000 bytes remaining the text is "3" followed by the mb_to_be_dowloaded
            // string.
            txtToDownloadInfo.setText( mbtodownload + getString(R.string.mb_to_be_dowloaded));
        }
    }

    private void FillRouteParams(View layoutfield, RideWithMeRoute route) {
    }

    /**
     * Both location permissions are requested together; INITIAL_REQUEST is the code that
     * onRequestPermissionsResult matches to resume starting navigation.
     */
    private static final String[] INITIAL_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final int INITIAL_REQUEST=2337;

    /**
     * Fills the nearest-waypoint block asynchronously from the last known location. The block is
     * hidden first, so it stays hidden when location access is denied, the lookup fails, no
     * location is cached, or no nearest waypoint is found.
     */
    private void fillNearestWaypointInfo(final View layout) {
        layout.findViewById(R.id.lytPattern).setVisibility(View.GONE); //when we will found 'neatest wp' we will show it again


        if (PermisionsHelper.canAccessLocation(getContext())) {
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
            // The success listener is registered with the activity, so the Play services task
            // drops it when the activity stops instead of calling back into a stopped screen.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                // Uses the route field at callback time; the observer sets it
                                // before calling this method, and the reference may have changed
                                // by the time the location arrives.
                                NearestWaypoint nearestWaypoint = GeoHelper.findNearestWaypoint(location, route, null, true, null, true);
                                if (nearestWaypoint != null && nearestWaypoint.waypoint != null) {
                                    layout.findViewById(R.id.lytPattern).setVisibility(View.VISIBLE);

                                    View colorDrawView = layout.findViewById(R.id.lytPatternColorDraw);
                                    int colorres = nearestWaypoint.waypoint.getMarkerColor();
                                    // getMarkerColor gives a color resource id, which is resolved
                                    // to a color through the layout's resources.
                                    colorDrawView.setBackgroundColor(layout.getResources().getColor(colorres));

                                    TextView txtWpIdx = ((TextView) layout.findViewById(R.id.txtNearestWaypointIdx));
                                    txtWpIdx.setText(Long.toString(nearestWaypoint.waypoint.order));

                                    TextView txtWpTitle = ((TextView) layout.findViewById(R.id.txtNeatestWaypointTitle));
                                    txtWpTitle.setText(nearestWaypoint.waypoint.getNameLocal());


                                    ImageView imgWp = layout.findViewById(R.id.imgNearestWaypointImage);
                                    // The route id is passed along with the waypoint so the image
                                    // can be loaded for that route at full thumbnail size.
                                    nearestWaypoint.waypoint.loadImageIntoImageView(imgWp, getContext(), RideWithMeWaypoint.ThumbsSize.FULL, route.id);

                                    TextView txtTime = ((TextView) layout.findViewById(R.id.txtNearestEstimatedArriveTime));
                                    TextView txtDistance = ((TextView) layout.findViewById(R.id.txtNearestEstimatedDistance));

                                    // The estimates are computed from this same location before
                                    // the two fill calls write arrival time and distance into the
                                    // text views.
                                    nearestWaypoint.calculateEstimatedDistanceAndArriveTime(location);
                                    nearestWaypoint.fillArriveTime(txtTime,true);
                                    nearestWaypoint.fillDistance(txtDistance, true);
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failure is only logged; the block remains hidden from the first
                            // step.
                            Log.d("MapDemoActivity", "Error trying to get last GPS location");
                            e.printStackTrace();
                        }
                    });

        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Binding happens on every resume and is undone in onPause, so the service connection only
        // lives while the fragment is in the foreground. BIND_AUTO_CREATE creates the service if
        // it is not running.
        Intent intent = new Intent(getContext(), RouteNavigationService.class);
        if (getContext() != null)
        {
            getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // The download summary is re-evaluated on each resume, not only when the route changes.
        invalidateToDownloadInfo();
    }


    /**
     * Connects this fragment to RouteNavigationService; the buttons depend on its state, so they
     * are refreshed as soon as the binder arrives.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            RouteNavigationService.LocalBinder binder = (RouteNavigationService.LocalBinder) service;
            // After connecting, the buttons are refreshed from the service state, because the
            // earlier call in prepareViewComponents ran before binding and saw no service.
            mService = binder.getService();
            mBound = true;

            manageButtonsVisibilityLocal();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; callers check mBound before touching mService.
            mBound = false;
        }
    };


    /**
     * Set by invalidateCategoriesSpinner just before it changes the selection, and consumed by the
     * next onItemSelected call so that a programmatic selection does not overwrite the route's
     * category.
     */
    private boolean categoriesSelectionChangedFromCode = false;

    public RoutePreviewOverviewFragment3() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Registered here and unregistered in onDestroyView, so start broadcasts are handled only
        // while the view exists.
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(mActionStartNavigationReceiver,
                        new IntentFilter("action-route-preview-start-navigation"));


        // The view model is scoped to the activity, so this page shares the same route with the
        // other pages of the pager.
        model = ViewModelProviders.of(getActivity()).get(RoutePreviewSharedViewModel.class);

        return inflater.inflate(R.layout.fragment_route_preview3_page0, container, false);
    }



    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // getView() returns the view just created here, so it is the same as rootView.
        prepareViewComponents(getView());


    }

    @Override
    public void onPause() {
        super.onPause();

        	// unbindService throws IllegalArgumentException when the connection is not bound, for
        	// example if binding in onResume did not happen; the exception is caught and logged.
        	try
			{
                if (getContext() != null)
                {
                    getContext().unbindService(mConnection);
                }
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
			// Cleared even if unbinding failed, so no service call is made until the next
			// onServiceConnected.
			mBound = false;

		}

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getContext()).
                unregisterReceiver(mActionStartNavigationReceiver);
    }

    /**
     * Looks up views, wires every listener and starts observing the route. The order matters: the
     * button views used by manageButtonsVisibilityLocal are found before it is called, and all
     * editor views are found before manageEditorControls runs.
     */
    private void prepareViewComponents(final View rootView)
    {
        btnNavigationStart = (Button) rootView.findViewById(R.id.btnNavigationStart);
        btnNavigationStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewNavigationDialog();
            }
        });

        // Loads the button font from assets each time the view is prepared and applies it to all
        // three navigation buttons.
        Typeface coolfont = Typeface.createFromAsset(getContext().getAssets(), "fonts/salaryma.ttf");
        btnNavigationStart.setTypeface(coolfont);

        progressBarDownloadProgress = (ProgressBar) rootView.findViewById(R.id.progressBarDownloadProgress);
        txtDownloadProgress = (TextView) rootView.findViewById(R.id.txtDownloadProgress);

        btnNavigationBackTo = (Button) rootView.findViewById(R.id.btnNavigationBackTo);
        btnNavigationCancel = (Button) rootView.findViewById(R.id.btnNavigationCancel);
        btnNavigationBackTo.setTypeface(coolfont);
        btnNavigationCancel.setTypeface(coolfont);

        txtToDownloadInfo = (TextView) rootView.findViewById(R.id.txtToDownloadInfo);
        layoutCurrentlyRunningInfo = (LinearLayout) rootView.findViewById(R.id.layoutCurrentlyRunningInfo);
        txtCurrentlyNavigatingRouteName = (TextView) rootView.findViewById(R.id.txtCurrentlyNavigatingRouteName);

        imgBikeModeBg = rootView.findViewById(R.id.imgBikeModeBg);
        imgWalkModeBg = rootView.findViewById(R.id.imgWalkModeBg);
        layoutBikeMode = rootView.findViewById(R.id.layoutBikeMode);
        layoutWalkMode = rootView.findViewById(R.id.layoutWalkMode);

        layoutBikeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationmode = RouteNavigationService.RouteMode.bicycling;
                invalidateNavigationMode();
            }
        });

        layoutWalkMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationmode = RouteNavigationService.RouteMode.walking;
                invalidateNavigationMode();
            }
        });

        imgSlideNext = rootView.findViewById(R.id.imgSlideNext);
        // Pages the activity's view pager to index 1; this assumes the host activity is
        // RoutePreviewActivity3.
        imgSlideNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RoutePreviewActivity3) getActivity()).viewPager.setCurrentItem(1, true);


            }
        });


        ImageView imgSlideNext2 = rootView.findViewById(R.id.imgSlideNext2);
        // Same as imgSlideNext but jumps to page index 2.
        imgSlideNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RoutePreviewActivity3) getActivity()).viewPager.setCurrentItem(2, true);


            }
        });




        // Returns to the running navigation screen instead of starting a new navigation.
        btnNavigationBackTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RouteNavigationActivity3.class);
                startActivity(intent);
            }
        });

        btnNavigationCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling only works while bound; afterwards the buttons are rebuilt from
                // whatever isRunning reports for the interrupted service.
                if (mBound && mService != null) {
                    mService.interruptServiceWork();
                    manageButtonsVisibilityLocal();
                }
            }
        });
        // At this point the service is normally not bound yet, so this shows the not-running
        // state; onServiceConnected refreshes it.
        manageButtonsVisibilityLocal();


        // The observer is bound to the view's lifecycle, so a recreated view does not add a second
        // one. Each update refills the view, the nearest waypoint, the category spinner and the
        // download info, and it assumes a non-null route.
        model.getRoute().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object object) {
                route = (RideWithMeRoute) object;

                route.fillTheView(rootView);
                fillNearestWaypointInfo(rootView);

                FillTopMediaHeader(route);
                FillRouteParams(rootView, route);

                invalidateCategoriesSpinner(rootView);
                invalidateToDownloadInfo();
            }
        });

        layoutDescriptionEditor = rootView.findViewById(R.id.layoutDescriptionEditor);
        layoutDescriptionButtons = rootView.findViewById(R.id.layoutDescriptionButtons);
        editTextDescription = rootView.findViewById(R.id.editTextDescription);
        imgDescriptionEditor = rootView.findViewById(R.id.imgDescriptionEditor);
        imgDescriptionCancel = rootView.findViewById(R.id.imgDescriptionCancel);
        imgDescriptionSave = rootView.findViewById(R.id.imgDescriptionSave);

        imgDescriptionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageEditorControls(false, false, false);
            }
        });
        imgDescriptionSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the edited text into the route, closes the editor and redraws the route's
                // fields so the new description appears.
                route.setDescriptionLocal(editTextDescription.getText().toString());
                manageEditorControls(false, false, false);
                route.fillTheView(rootView);
            }
        });
        route_description = (TextView) rootView.findViewById(R.id.route_description);

        txtCategories = rootView.findViewById(R.id.txtCategories);
        imgCategoriesEditor = rootView.findViewById(R.id.imgCategoriesEditor);
        layoutCategoryButtons = rootView.findViewById(R.id.layoutCategoryButtons);
        imgCategoryCancel = rootView.findViewById(R.id.imgCategoryCancel);
        imgCategorySave = rootView.findViewById(R.id.imgCategorySave);
        categoriesSpinner = rootView.findViewById(R.id.categoriesSpinner);
        txtSelectCategory = rootView.findViewById(R.id.txtSelectCategory);
        txtChangeDescription = rootView.findViewById(R.id.txtChangeDescription);

        txtTagsEditor = rootView.findViewById(R.id.txtTagsEditor);

        layoutTagsButtons = rootView.findViewById(R.id.layoutTagsButtons);
        imgTagsSave = rootView.findViewById(R.id.imgTagsSave);
        imgTagsCancel = rootView.findViewById(R.id.imgTagsCancel);
        tagsList = rootView.findViewById(R.id.tagsList);
        imgTagsEditor = rootView.findViewById(R.id.imgTagsEditor);

        imgCategoryCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageEditorControls(false, false, false);
            }
        });
        imgCategorySave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //do nothing, events listeners from spinner will handle the changes
                manageEditorControls(false, false, false);
            }
        });

        imgTagsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageEditorControls(false, false, false);
            }
        });
        imgTagsSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the route's tags with the edited list, closes the editor and redraws
                // the view.
                route.setTags(tagsList.getTagList());
                manageEditorControls(false, false, false);
                route.fillTheView(rootView);
            }
        });

        // Lays out the editor controls once for the current actAsEditor value; outside editor mode
        // this hides every editor control.
        manageEditorControls(false, false, false);

        prepareDescriptionEditor(rootView);
        prepareCategoriesEditor(rootView);
        prepareTagsEditor(rootView);

        // Runs before the observer has delivered a route, so it returns early at this point unless
        // the route was already set.
        invalidateToDownloadInfo();
    }

    /**
     * Tints the background of the selected mode with colorPrimary and the other one with
     * colorPrimaryLight.
     */
    private void invalidateNavigationMode() {
        if (navigationmode == RouteNavigationService.RouteMode.bicycling)
        {
            imgBikeModeBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
            imgWalkModeBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryLight), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        else
        {
            imgBikeModeBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimaryLight), android.graphics.PorterDuff.Mode.SRC_IN);
            imgWalkModeBg.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The icon and the text label open the same tags editor. The tag list is cleared and reloaded
     * from the route each time, so edits left by a cancel are discarded.
     */
    private void prepareTagsEditor(final View rootView) {
        ImageView editor = rootView.findViewById(R.id.imgTagsEditor);
        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tagsList.removeAllTags();

                if (route != null && route.hasTags()) {
                    tagsList.setTagList(route.getTags());
                }

                manageEditorControls(false, false, true);
            }
        });

        txtTagsEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tagsList.removeAllTags();

                if (route != null && route.hasTags()) {
                    tagsList.setTagList(route.getTags());
                }

                manageEditorControls(false, false, true);
            }
        });
    }


    /**
     * The local spinner refers to the same view id as the categoriesSpinner field. Both the icon
     * and the select-category text open the category editor.
     */
    private void prepareCategoriesEditor(final View rootView) {
        ImageView editor = rootView.findViewById(R.id.imgCategoriesEditor);
        CustomSpinner categoriesSpinner = rootView.findViewById(R.id.categoriesSpinner);
        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageEditorControls(false, true, false);
            }
        });

        txtSelectCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageEditorControls(false, true, false);
            }
        });

        categoriesSpinner.setAdapter(new CategoriesOptionsSpinnerAdapter(getActivity()));
        categoriesSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {

            @Override
            public void onSpinnerOpened() {
                // The spinner's selected state mirrors whether its dropdown is open.
                categoriesSpinner.setSelected(true);
            }

            @Override
            public void onSpinnerClosed() {
                categoriesSpinner.setSelected(false);
            }
        });

        categoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // a selection set from code is not a user change
                if (categoriesSelectionChangedFromCode) {
                    categoriesSelectionChangedFromCode = false;
                    return;
                }

                // The spinner position is mapped to a category code and stored at once, so
                // choosing an item saves it and closes the editor; the save icon only closes it.
                route.setCategoryCode(CategoryHelper.categoryCodeByIdx(position));


                manageEditorControls(false, false, false);
                route.fillTheView(rootView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shows the route's first category code in the spinner. For example, a code whose index lookup
     * returns -1 selects the default index instead, so an unknown code still gives a valid
     * selection.
     */
    private void invalidateCategoriesSpinner(View rootView) {
        if (route != null && route.hasCategories()) {
            String categoryCode = route.categorycodes.get(0); //just take first
            CustomSpinner categoriesSpinner = (CustomSpinner) rootView.findViewById(R.id.categoriesSpinner);
            // Raised before setSelection so the resulting onItemSelected is treated as a code
            // change and skipped.
            categoriesSelectionChangedFromCode = true;

            int idx = CategoryHelper.categoryIdxByCode(getActivity(), categoryCode);
            if (idx == -1) {
                idx = CategoryHelper.getDefaultCategoryIDx();
                categoriesSpinner.setSelection(idx);
            } else {
                categoriesSpinner.setSelection(idx);
            }
        }
    }

    /**
     * The icon and the change-description text both open the description editor, prefilled with
     * the route's local description or an empty string when no route has arrived.
     */
    private void prepareDescriptionEditor(final View rootView) {
        ImageView imgDescriptionEditor = rootView.findViewById(R.id.imgDescriptionEditor);
        imgDescriptionEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextDescription.setText(route != null ? route.getDescriptionLocal() : "");
                manageEditorControls(true, false, false);
            }
        });

        txtChangeDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextDescription.setText(route != null ? route.getDescriptionLocal() : "");
                manageEditorControls(true, false, false);
            }
        });
    }

    /**
     * Shows at most the editors whose flag is true; callers pass either one true flag or all
     * false. Outside editor mode every editor control is hidden whatever the flags are, and
     * route_description and txtCategories are left as they are.
     */
    private void manageEditorControls(boolean descriptionEditor, boolean categoriesEditor, boolean tagsEditor) {
        if (actAsEditor) {
            if (descriptionEditor) {
                route_description.setVisibility(View.GONE);
                txtChangeDescription.setVisibility(View.GONE);
                layoutDescriptionEditor.setVisibility(View.VISIBLE);
                layoutDescriptionButtons.setVisibility(View.VISIBLE);
                imgDescriptionEditor.setVisibility(View.GONE);
                // The slide-next arrow is hidden while the description is edited and shown again
                // when the editor closes.
                imgSlideNext.setVisibility(View.GONE);
            } else {
                route_description.setVisibility(View.VISIBLE);
                layoutDescriptionEditor.setVisibility(View.GONE);
                layoutDescriptionButtons.setVisibility(View.GONE);
                txtChangeDescription.setVisibility(View.VISIBLE);
                imgDescriptionEditor.setVisibility(View.VISIBLE);
                imgSlideNext.setVisibility(View.VISIBLE);
            }

            if (categoriesEditor) {
                txtCategories.setVisibility(View.GONE);
                layoutCategoryButtons.setVisibility(View.VISIBLE);
                categoriesSpinner.setVisibility(View.VISIBLE);
                imgCategoriesEditor.setVisibility(View.GONE);
            } else {
                txtCategories.setVisibility(View.VISIBLE);
                layoutCategoryButtons.setVisibility(View.GONE);
                categoriesSpinner.setVisibility(View.GONE);
                imgCategoriesEditor.setVisibility(View.VISIBLE);
            }

            if (tagsEditor) {
                layoutTagsButtons.setVisibility(View.VISIBLE);
                tagsList.setVisibility(View.VISIBLE);
                imgTagsEditor.setVisibility(View.GONE);
            } else {
                layoutTagsButtons.setVisibility(View.GONE);
                tagsList.setVisibility(View.GONE);
                imgTagsEditor.setVisibility(View.VISIBLE);
            }
        } else {
            layoutDescriptionEditor.setVisibility(View.GONE);
            imgDescriptionEditor.setVisibility(View.GONE);
            layoutDescriptionButtons.setVisibility(View.GONE);
            imgCategoriesEditor.setVisibility(View.GONE);
            categoriesSpinner.setVisibility(View.GONE);
            layoutCategoryButtons.setVisibility(View.GONE);
            layoutTagsButtons.setVisibility(View.GONE);
            txtSelectCategory.setVisibility(View.GONE);
            txtTagsEditor.setVisibility(View.GONE);
            txtChangeDescription.setVisibility(View.GONE);
            imgTagsEditor.setVisibility(View.GONE);
            tagsList.setVisibility(View.GONE);
        }
    }


    private void startNewNavigationDialog() {
        // Runtime permission requests only exist from Android M on; older versions start straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermisionsHelper.canAccessLocation(getActivity()))
                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            else
                startNewNavigationDialogProcess();
        } else {
            startNewNavigationDialogProcess();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The permission is checked again instead of reading grantResults; without it a toast
        // explains that location is mandatory and nothing starts.
        if (requestCode == INITIAL_REQUEST) {
            if (!PermisionsHelper.canAccessLocation(getActivity())) {
                Toast.makeText(getActivity(), R.string.gps_grant_mandatory, Toast.LENGTH_LONG)
                        .show();
            } else {
                startNewNavigationDialogProcess();
            }
        }
    }

    /**
     * In editor mode the route is not started here; a save broadcast with autostartnavigation set
     * to true is sent instead. Otherwise navigation starts directly.
     */
    private void startNewNavigationDialogProcess() {
        if (actAsEditor == true) {
            Intent intentSaveRoute = new Intent("action-route-preview-save-route");
            intentSaveRoute.putExtra("autostartnavigation", true);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentSaveRoute);
        } else {
            startNewNavigation();
        }
    }


    /**
     * Starts navigation whenever the start broadcast arrives, whether or not the fragment is in
     * editor mode.
     */
    private BroadcastReceiver mActionStartNavigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startNewNavigation();
        }
    };

    private void startNewNavigation() {
        FragmentActivity activity = getActivity();


        // A route with no waypoints (or none received yet) is rejected with a message instead of
        // starting the task.
        if (route == null || route.getWaypointsSize() == 0)
            AlertDialogHelper.showInformationMessage(activity, getString(R.string.text_error), getString(R.string.select_at_least_one_waypoint));
        else
            new NavigationStartTask(activity, activity, route, false, navigationmode, true, RoutePreviewOverviewFragment3.this).execute();
    }


    /**
     * Swaps the start button and the download summary for the progress bar and its text while
     * resources are downloaded, and back again.
     */
    @Override
    public void showCacheDownloadProgress(boolean visible) {
        if (visible) {
            btnNavigationStart.setVisibility(View.GONE);
            txtToDownloadInfo.setVisibility(View.GONE);
            progressBarDownloadProgress.setVisibility(View.VISIBLE);
            txtDownloadProgress.setVisibility(View.VISIBLE);
        } else {
            btnNavigationStart.setVisibility(View.VISIBLE);
            txtToDownloadInfo.setVisibility(View.VISIBLE);
            progressBarDownloadProgress.setVisibility(View.GONE);
            txtDownloadProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Passes the task's progress value and message straight to the progress bar and its text.
     */
    @Override
    public void setPreparationProgress(int progress, String string) {
        progressBarDownloadProgress.setProgress(progress);
        txtDownloadProgress.setText(string);
    }


    /**
     * Rebuilds the button area from the service state. When unbound, routeRunning stays null and
     * the start state is shown; when running, the back-to and cancel buttons and the running-route
     * info replace the start button.
     */
    public void manageButtonsVisibilityLocal() {
        RouteNavigationService.RunningResult routeRunning = null;

        if (mBound && mService != null) {
            routeRunning = mService.isRunning();
            navigationmode = mService.getRouteMode();
        }

        // Resets the progress views first, so the running branch below can hide the start button
        // again without a leftover progress bar.
        showCacheDownloadProgress(false);

        if (routeRunning != null && routeRunning.running) {
            btnNavigationBackTo.setVisibility(View.VISIBLE);
            btnNavigationCancel.setVisibility(View.VISIBLE);
            btnNavigationStart.setVisibility(View.GONE);
            txtToDownloadInfo.setVisibility(View.GONE);

            layoutCurrentlyRunningInfo.setVisibility(View.VISIBLE);

            if (routeRunning.freeridemode) {
                txtCurrentlyNavigatingRouteName.setText(R.string.free_ride_mode);
            } else {
                // Shows "..." when the service has no route to name.
                txtCurrentlyNavigatingRouteName.setText(mService.getRoute() != null ? mService.getRoute().getNameLocal() : "...");
            }
        } else {
            btnNavigationBackTo.setVisibility(View.GONE);
            btnNavigationCancel.setVisibility(View.GONE);
            btnNavigationStart.setVisibility(View.VISIBLE);
            txtToDownloadInfo.setVisibility(View.VISIBLE);
            layoutCurrentlyRunningInfo.setVisibility(View.GONE);
        }


        // Called last so the mode tint matches the mode just read from the service.
        invalidateNavigationMode();
    }

    /**
     * When the call comes from a local broadcast, the local refresh is skipped; in editor mode the
     * activity is finished in either case.
     */
    @Override
    public void manageButtonsVisibility(boolean byLocalBroadcast) {

        if (!byLocalBroadcast) {
            manageButtonsVisibilityLocal();
        }

        if (actAsEditor && getActivity() != null) {
            getActivity().finish();
        }

    }


    /**
     * Rebuilds the pager dots: one per waypoint plus one for the description. With 3 waypoints
     * there are 4 dots; currentPage 2 highlights the third one, and a currentPage of 4 or more
     * highlights none.
     */
    private void addBottomDots(int currentPage, LinearLayout layoutViewPagerButtonsPager, RideWithMeRoute route) {
        // one dot per waypoint plus one for the route description
        ImageView[] dots_wp = new ImageView[route.getWaypointsCount() + 1];

        layoutViewPagerButtonsPager.removeAllViews();
        for (int i = 0; i < dots_wp.length; i++) {
            dots_wp[i] = new ImageView(getContext());
            dots_wp[i].setImageResource(R.drawable.default_dot);
            // 40 is a minimum size in pixels for each dot.
            dots_wp[i].setMinimumWidth(40);
            dots_wp[i].setMinimumHeight(40);

            layoutViewPagerButtonsPager.addView(dots_wp[i]);

        }


        if (dots_wp.length > 0) {
            if (currentPage < dots_wp.length)
                dots_wp[currentPage].setImageResource(R.drawable.selected_dot);
        }

        layoutViewPagerButtonsPager.bringToFront();

    }


    /**
     * The flag is read on each manageEditorControls call and in the start and finish paths, so
     * setting it after the view is prepared changes the layout only at the next editor-control
     * change.
     */
    public void actAsEditor(boolean acteditor) {
        this.actAsEditor = acteditor;
    }
}
