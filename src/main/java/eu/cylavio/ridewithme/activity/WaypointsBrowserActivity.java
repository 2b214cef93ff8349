/*
 * Lets the user browse waypoints from the server page by page, narrow them with filters, order
 * them with a sorting spinner, pick several and hand the picks back to the calling activity. Every
 * search goes through reloadWaypoints(int), which builds a SearchWaypointsTask from the filter
 * adapter, the current sorting and the ids to skip. An offset of 0 replaces the list and its
 * adapter, while a larger offset appends the next page to fetchedWaypoints. Picks are kept in
 * mSelectedWaypoints and mPickedWaypoints, are left out of later searches and are written into the
 * result intent. A local broadcast receiver, registered in onCreate and removed in onDestroy,
 * applies vote results and reload requests, and showcase tips are chained one after another
 * through a hide listener.
 */
package eu.cylavio.ridewithme.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.cylavio.ridewithme.CustomSpinner;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.CategoryHelper;
import eu.cylavio.ridewithme.common.FilteringOptionsSpinnerAdapter;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.MultiEventListener;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.SortStruct;
import eu.cylavio.ridewithme.common.SortingOptionsSpinnerAdapter;
import eu.cylavio.ridewithme.common.WaypointsResultsListAdapter;
import eu.cylavio.ridewithme.common.filters.CategoriesFilter;
import eu.cylavio.ridewithme.common.filters.FreeCommercialFilter;
import eu.cylavio.ridewithme.common.filters.LocationDistanceFilter;
import eu.cylavio.ridewithme.databases.FreeRideWaypointsCache;
import eu.cylavio.ridewithme.databases.RatedWaypointsCache;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.helpers.UIUtil;
import eu.cylavio.ridewithme.tasks.SearchForWaypointsTaskResult;
import eu.cylavio.ridewithme.tasks.SearchWaypointsTask;
import eu.cylavio.ridewithme.tasks.VoteRouteTaskResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WaypointsBrowserActivity extends AppCompatActivity {
    private Button btnUseSelected;
    private LinearLayout layoutMultiSelectedWaypoints;
    private LinearLayout layoutSelectedWaypoints;
    private CustomSpinner spinnerSortingMode;
    /**
     * Replaced by a new adapter on every offset 0 load, and only notified in place when a further
     * page is appended or a vote changes a score.
     */
    public WaypointsResultsListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Its state is reset whenever the adapter is replaced, so paging starts again from the first
     * page of the new result.
     */
    private EndlessRecyclerViewScrollListener scrollListener;
    private SortingOptionsSpinnerAdapter mSortingAdapter;
    private Toolbar mToolbar;
    private MaterialSearchView searchView;
    private FilteringOptionsSpinnerAdapter mFiltersAdapter;
    private CustomSpinner spinnerFilters;
    /**
     * Sorting sent with every search; null means no explicit sorting, which the spinner shows as
     * position 3 (most accurate).
     */
    private SortStruct currentSorting;
    /**
     * Set only after a location lookup succeeds; needed both for geo sorting and for turning a
     * distance query into a distance filter.
     */
    private Location lastKnownLocation;
    private FloatingActionButton fabCreateWaypoint;
    private Button btnCreateNewWaypoint;
    private LinearLayout layoutCreateNewWaypoint;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Null until the first offset 0 load returns results; from then on it holds every loaded page
     * plus the position of the last one.
     */
    FetchedWaypoints fetchedWaypoints;
    /**
     * Ids passed in by the caller under "skipids"; only read, merged into the skip list of each
     * search.
     */
    private List<String> skipids;
    private TextView txtSpinnerFiltersPlaceholder;
    private ReportNewWaypointWindow mReportNewWaypointWindow;
    private MultiEventListener mMultiEventShowcaseListener;
    /**
     * Set when setSelection is called from code with a new position (an unchanged one brings no
     * callback), so the next onItemSelected callback can tell it apart from a user's choice and
     * skip it instead of reloading and saving the sorting. True at first for the callback the
     * spinner makes for its initial selection.
     */
    private boolean sortingSelectionChangedFromCode = true;
    /** The sorting position the last onItemSelected callback handled; a repeated callback for it changes nothing. */
    private int handledSortingPosition = AdapterView.INVALID_POSITION;
    /**
     * Ids of the picked waypoints; being a set, picking the same waypoint twice keeps one entry,
     * and the result intent follows the set's iteration order rather than pick order.
     */
    public Set<String> mSelectedWaypoints = new HashSet<>();
    /** The picked waypoints by id, kept because a later search leaves them out of the list. */
    private final Map<String, RideWithMeWaypoint> mPickedWaypoints = new HashMap<>();
    //ShowCase view:
    private boolean addingTermsShowcasePresented = false;
    private boolean sortingShowcasePresented = false;
    private boolean filteringShowcasePresented = false;
    private boolean longClickShowcasePresented = false;

    /**
     * False while a tip is on screen; showShowCaseTips does nothing until the hide listener sets
     * it back to true.
     */
    private boolean mReadyToShowNextShowcase = true;

    /**
     * Handles local broadcasts carrying an "action" extra: saving filters, reloading from the
     * first page, or applying the result of a rate or unrate request to the waypoint shown in the
     * list.
     */
    private BroadcastReceiver mPostsListActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action.equals("saveroutefilters")) {
                if (mFiltersAdapter != null)
                    mFiltersAdapter.saveFilters(WaypointsBrowserActivity.this);
            } else if (action.equals("reloadroutes")) {
                reloadWaypoints(0);
            } else if (action.equals("rate")) {
                String waypointId = intent.getStringExtra("id");
                // Looks only in the loaded pages, so a vote result for a waypoint that is not in
                // the list is ignored.
                RideWithMeWaypoint wp = findWaypointById(waypointId);
                if (wp != null) {
                    VoteRouteTaskResult result = VoteRouteTaskResult.fromIntent(intent);
                    if (result.apiresult == true) {
                        // The score is changed locally and the list redrawn, without reloading
                        // from the server.
                        wp.incCurrentScore();

                        invalidateExistingWaypoints();
                        // The cache is keyed by the signed-in user's display email together with
                        // the waypoint id.
                        new RatedWaypointsCache(WaypointsBrowserActivity.this).addToCache(MapsActivityHelper.myProfile.getDisplayEmail(), waypointId);
                        Toast.makeText(WaypointsBrowserActivity.this, R.string.thanks_for_voting, Toast.LENGTH_SHORT).show();
                    } else {
                        result.showErrorMessage(WaypointsBrowserActivity.this);
                        //Already rated by the current user: remember it in the local cache
                        if (result.code != null && result.code.equals("alreadyrated"))
                            new RatedWaypointsCache(WaypointsBrowserActivity.this).addToCache(MapsActivityHelper.myProfile.getDisplayEmail(), waypointId);
                    }
                }
            } else if (action.equals("unrate")) {
                String waypointId = intent.getStringExtra("id");
                RideWithMeWaypoint wp = findWaypointById(waypointId);
                if (wp != null) {
                    VoteRouteTaskResult result = VoteRouteTaskResult.fromIntent(intent);
                    if (result.apiresult == true) {
                        // Undoing a vote lowers the local score and drops the id from the same
                        // per-user cache.
                        wp.decCurrentScore();
                        new RatedWaypointsCache(WaypointsBrowserActivity.this).removeFromCache(MapsActivityHelper.myProfile.getDisplayEmail(), waypointId);
                        invalidateExistingWaypoints();
                    } else {
                        result.showErrorMessage(WaypointsBrowserActivity.this);
                    }
                }
            }
        }
    };

    /**
     * Stores both the id and the waypoint object, because the strip and the result intent read the
     * object from mPickedWaypoints by id; re-picking an id replaces the stored object.
     */
    public void selectWaypoint(RideWithMeWaypoint waypoint, int position) {
        mSelectedWaypoints.add(waypoint.id);
        mPickedWaypoints.put(waypoint.id, waypoint);
        invalidateSelectedWaypointsLayout();
    }

    /**
     * Rebuilds the selected strip from scratch on every change, from the picked waypoints kept
     * aside (the current adapter no longer holds those picked before a search).
     */
    private void invalidateSelectedWaypointsLayout() {
        // With nothing picked the whole strip is hidden and its old rows are left as they are
        // until the next rebuild.
        if (mSelectedWaypoints.isEmpty()) {
            layoutMultiSelectedWaypoints.setVisibility(View.GONE);
        } else {
            layoutMultiSelectedWaypoints.setVisibility(View.VISIBLE);
            // All rows are removed first so each rebuild shows exactly the current picks, with no
            // rows left over from earlier calls.
            layoutSelectedWaypoints.removeAllViews();
            for (final String id : mSelectedWaypoints) {
                View selectedWaypointItem = LayoutInflater.from(this).inflate(R.layout.list_item_waypoint_selected, null);
                TextView txtWaypointName = (TextView) selectedWaypointItem.findViewById(R.id.txtWaypointName);
                final ImageView imgWaypointImage = (ImageView) selectedWaypointItem.findViewById(R.id.imgWaypointImage);
                View layoutRemove = (View) selectedWaypointItem.findViewById(R.id.layoutRemove);
                // An id with no stored waypoint gets no row; the inflated view is simply dropped.
                RideWithMeWaypoint waypoint = mPickedWaypoints.get(id);
                if (waypoint == null)
                    continue;
                txtWaypointName.setText(waypoint.getNameLocal());
                // The default cover is set first, so the row shows an image while a thumbnail is
                // still being built or if building it fails.
                imgWaypointImage.setImageResource(R.drawable.defaultcover100);
                if (waypoint.thumbBitmap != null) {
                    imgWaypointImage.setImageBitmap(waypoint.thumbBitmap);
                } else if (waypoint.hasValidImage()) {
                    // Builds the thumbnail asynchronously; the listener writes into this row's own
                    // ImageView, captured as final, and a failure keeps the default cover.
                    waypoint.buildThumb(this, new RideWithMeWaypoint.OnThumbReadyListener() {
                        @Override
                        public void onThumbReady(Bitmap bitmap) {
                            imgWaypointImage.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onThumbFailed(String reason) {
                        }
                    });
                }
                // Removing a pick drops only its id; the object stays in mPickedWaypoints but is
                // no longer read, since every reader goes through the ids, and the next search
                // stops skipping it.
                layoutRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedWaypoints.remove(id);
                        invalidateSelectedWaypointsLayout();
                    }
                });
                // Tints the image with the colour of the first category, using multiply so the
                // picture stays visible under the colour.
                if (waypoint.hasCategories()) {
                    imgWaypointImage.setColorFilter(getResources().getColor(CategoryHelper.colorForCategory(waypoint.getCategories().get(0))), PorterDuff.Mode.MULTIPLY);
                }
                layoutSelectedWaypoints.addView(selectedWaypointItem);
            }
        }
    }

    /**
     * Linear search through the loaded pages that returns the first waypoint with an equal id, or
     * null when none matches; entries with a null id are passed over.
     */
    private RideWithMeWaypoint findWaypointById(String id) {
        for (RideWithMeWaypoint waypoint : this.fetchedWaypoints.waypoints) {
            if (waypoint != null && waypoint.id != null && waypoint.id.equals(id))
                return waypoint;
        }
        return null;
    }

    /**
     * Redraws every row, which is how local score changes become visible.
     */
    private void invalidateExistingWaypoints() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waypoints_browser);
        setupTopSpinners(SortingOptionsSpinnerAdapter.createOptions(), new FilteringOptionsSpinnerAdapter.FilteringOptionsSpinnerAdapterOptions());
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        // Loads the title typeface from the app assets on every creation.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/salaryma.ttf");

        toolbar_title.setTypeface(tf);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        toolbar_title.setText(R.string.browse_waypoints);
        Intent intent = getIntent();
        // Kept as a fixed-size list view over the extra's array; it is only read afterwards.
        if (intent.hasExtra("skipids"))
            skipids = Arrays.asList(intent.getStringArrayExtra("skipids"));

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new query is refused with a message once the filter adapter reports that its
                // filter limit is reached.
                if (mFiltersAdapter.isNumberOfFiltersReached()) {
                    AlertDialogHelper.showInformationMessage(WaypointsBrowserActivity.this, getString(R.string.cannot_add_filter), getString(R.string.cannot_add_filter_message));
                } else {
                    // A distance such as "15km" or "800m", with the location known, becomes the
                    // distance filter around it; any other query is a text filter.
                    if (query.trim().matches("\\d+(\\.\\d+)?\\s*(km|m)") && lastKnownLocation != null) {
                        // For example "15 km" matches the pattern and becomes the distance "15km"
                        // around the last location; "15 KM" does not match, as the pattern is
                        // case-sensitive, and becomes a text filter.
                        LocationDistanceFilter distanceFilter = new LocationDistanceFilter();
                        distanceFilter.lat = lastKnownLocation.getLatitude();
                        distanceFilter.lon = lastKnownLocation.getLongitude();
                        distanceFilter.distance = query.trim().replace(" ", "");
                        mFiltersAdapter.addFilter(distanceFilter);
                    } else
                        mFiltersAdapter.addFilter(query);
                    // Filters are saved before the reload, so the new term is kept even if the
                    // search fails.
                    mFiltersAdapter.saveFilters(WaypointsBrowserActivity.this);
                    reloadWaypoints(0);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewOpened() {

            }

            @Override
            public void onSearchViewClosed() {

            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Puts the chosen suggestion into the query field; the second argument is false,
                // so the user still submits it.
                String query = searchView.getSuggestionAtPosition(position);
                searchView.setQuery(query, false);
            }
        });

        // The floating button and the empty-result button both lead to the same creation flow.
        fabCreateWaypoint = (FloatingActionButton) findViewById(R.id.fabCreateWaypoint);
        btnCreateNewWaypoint = (Button) findViewById(R.id.btnCreateNewWaypoint);

        fabCreateWaypoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNewWaypointCreation();
            }
        });
        btnCreateNewWaypoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNewWaypointCreation();
            }
        });

        layoutCreateNewWaypoint = (LinearLayout) findViewById(R.id.layoutCreateNewWaypoint);
        layoutMultiSelectedWaypoints = (LinearLayout) findViewById(R.id.layoutMultiSelectedWaypoints);
        layoutSelectedWaypoints = (LinearLayout) findViewById(R.id.layoutSelectedWaypoints);
        btnUseSelected = (Button) findViewById(R.id.btnUseSelected);
        btnUseSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns waypoints as extras "wp0".."wpN-1" plus "waypoints_count", one for each
                // selection, also those picked before a search.
                if (mSelectedWaypoints.isEmpty())
                    return;
                // Numbering counts only waypoints found in the map, so the keys have no gaps; for
                // example three ids with one missing give "wp0", "wp1" and a count of 2.
                int idx = 0;
                Intent data = new Intent();
                for (String id : mSelectedWaypoints) {
                    RideWithMeWaypoint waypoint = mPickedWaypoints.get(id);
                    if (waypoint != null) {
                        waypoint.toIntent("wp" + idx, data);
                        idx++;
                    }
                }
                data.putExtra("waypoints_count", idx);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Pull to refresh always reloads from the first page with the current filters and sorting.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadWaypoints(0);
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        recyclerView = (RecyclerView) findViewById(R.id.main_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

// Infinite scrolling:
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadNextDataFromApi(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Must come after setupTopSpinners, which creates mSortingAdapter.
        SortStruct sortStored = mSortingAdapter.loadSavedSorting(this);
        if (sortStored != null && sortStored.field != SortStruct.SortField.geo) { //a stored geo sorting is not reused, the location is determined again
            this.currentSorting = sortStored;
            // The spinner is moved to the stored sorting before loading, and the flag set there
            // keeps the resulting callback from loading a second time.
            invalidateSortingSpinner();
            reloadWaypoints(0);
        } else {
            // Without a usable stored sorting the first load waits for a location lookup; when it
            // finds a location the list is sorted by distance from it.
            GeoHelper.determineCurrentLocation(this, null, new GeoHelper.OnDetermineCurrentLocationListener() {
                @Override
                public void onLocationReady(Location location) {
                    if (location != null) {
                        if (WaypointsBrowserActivity.this.currentSorting == null) { //otherwise keep the sorting already chosen
                            lastKnownLocation = location;
                            WaypointsBrowserActivity.this.currentSorting = new SortStruct(SortStruct.SortField.geo, location.getLatitude(), location.getLongitude(), SortStruct.SortOrder.asc);
                            invalidateSortingSpinner();
                        }
                    }
                    // Runs whether or not a location was found; without one, currentSorting stays
                    // as it was, null on a fresh start, which means no explicit sorting.
                    reloadWaypoints(0);
                }
            });
        }
        // Registered here and unregistered in onDestroy, so broadcasts are handled for the
        // activity's whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPostsListActionReceiver, new IntentFilter("action-posts-list-action"));
        // Hides the picks strip at start, since no waypoint is picked yet.
        invalidateSelectedWaypointsLayout();
        // Each showcase gets this listener, whose hide callback triggers the next tip in the
        // chain.
        mMultiEventShowcaseListener = new MultiEventListener(new ShowNextShowcaseListener());
        // Flags must be read before the first tip is chosen, or tips already shown would be
        // repeated.
        readShowcaseSettings();
        showShowCaseTips();
    }

    /**
     * Without a valid session the user is sent to sign in and no dialog is opened.
     */
    private void processNewWaypointCreation() {
        if (MapsActivityHelper.myProfile.backedSessionValid() == false) {
            startActivity(new Intent(WaypointsBrowserActivity.this, SignInActivity.class));
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A previous dialog with the same tag is removed first, so at most one creation window is
        // shown.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Added to the back stack so the back key closes the dialog rather than the activity.
        ft.addToBackStack(null);

        mReportNewWaypointWindow = new ReportNewWaypointWindow();
        Bundle b = new Bundle();
        // Arguments tell the window to show the name field and hide the e-mail field.
        b.putBoolean("showWaypointNameField", true);
        b.putBoolean("showEmailNameField", false);
        mReportNewWaypointWindow.setArguments(b);
        mReportNewWaypointWindow.show(ft, "dialog");
    }

    /**
     * A flag counts as shown when its stored timestamp is positive; a missing key reads as 0,
     * meaning not shown yet.
     */
    private void readShowcaseSettings() {
        addingTermsShowcasePresented = getLocalSettings("addingTermsShowcasePresented_timestamp") > 0;
        sortingShowcasePresented = getLocalSettings("sortingShowcasePresented_timestamp") > 0;
        filteringShowcasePresented = getLocalSettings("filteringShowcasePresented_timestamp") > 0;
        longClickShowcasePresented = getLocalSettings("longClickShowcasePresented_timestamp") > 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPostsListActionReceiver);
    }

    /**
     * The next offset is from plus size of the last page, for example 0 + 10 = 10, then 10 + 10 =
     * 20; a last page of size 0 stops further loads, and nothing happens before the first load.
     */
    public void loadNextDataFromApi(int page) {
        if (fetchedWaypoints != null && fetchedWaypoints.size != 0)
            reloadWaypoints(fetchedWaypoints.from + fetchedWaypoints.size);
    }

    /**
     * The placeholder is shown only when the adapter has neither active nor any filters, and
     * clicking it opens the search view.
     */
    private void invalidateSpinnerFilterPlaceholder() {
        if (txtSpinnerFiltersPlaceholder != null && mFiltersAdapter != null) {
            if (mFiltersAdapter.getActiveFiltersCount() == 0 && mFiltersAdapter.getFiltersCount() == 0)
                txtSpinnerFiltersPlaceholder.setVisibility(View.VISIBLE);
            else
                txtSpinnerFiltersPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the filter and sorting spinners and their adapters, both under the "waypointsbrowse"
     * key, and wires the listeners that trigger reloads.
     */
    private void setupTopSpinners(SortingOptionsSpinnerAdapter.SortingOptionsSpinnerAdapterOptions sortingOptions, FilteringOptionsSpinnerAdapter.FilteringOptionsSpinnerAdapterOptions filteringOptions) {
        txtSpinnerFiltersPlaceholder = (TextView) findViewById(R.id.txtSpinnerFiltersPlaceholder);
        txtSpinnerFiltersPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.openSearch();
            }
        });

        mFiltersAdapter = new FilteringOptionsSpinnerAdapter(this, filteringOptions, "waypointsbrowse");
        spinnerFilters = (CustomSpinner) findViewById(R.id.spinnerFilters);
        spinnerFilters.setAdapter(mFiltersAdapter);
        spinnerFilters.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                // Marks the spinner as selected while its drop-down is open, for its pressed look.
                spinnerFilters.setSelected(true);
            }

            @Override
            public void onSpinnerClosed() {
                spinnerFilters.setSelected(false);
                // Closing the filter list reloads only when the adapter reports that its filters
                // need a new search.
                if (mFiltersAdapter.reloadRoutesWhenClosed())
                    reloadWaypoints(0);
            }
        });
        invalidateSpinnerFilterPlaceholder();


        mSortingAdapter = new SortingOptionsSpinnerAdapter(this, sortingOptions, "waypointsbrowse");
        spinnerSortingMode = (CustomSpinner) findViewById(R.id.spinnerSortingMode);
        spinnerSortingMode.setAdapter(mSortingAdapter);
        spinnerSortingMode.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                spinnerSortingMode.setSelected(true);
            }

            @Override
            public void onSpinnerClosed() {
                spinnerSortingMode.setSelected(false);
            }
        });
        spinnerSortingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android can report the same position again; such a repeat neither reloads nor
                // saves the sorting.
                if (position == handledSortingPosition) //the sorting shown and loaded already: no new load
                    return;
                handledSortingPosition = position;
                if (WaypointsBrowserActivity.this.sortingSelectionChangedFromCode) { //skip the callback caused by a selection set from code in invalidateSortingSpinner
                    WaypointsBrowserActivity.this.sortingSelectionChangedFromCode = false;
                    return;
                }

                // Positions must match the mapping in invalidateSortingSpinner: 0 distance, 1 last
                // updated, 2 name, 3 most accurate, 4 score.
                switch (position) {
                    case 0:
                        if (WaypointsBrowserActivity.this.lastKnownLocation == null) {
                            // The location is looked up first; the sorting is changed and saved
                            // only once a location arrives.
                            GeoHelper.determineCurrentLocation(WaypointsBrowserActivity.this, null, new GeoHelper.OnDetermineCurrentLocationListener() {
                                @Override
                                public void onLocationReady(Location location) {
                                    if (location != null) {
                                        WaypointsBrowserActivity.this.lastKnownLocation = location;
                                        WaypointsBrowserActivity.this.currentSorting = new SortStruct(SortStruct.SortField.geo, location.getLatitude(), location.getLongitude(), SortStruct.SortOrder.asc);
                                        reloadWaypoints(0);
                                        mSortingAdapter.saveSorting(WaypointsBrowserActivity.this, WaypointsBrowserActivity.this.currentSorting);
                                    }
                                    // Without a location the user gets an error message and the
                                    // previous sorting stays in effect.
                                    if (location == null)
                                        AlertDialogHelper.showInformationMessage(WaypointsBrowserActivity.this, getString(R.string.text_error), getString(R.string.unknown_location_message2a));
                                }
                            });
                        } else {
                            WaypointsBrowserActivity.this.currentSorting = new SortStruct(SortStruct.SortField.geo, WaypointsBrowserActivity.this.lastKnownLocation.getLatitude(), WaypointsBrowserActivity.this.lastKnownLocation.getLongitude(), SortStruct.SortOrder.asc);
                            reloadWaypoints(0);
                            mSortingAdapter.saveSorting(WaypointsBrowserActivity.this, WaypointsBrowserActivity.this.currentSorting);
                        }
                        break;
                    case 1:
                        // The coordinates are 0 because only a geo sorting uses them.
                        currentSorting = new SortStruct(SortStruct.SortField.updated, 0, 0, SortStruct.SortOrder.desc);
                        reloadWaypoints(0);
                        mSortingAdapter.saveSorting(WaypointsBrowserActivity.this, WaypointsBrowserActivity.this.currentSorting);
                        break;
                    case 2:
                        currentSorting = new SortStruct(SortStruct.SortField.name_pl, 0, 0, SortStruct.SortOrder.asc);
                        reloadWaypoints(0);
                        mSortingAdapter.saveSorting(WaypointsBrowserActivity.this, WaypointsBrowserActivity.this.currentSorting);
                        break;
                    case 3:
                        // Searches run without a sorting, while the stored entry records most
                        // accurate; restored later it is not geo, so it is reused directly and
                        // shown at position 3.
                        currentSorting = null;
                        reloadWaypoints(0);
                        mSortingAdapter.saveSorting(WaypointsBrowserActivity.this, new SortStruct(SortStruct.SortField.mostaccurate, SortStruct.SortOrder.desc));
                        //clear the sorting option
                        break;
                    case 4:
                        currentSorting = new SortStruct(SortStruct.SortField.currentscore, 0, 0, SortStruct.SortOrder.desc);
                        reloadWaypoints(0);
                        mSortingAdapter.saveSorting(WaypointsBrowserActivity.this, WaypointsBrowserActivity.this.currentSorting);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Moves the spinner to the position matching currentSorting and arms
     * sortingSelectionChangedFromCode only when the position actually changes, because an
     * unchanged setSelection brings no callback to swallow. For example with position 1 shown and
     * a geo sorting, the spinner moves to 0 and the flag becomes true; with 0 already shown, the
     * flag keeps its earlier value.
     */
    private void invalidateSortingSpinner() {
        CustomSpinner spinnerSortingMode = (CustomSpinner) findViewById(R.id.spinnerSortingMode);
        // Read before setSelection so the change can be detected afterwards.
        int shown = spinnerSortingMode.getSelectedItemPosition();
        if (currentSorting == null) { //no sorting: most accurate
            // The or-assignment keeps a flag that is still armed, for example the initial true,
            // instead of clearing it.
            this.sortingSelectionChangedFromCode |= shown != 3;
            spinnerSortingMode.setSelection(3);
            return;
        }
        switch (currentSorting.field) {
            case geo:
                spinnerSortingMode.setSelection(0);
                break;
            case updated:
                spinnerSortingMode.setSelection(1);
                break;
            case name_pl:
            // Both name sortings share position 2.
            case name_en:
                spinnerSortingMode.setSelection(2);
                break;
            case mostaccurate:
                spinnerSortingMode.setSelection(3);
                break;
            case currentscore:
                spinnerSortingMode.setSelection(4);
                break;
        }
        this.sortingSelectionChangedFromCode |= spinnerSortingMode.getSelectedItemPosition() != shown;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_with_hints, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_search:
                searchView.openSearch();
                return true;
            case R.id.action_show_hints:
                this.resetShowcaseVariables();
                showShowCaseTips();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the flags in memory only; the stored timestamps stay, and each tip rewrites its own
     * when shown again.
     */
    private void resetShowcaseVariables() {
        this.addingTermsShowcasePresented = false;
        this.sortingShowcasePresented = false;
        this.filteringShowcasePresented = false;
        this.longClickShowcasePresented = false;
        this.mReadyToShowNextShowcase = true;
    }

    /**
     * Always the same language code, which is passed to every search task.
     */
    private String getCurrentLanguage() {
        return "pl";
    }

    /**
     * Replaces the list with a fresh adapter: the old one unregisters its listeners and is
     * cleared, and the scroll listener is reset so paging counts from the new first page.
     */
    private void reloadWaypoints(List<RideWithMeWaypoint> list) {
        recyclerView.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.unregisterListeners();
            //clear
            adapter.clear();
            scrollListener.resetState();
        }
        adapter = new WaypointsResultsListAdapter(this, list, false);
        recyclerView.setAdapter(adapter);
        // Tips are tried again here because the long-click tip waits for a list with items.
        showShowCaseTips();
    }

    private void setLocalSettings(String key, long timestamp) {
        SharedPreferences sp = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, timestamp);
        // Written with commit, so the value is stored before the call returns.
        editor.commit();
    }

    private long getLocalSettings(String key) {
        SharedPreferences sp = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        return sp.getLong(key, 0);
    }

    /**
     * Shows at most one tip per call, in a fixed order: filters, adding terms, sorting, then long
     * click. Each tip's flag and timestamp are set before it is shown and mReadyToShowNextShowcase
     * is cleared; the hide listener calls back to show the next one, and the long-click tip waits
     * until the adapter holds at least one item.
     */
    private void showShowCaseTips() {
        if (!mReadyToShowNextShowcase)
            return;
        if (!this.filteringShowcasePresented) {
            this.filteringShowcasePresented = true;
            this.mReadyToShowNextShowcase = false;
            setLocalSettings("filteringShowcasePresented_timestamp", System.currentTimeMillis());
            UIUtil.showShowcase(this, this.spinnerFilters, R.string.text_waypoints_search, R.string.showcase_spinner_filters_message,
                    mMultiEventShowcaseListener);
        } else if (!this.addingTermsShowcasePresented) {
            this.addingTermsShowcasePresented = true;
            this.mReadyToShowNextShowcase = false;
            setLocalSettings("addingTermsShowcasePresented_timestamp", System.currentTimeMillis());
            UIUtil.showShowcase(this, R.id.searchViewLocator, R.string.text_waypoints_search, R.string.showcase_spinner_add_terms_message,
                    mMultiEventShowcaseListener);
        } else if (!this.sortingShowcasePresented) {
            this.sortingShowcasePresented = true;
            this.mReadyToShowNextShowcase = false;
            setLocalSettings("sortingShowcasePresented_timestamp", System.currentTimeMillis());
            UIUtil.showShowcase(this, this.spinnerSortingMode, R.string.text_waypoints_search, R.string.showcase_spinner_sorting_message,
                    mMultiEventShowcaseListener);
        } else if (!this.longClickShowcasePresented && this.adapter != null && this.adapter.getItemCount() > 0) {
            this.longClickShowcasePresented = true;
            this.mReadyToShowNextShowcase = false;
            setLocalSettings("longClickShowcasePresented_timestamp", System.currentTimeMillis());
            UIUtil.showShowcase(this, R.id.longclickViewLocator, R.string.text_waypoints_selection, R.string.showcase_waypoints_selection_message,
                    mMultiEventShowcaseListener);
        }
    }

    /**
     * Starts an asynchronous search for one page of ten waypoints at the given offset, with the
     * filters from mFiltersAdapter and currentSorting; the callback either replaces the list
     * (offset 0) or appends to it.
     */
    private void reloadWaypoints(final int offset) {
        invalidateSpinnerFilterPlaceholder();
        // The refresh indicator stays on until the callback turns it off, on success and on error
        // alike.
        swipeContainer.setRefreshing(true);
        List<String> locales = this.mFiltersAdapter.getTextFiltersAsList();
        List<String> tags = this.mFiltersAdapter.getTextFiltersAsList();
        LocationDistanceFilter selectedDistanceFilter = this.mFiltersAdapter.getDistanceFilter();
        CategoriesFilter categoriesFilter = this.mFiltersAdapter.getCategoriesFilter();
        FreeCommercialFilter freeCommercialFilter = this.mFiltersAdapter.getFreeCommercialFilter();
        // Waypoints passed by the caller and those already picked are both skipped, so a pick
        // never shows up again in the results.
        List<String> mergedSkipids = new ArrayList<String>();
        if (skipids != null)
            mergedSkipids.addAll(skipids);
        for (String skipid : mSelectedWaypoints)
            mergedSkipids.add(skipid); //already added waypoints
        SearchWaypointsTask task = new SearchWaypointsTask(getCurrentLanguage(),
                locales,
                tags,
                mergedSkipids,
                selectedDistanceFilter,
                categoriesFilter,
                freeCommercialFilter,
                currentSorting,
                SearchWaypointsTask.SearchWaypointsType.NOT_HIDDEN_ONLY, offset,
                10,
                new SearchForWaypointsTaskResult.SearchWaypointsTaskResultsListener() {
                    @Override
                    public void gotResults(SearchForWaypointsTaskResult results) {
                        // A null result or null list is treated as a communication failure, and
                        // the list shown is left unchanged.
                        if (results != null && results.waypoints != null) {
                            // This branch reads fetchedWaypoints and adapter, so it relies on an
                            // offset 0 load having finished first; loadNextDataFromApi only calls
                            // with a positive offset once fetchedWaypoints exists.
                            if (offset > 0) { //if infinite scrolling is performed (i.e. scrolling down and loading the next data)
                                // Range insert example: with 10 waypoints loaded and 10 more
                                // arriving, items 10 to 19 are reported as inserted, so rows
                                // already shown are not redrawn.
                                int prevCount = fetchedWaypoints.waypoints.size();
                                fetchedWaypoints.waypoints.addAll(results.waypoints);
                                fetchedWaypoints.from = results.from;
                                fetchedWaypoints.size = results.size;
                                adapter.notifyItemRangeInserted(prevCount, fetchedWaypoints.waypoints.size() - prevCount);
                            } else {
                                // A fresh holder and list replace the old pages, so an offset 0
                                // load never mixes with earlier results.
                                fetchedWaypoints = new FetchedWaypoints();
                                if (fetchedWaypoints.waypoints != null)
                                    fetchedWaypoints.waypoints.clear();
                                fetchedWaypoints.waypoints = new ArrayList<>();
                                if (results.waypoints != null)
                                    fetchedWaypoints.waypoints.addAll(results.waypoints);
                                fetchedWaypoints.from = results.from;
                                fetchedWaypoints.size = results.size;
                                // Builds the new adapter over the same list that later pages are
                                // appended to, so appended items appear in it.
                                reloadWaypoints(fetchedWaypoints.waypoints);
                                // An empty first page shows a message and the create-new-waypoint
                                // panel; any results hide the panel again.
                                if (offset == 0 && fetchedWaypoints.waypoints.size() == 0) {
                                    Toast.makeText(WaypointsBrowserActivity.this, R.string.no_waypoints_found, Toast.LENGTH_LONG).show();
                                    showCreateNewWaypointLayout(true);
                                } else
                                    showCreateNewWaypointLayout(false);
                            }
                            // Every page received, first or appended, is also added to the local
                            // waypoint cache.
                            new FreeRideWaypointsCache(WaypointsBrowserActivity.this).addToCache(results.waypoints);
                        } else {
                            AlertDialogHelper.showInformationMessage(WaypointsBrowserActivity.this, getString(R.string.text_error), getString(R.string.communication_error_message));
                        }
                        swipeContainer.setRefreshing(false);
                    }
                }
        );
        task.execute();
    }

    /**
     * Toggles the panel offered when a search finds nothing.
     */
    private void showCreateNewWaypointLayout(boolean show) {
        if (show) {
            layoutCreateNewWaypoint.setVisibility(View.VISIBLE);
        } else {
            layoutCreateNewWaypoint.setVisibility(View.GONE);
        }
    }

    /**
     * Holds every loaded waypoint plus the from and size of the last page received, which together
     * give the offset of the next page.
     */
    class FetchedWaypoints {
        public FetchedWaypoints() {
        }

        public List<RideWithMeWaypoint> waypoints = new ArrayList<>();
        //extra properties to support infinite scrolling and seek through the results:
        int from = 0;
        int size = 0;
    }

    /**
     * Links the tips into a chain: only the hide-finished callback matters, and the other
     * callbacks do nothing.
     */
    private class ShowNextShowcaseListener implements OnShowcaseEventListener {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {

        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            // Runs after a tip has fully disappeared, frees the slot and shows the next tip that
            // is still pending.
            WaypointsBrowserActivity.this.mReadyToShowNextShowcase = true;
            showShowCaseTips();
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {

        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

        }
    }
}
