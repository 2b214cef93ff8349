/*
 * Shows the user's recorded rides in a RecyclerView: a totals row at position 0, an ad row for
 * each null entry, and a detail row per ride with an altitude chart and a small map.
 * onBindViewHolder drives everything. It fills the texts and click handlers, stores the row's
 * position in the holder, tags the map with the record, and rebuilds the chart. The chart's marker
 * and axis formatter later read the same shared fetchedItems list by that stored position. Row
 * actions can delete a ride from both history databases, share it as a GPX file, upload it once
 * the login dialog calls back endomondoPasswordsMatch, list its executed waypoints through an
 * activity-scoped view model, or open its route.
 */
package eu.cylavio.ridewithme.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.hs.gpxparser.GPXWriter;
import com.hs.gpxparser.modal.GPX;
import com.hs.gpxparser.modal.Track;
import com.hs.gpxparser.modal.TrackSegment;
import com.hs.gpxparser.modal.Waypoint;

import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.activity.EndomondoLoginDialog;
import eu.cylavio.ridewithme.activity.RoutePreviewActivity3;
import eu.cylavio.ridewithme.activity.WaypointsListWindow;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase;
import eu.cylavio.ridewithme.export.endomondo.EndomondoUploader;
import eu.cylavio.ridewithme.helpers.FormattingHelper;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.tasks.ShareRouteTask;
import eu.cylavio.ridewithme.tasks.ShareRouteTaskResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class HistoricalRoutesResultsListAdapter extends SearchableActivityAdapter<HistoricalRoutesResultsListAdapter.HistoricalRoutesResultsListViewHolder> implements EndomondoLoginDialog.EndomondoLoginDialogResult {
    /**
     * Full date-time format for a ride's start and end texts; one instance is shared by every row.
     */
    final static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Hour and minute format for the chart's x-axis labels, one label per detail point.
     */
    final static DateFormat dfHHmm = new SimpleDateFormat("HH:mm");
    private final FragmentActivity ctx;
    /**
     * Handed to insertAds, together with the pre-append item count, each time records are
     * appended.
     */
    private static int ADS_MODULO = 6;
    /**
     * Scoped to the activity, so the waypoint list window opened from this adapter reads the same
     * instance that processShowExecutedWaypoints fills.
     */
    private final WaypointsListSharedViewModel waypointsSharedModel;

    /**
     * The view model comes from the activity's scope, so it outlives individual rows and dialogs.
     */
    public HistoricalRoutesResultsListAdapter(FragmentActivity ctx) {
        super();
        this.ctx = ctx;
        this.waypointsSharedModel = ViewModelProviders.of(ctx).get(WaypointsListSharedViewModel.class);
    }

    @Override
    public void clear() {
        // Resets the base list to its defaults, then redraws the whole list.
        fetchedItems.resetToDefaults();
        notifyDataSetChanged();
    }

    @Override
    public void addAll(List<? extends SearchableActivityRecyclerItem> list, boolean notify) {
        // The size before appending is handed to insertAds, marking where the newly added records
        // begin.
        int elementsBefore = fetchedItems.items.size();
        fetchedItems.items.addAll(list);
        insertAds(ADS_MODULO, elementsBefore);
        // Callers adding several batches can pass false and notify once at the end.
        if (notify)
            notifyDataSetChanged();
    }

    @Override
    public HistoricalRoutesResultsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Three layouts share one holder class. Lookups for views a layout lacks return null,
        // which is why the binding code checks holder fields before using them.
        switch (viewType) {
            case 0:
                final View listItemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_historical_route, parent, false);
                return createViewHolder(listItemLayoutView, false);
            case 1:
                final View listItemLayoutView2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_waypoint_ads, parent, false);
                return createViewHolder(listItemLayoutView2, true);
            case 2:
                final View listItemLayoutView3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_summary, parent, false);
                return createViewHolder(listItemLayoutView3, false);

        }
        // Any other view type yields no holder.
        return null;
    }

    public HistoricalRoutesResultsListViewHolder createViewHolder(View listItemLayoutView, boolean isAds) {
        return new HistoricalRoutesResultsListViewHolder(listItemLayoutView, isAds);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the totals row whatever item sits there; later null entries are ad rows
        // and the rest are ride rows. For example, items [summary, r1, null, r2] give types 2, 0,
        // 1, 0.
        if (position == 0) return 2;
        else {
            Object v = fetchedItems.items.get(position);
            if (null == v)
                return 1;
            else
                return 0;

        }
    }

    @Override
    public void onBindViewHolder(HistoricalRoutesResultsListViewHolder myViewHolder, int position) {
        // Must run first, because it stores the position in the holder, and setupChart reads that
        // position for the marker and axis formatter.
        fillHistoryRecordDetails(myViewHolder, position);
        myViewHolder.bindView(position);

        // Ad rows have a null item, so they fall to the else branch, where isAds keeps them away
        // from the chart.
        RideWithMeHistoryRecord record = ((RideWithMeHistoryRecord) fetchedItems.items.get(position));
        if (null != record && record.isSummaryRecord()) {
            // The totals are queried from the databases over all stored rides, not summed from the
            // loaded list, and this happens on every bind of this row.
            MyRoutesHistoryDatabase history = new MyRoutesHistoryDatabase(ctx);
            float totalDistance = history.selectRouteTotalDistance();
            long totalTime = history.selectRouteTotalTime();
            long totalWaypoints = history.selectTotalWaypoints();
            myViewHolder.txtDistanceValue.setText(RideWithMeHistoryRecord.totalDistanceFormatted(totalDistance, false));
            myViewHolder.txtTimeTotalValue.setText(RideWithMeHistoryRecord.totalTimeFormatted(totalTime));
            myViewHolder.txtWaypointsCountValue.setText(Long.toString(totalWaypoints));
        } else {
            if (!myViewHolder.isAds) {
                // The reset inside setupChart must come before fillChart, or a recycled chart
                // would still carry the previous ride's data and zoom.
                setupChart(myViewHolder);
                fillChart(myViewHolder, position);
            }
        }
    }

    /**
     * Plots altitude against point index for the ride at this position, then clamps the y-axis to
     * that ride's own altitude range.
     */
    private void fillChart(HistoricalRoutesResultsListViewHolder myViewHolder, int position) {

        // i becomes the x value, so x equals the detail's index; the axis formatter and the marker
        // use that index to look the point up again.
        int i = 0;
        // The starting values are replaced by real altitudes as they are compared. For example,
        // altitudes 120, 140, 110 give min 110 and max 140, and the y-axis is then set to exactly
        // that band.
        float heightMax = -1;
        float heightMin = 99999;
        ArrayList<Entry> values = new ArrayList<Entry>();
        for (MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord details : ((RideWithMeHistoryRecord) fetchedItems.items.get(position)).details) {
            values.add(new Entry(i, (float) details.alt, ctx.getResources().getDrawable(R.drawable.star)));
            heightMax = Math.max(heightMax, (float) details.alt);
            heightMin = Math.min(heightMin, (float) details.alt);
            i++;
        }
        // With no detail points the chart gets no data and keeps the default -50..200 range set in
        // setupChart.
        if (!values.isEmpty()) {
            updateChartData(myViewHolder.mChart, values);

            setupYLineLimits(myViewHolder.mChart, heightMin, heightMax);

            myViewHolder.mChart.animateX(2500);
        }
    }

    protected void updateChartData(LineChart myChart, ArrayList<Entry> values) {
        // A chart that already holds a data set has its values swapped in place, keeping the
        // styling. Both notify calls are needed: one makes the data recompute its bounds, the
        // other makes the chart recompute its layout. After resetChart has cleared the chart,
        // binding always takes the else branch and builds a freshly styled set.
        if (myChart.getData() != null &&
                myChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) myChart.getData().getDataSetByIndex(0)).setValues(values);
            myChart.getData().notifyDataChanged();
            myChart.notifyDataSetChanged();

        } else {
            LineDataSet set1;
            set1 = new LineDataSet(values, "Altitude");
            set1.setDrawIcons(false);

            // Dashes are 10 px drawn and 5 px gap, for both the line and its highlight line.
            set1.enableDashedLine(10f, 5f, 0f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setColor(Color.BLACK);
            set1.setCircleColor(Color.BLACK);
            set1.setLineWidth(1f);
            set1.setCircleRadius(1f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(8f);
            set1.setDrawFilled(true);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);

            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(ctx, R.drawable.fade_orange);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            myChart.setData(data);
        }
    }

    /**
     * Holders are recycled, so the previous ride's zoom, values and data object must go before a
     * new ride is drawn; fitScreen undoes any pinch zoom or drag.
     */
    private void resetChart(LineChart mChart) {
        mChart.fitScreen();
        if (null != mChart.getData()) {
            mChart.getData().clearValues();
        }
        mChart.notifyDataSetChanged();
        // Clearing drops the data object itself, which is what sends updateChartData down its
        // new-data-set branch.
        mChart.clear();
        mChart.invalidate();
    }

    protected void setupChart(HistoricalRoutesResultsListViewHolder myViewHolder) {
        resetChart(myViewHolder.mChart);
        // Of all these callbacks, only onChartGestureEnd does anything.
        myViewHolder.mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // Any gesture other than a single tap, such as a drag or a pinch, removes the
                // highlighted point and so hides the marker; a tap keeps it.
                if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP)
                    myViewHolder.mChart.highlightValues(null);
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });

        myViewHolder.mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // Uses the position that fillHistoryRecordDetails stored during this same bind.
        setupChart(myViewHolder.mChart, myViewHolder.position);
    }

    private void setupChart(LineChart mChart, int position) {
        // no description text
        mChart.setDrawGridBackground(false);
        mChart.getDescription().setEnabled(false);

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);

        // The marker keeps the row position and, when a point is highlighted, reads altitude and
        // speed from the list at that position.
        MyMarkerView mv = new MyMarkerView(ctx, R.layout.custom_marker_view, position);
        mv.setChartView(mChart); // For bounds control
        mChart.setMarker(mv); // Set the marker to the chart

        // Line limit
        LimitLine ll1 = new LimitLine(10f, "Index 10");
        ll1.setLineWidth(4f);
        ll1.enableDashedLine(10f, 10f, 0f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll1.setTextSize(10f);

        XAxis xAxis = mChart.getXAxis();
        // Also bound to the row position; it turns each x index into the time of that detail
        // point.
        DayAxisValueFormatter2 formatter = new DayAxisValueFormatter2(mChart, position);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelRotationAngle(45);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setValueFormatter(formatter);
        // Granularity 1 keeps labels on whole indices, since the formatter truncates each value to
        // an int index.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);

        mChart.getAxis(YAxis.AxisDependency.LEFT).setLabelCount(3);
        // Default range that fillChart later replaces with the ride's own minimum and maximum when
        // the ride has points.
        setupYLineLimits(mChart, -50, 200);
        mChart.getAxisRight().setEnabled(false);

        mChart.animateX(2000);

        // legend is hidden
        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setEnabled(false);
    }

    protected void setupYLineLimits(LineChart mChart, float minHeight, float maxHeight) {
        YAxis leftAxis = mChart.getAxisLeft();
        // Recycled charts run this repeatedly, hence the removal.
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        // Fixing both ends stops auto-scaling; with min 110 and max 140 only that band is shown.
        leftAxis.setAxisMaximum(maxHeight);
        leftAxis.setAxisMinimum(minHeight);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);

        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return fetchedItems.items == null ? 0 : fetchedItems.items.size();
    }

    private void fillHistoryRecordDetails(HistoricalRoutesResultsListViewHolder myViewHolder, int position) {
        if (myViewHolder.isAds) {
            // A new ad request is built and loaded on every bind of an ad row.
            AdRequest adRequest = new AdRequest.Builder().build();
            myViewHolder.mAdView.loadAd(adRequest);
        } else {
            // The position is stored before the summary check, so the totals row gets it too.
            myViewHolder.showProgressBarWorking(false);
            myViewHolder.position = position;
            final RideWithMeHistoryRecord historyRecord = (RideWithMeHistoryRecord) fetchedItems.items.get(position);
            // The totals row has no per-ride fields; onBindViewHolder fills its totals.
            if (historyRecord.isSummaryRecord()) return;
            // Stored times are in seconds; multiplying by 1000L gives milliseconds computed in
            // long arithmetic.
            String genericAgo = GeoHelper.generateAgo(ctx, historyRecord.record.started * 1000L);

            myViewHolder.txtHeadline.setVisibility(View.GONE);

            if (null != myViewHolder.txtSavedWhenAgo) myViewHolder.txtSavedWhenAgo.setText(genericAgo);
            if (null != myViewHolder.txtRouteStarted)
                myViewHolder.txtRouteStarted.setText(df.format(new Date(historyRecord.record.started * 1000L)));
            if (null != myViewHolder.txtRouteEnded) {
                // An end time of zero or less means the ride was never ended, so a fixed text is
                // shown instead.
                if (historyRecord.record.ended > 0)
                    myViewHolder.txtRouteEnded.setText(df.format(new Date(historyRecord.record.ended * 1000L)));
                else
                    myViewHolder.txtRouteEnded.setText(R.string.not_finished_yet);
            }
            if (null != myViewHolder.txtHeaderTop) {
                // This replaces the font the holder constructor set on the same view.
                Typeface typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/adventpromedium.ttf");
                myViewHolder.txtHeaderTop.setTypeface(typeface);
            }
            if (null != myViewHolder.btnOpen) {
                myViewHolder.btnOpen.setVisibility(View.VISIBLE);
                if (historyRecord.route != null) {
                    myViewHolder.txtDescription.setText(historyRecord.route.getDescriptionLocal());
                    // Route ids beginning with "freeRideID" have no route to open, so the Open
                    // button is hidden and a fixed label replaces the name. processButtonOpen
                    // checks the same prefix.
                    if (historyRecord.route.id.startsWith("freeRideID")) {
                        myViewHolder.txtHeaderTop.setText(R.string.free_ride_mode);
                        myViewHolder.btnOpen.setVisibility(View.GONE);
                    } else
                        myViewHolder.txtHeaderTop.setText(historyRecord.route.getNameLocal());
                } else {
                    // Texts are blanked so that a recycled row does not keep the previous ride's
                    // name and description.
                    myViewHolder.txtDescription.setText("");
                    myViewHolder.txtHeaderTop.setText("");
                }
            }

            // Each value is formatted by the record's own methods; the summary row returned
            // earlier and never reaches here.
            myViewHolder.txtWaypointsCountValue.setText(historyRecord.waypointsCountFormatted());
            myViewHolder.txtTimeTotalValue.setText(historyRecord.totalTimeFormatted());
            myViewHolder.txtDistanceValue.setText(historyRecord.totalDistanceFormatted());
            myViewHolder.txtAltMinValue.setText(historyRecord.altMinFormatted());
            myViewHolder.txtAltMaxValue.setText(historyRecord.altMaxFormatted());
            myViewHolder.txtDistanceUp.setText(historyRecord.distanceUpFormatted());
            myViewHolder.txtDistanceDown.setText(historyRecord.distanceDownFormatted());
            myViewHolder.txtMaxSpeedValue.setText(historyRecord.speedMaxFormatted());
            myViewHolder.txtAvgSpeedValue.setText(historyRecord.speedAvgFormatted());

            if (myViewHolder.imgMoreOptions != null) {
                // The listener captures this bind's record and is replaced on every bind, so a
                // recycled row acts on the ride it currently shows.
                myViewHolder.imgMoreOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMoreOptionsDialog(historyRecord);
                    }
                });
            }

            if (null != myViewHolder.btnDelete)
                myViewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
                        alertDialogBuilder.setTitle(R.string.confirm_delete);
                        alertDialogBuilder
                                .setMessage(R.string.permanently_delete_record)
                                .setCancelable(false)
                                .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        MyRoutesHistoryDatabase historyDatabase = new MyRoutesHistoryDatabase(ctx);
                                        MyRoutesHistoryDetailsDatabase historyDetailsDatabase = new MyRoutesHistoryDetailsDatabase(ctx);
                                        // The route row and its detail points are both removed
                                        // using the same route id.
                                        historyDatabase.removeRouteById(historyRecord.record._id);
                                        historyDetailsDatabase.removeByRouteId(historyRecord.record._id);
                                        // The row is looked up by id when the user confirms, not
                                        // by the bind position, because rows may have moved while
                                        // the dialog was open; -1 means the row is already gone.
                                        int position = findPositionInList(historyRecord.record._id);
                                        if (position >= 0) {
                                            fetchedItems.items.remove(position);
                                            notifyItemRemoved(position);
                                            // Every row is bound again, so the rows below take
                                            // their new positions and the summary its new totals.
                                            notifyItemRangeChanged(0, getItemCount());
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.text_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();

                        alertDialog.show();
                    }
                });
        }
    }

    /**
     * The selected item id chooses one of three actions; any other id does nothing.
     */
    private void showMoreOptionsDialog(RideWithMeHistoryRecord historyRecord) {
        RouteMoreOptionsMenu optionsMenu = new RouteMoreOptionsMenu(ctx, new RouteMoreOptionsMenu.RouteMoreOptionsItemSelectedListener() {
            @Override
            public void onIconContextItemSelected(MenuItem item, Object info) {
                switch (item.getItemId()) {
                    case RouteMoreOptionsMenu.ITEM_ENDOMONDO:
                        processVisiblePointsUpload(historyRecord);
                        break;
                    case RouteMoreOptionsMenu.ITEM_GPX:
                        processVisiblePointsShare(historyRecord);
                        break;
                    case RouteMoreOptionsMenu.ITEM_EXECUTED_WAYPOINTS:
                        processShowExecutedWaypoints(historyRecord);
                        break;
                }
            }
        });
        optionsMenu.show();
    }

    /* show list of waypoints executed in route */
    private void processShowExecutedWaypoints(RideWithMeHistoryRecord historyRecord) {
        WaypointsListWindow waypointsListWindow = new WaypointsListWindow();
        List<RideWithMeWaypointOrdered> waypoints = historyRecord.readWaypointsFromHistoryDetails(ctx, false);
        // The waypoints go into the shared view model before the window is shown, so the window
        // finds them when it reads the model.
        waypointsSharedModel.setWaypoints(waypoints);
        AlertDialogHelper.showDialogFragmentWindow(ctx, waypointsListWindow, "waypointslist");
    }

    @Override
    public void unregisterListeners() {

    }

    /**
     * Called back by the login dialog opened in processVisiblePointsUpload, which hands back the
     * record it was given. Nothing happens unless ok is true.
     */
    @Override
    public void endomondoPasswordsMatch(boolean ok, String endomondoPassword, String endomondoLogin, boolean isEndomondoRemember, RideWithMeHistoryRecord data) {
        if (ok) {
            // The remember flag is always stored. The login and password are stored only when the
            // flag is set; otherwise they are overwritten with empty strings.
            SharedPreferences.Editor editSharedPref = ctx.getSharedPreferences("endomondo_settings", Context.MODE_PRIVATE).edit();
            editSharedPref.putBoolean("rememberMe", isEndomondoRemember);
            if (isEndomondoRemember) {
                editSharedPref.putString("password", endomondoPassword);
                editSharedPref.putString("login", endomondoLogin);
            } else {
                editSharedPref.putString("password", "");
                editSharedPref.putString("login", "");
            }
            // commit writes synchronously, so the stored settings are in place before the upload
            // starts.
            editSharedPref.commit();

            String uuid = LocalConfiguration.getUniqueDeviceUIDWithoutControlSum(ctx.getContentResolver(), ctx);
            // The uploader receives the ride's detail points and the device id, and runs
            // asynchronously through execute.
            EndomondoUploader endomondoUploader = new EndomondoUploader(ctx, uuid, endomondoLogin, endomondoPassword, data.details);
            endomondoUploader.execute();
        }

    }

    private void processVisiblePointsUpload(RideWithMeHistoryRecord data) {
        // The dialog holds the record and this adapter as its result listener, and later hands
        // both back through endomondoPasswordsMatch.
        EndomondoLoginDialog endomondoLogInDialog = new EndomondoLoginDialog(ctx, data, this);
        endomondoLogInDialog.show();
    }

    private void processVisiblePointsShare(RideWithMeHistoryRecord data) {
        File filePath = ctx.getFilesDir();
        SimpleDateFormat dfDate_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The comment text takes the first and last detail times; a ride without detail points
        // gets the title alone.
        String txt = "RideWithMe historical route" + (data.details.isEmpty() ? "" : " :" + dfDate_time.format(new Date(data.details.get(0).entered * 1000L)) + " and " + dfDate_time.format(new Date(data.details.get(data.details.size() - 1).entered * 1000L)));
        // Builds one track with one segment that holds every detail point in stored order, each
        // with its latitude, longitude and time in milliseconds.
        GPX gpx = new GPX();
        Track trk = new Track();
        trk.setName("RideWithMe route track");
        trk.setComment(txt);
        trk.setDescription(txt);
        TrackSegment segment = new TrackSegment();
        for (MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord record : data.details) {
            Waypoint waypoint = new Waypoint(record.lat, record.lon);
            waypoint.setTime(new Date(record.entered * 1000L));
            waypoint.setName("RideWithMe route track");
            segment.addWaypoint(waypoint);
        }
        trk.addTrackSegment(segment);
        gpx.addTrack(trk);

        File f = null;
        try {
            // If an IOException is thrown here, f stays null and the error message below is shown
            // instead of sharing.
            f = createGpxFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != f) {
            GPXWriter gpx1 = new GPXWriter();
            try {
                // createGpxFile always names the same file, so each share overwrites the previous
                // output.
                FileOutputStream outputStream = new FileOutputStream(f);
                gpx1.writeGPX(gpx, outputStream);
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }

            // The file reaches the receiving app as a content URI from the FileProvider with this
            // authority, not as a raw file path.
            Uri contentUri = FileProvider.getUriForFile(ctx,
                    "eu.cylavio.ridewithme.fileprovider", f);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The GPX MIME type lets the chooser offer apps that accept GPX files.
            shareIntent.setType("application/gpx+xml");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            ctx.startActivity(Intent.createChooser(shareIntent, "Share GPX file"));
        } else {
            AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.text_error), ctx.getString(R.string.cannot_save_gpx));
        }

    }

    private File createGpxFile() throws IOException {
        // Returns a fixed file name in the app's own external Pictures directory. Nothing is
        // created on disk until the output stream opens it.
        File storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(storageDir + "/mytack.gpx");
    }

    private int findPositionInList(int id) {
        int idx = 0;
        // Null entries (ad rows) are skipped but still counted, so the returned index matches the
        // adapter position. For example, in [summary, r1, null, r2] the id of r2 gives 3.
        for (SearchableActivityRecyclerItem item : fetchedItems.items) {
            if (item != null) {
                RideWithMeHistoryRecord record = (RideWithMeHistoryRecord) item;
                // Entries without a stored route row are passed over.
                if (record.record != null && record.record._id == id)
                    return idx;
            }
            idx++;
        }
        return -1;
    }

    /**
     * One holder type serves all three layouts; any view missing from the bound layout stays null.
     * The holder also receives the map's ready callback.
     */
    public class HistoricalRoutesResultsListViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        /**
         * Stays -1 until fillHistoryRecordDetails sets it for a non-ad row.
         */
        int position = -1;
        private final boolean isAds;
        private final LinearLayout layoutRouteParams0;
        private final LinearLayout layoutRouteParams1;
        private final LinearLayout layoutRouteParams2;
        private final View layoutExecutedPointsCount;
        private final TextView txtWaypointsCountValue;
        private final TextView txtDistanceValue;
        private final TextView txtTimeTotalValue;
        private final TextView txtAltitudeValue;
        private final TextView txtHeightUpValue;
        private final TextView txtHeightDownValue;
        private final TextView txtMaxSpeedValue;
        private final TextView txtAvgSpeedValue;
        private final TextView txtAltMinValue;
        private final TextView txtAltMaxValue;
        private final TextView txtDistanceUp;
        private final TextView txtDistanceDown;
        private final ImageView imgTextPlAvailable;
        private final ImageView imgTextEnAvailable;
        private final TextView txtTextAvailablePlus;
        private final ImageView imgAudioPlAvailable;
        private final ImageView imgAudioEnAvailable;
        private final TextView txtAudioAvailablePlus;
        private final AdView mAdView;
        private final LineChart mChart;
        private final TextView txtHeaderTop;
        private final TextView txtHeadline;
        private final TextView txtSavedWhenAgo;
        private final TextView txtRouteStarted;
        private final TextView txtRouteEnded;
        private final TextView txtDescription;
        private final TextView txtTags;
        private final TextView txtCategories;
        private final TextView txtScore;
        private final ImageView imgThumbUp;
        private final ImageView imgLocation;
        private final TextView txtCity;
        private final Button btnOpen;
        private final Button btnShare;
        private final ProgressBar progressShare;
        private final Button btnDelete;
        private final ImageView imgMoreOptions;
        private final ImageView imgMapPlaceholder;
        private final MapView mMapView;
        /**
         * Set once the MapView's asynchronous load finishes, and null before that.
         */
        public GoogleMap map;

        public HistoricalRoutesResultsListViewHolder(View v, boolean isAds) {
            super(v);
            this.isAds = isAds;
            layoutRouteParams0 = (LinearLayout) v.findViewById(R.id.layoutRouteParams0);
            layoutRouteParams1 = (LinearLayout) v.findViewById(R.id.layoutRouteParams1);
            layoutRouteParams2 = (LinearLayout) v.findViewById(R.id.layoutRouteParams2);
            layoutExecutedPointsCount = (View) v.findViewById(R.id.layoutExecutedPointsCount);
            txtWaypointsCountValue = (TextView) v.findViewById(R.id.txtWaypointsCountValue);
            txtDistanceValue = (TextView) v.findViewById(R.id.txtDistanceValue);
            txtTimeTotalValue = (TextView) v.findViewById(R.id.txtTimeTotalValue);
            txtAltitudeValue = (TextView) v.findViewById(R.id.txtAltitudeValue);
            txtHeightUpValue = (TextView) v.findViewById(R.id.txtHeightUpValue);
            txtHeightDownValue = (TextView) v.findViewById(R.id.txtHeightDownValue);
            txtMaxSpeedValue = (TextView) v.findViewById(R.id.txtMaxSpeedValue);
            txtAvgSpeedValue = (TextView) v.findViewById(R.id.txtAvgSpeedValue);
            txtAltMinValue = (TextView) v.findViewById(R.id.txtAltMinValue);
            txtAltMaxValue = (TextView) v.findViewById(R.id.txtAltMaxValue);
            txtDistanceUp = (TextView) v.findViewById(R.id.txtDistanceUp);
            txtDistanceDown = (TextView) v.findViewById(R.id.txtDistanceDown);
            imgTextPlAvailable = (ImageView) v.findViewById(R.id.imgTextPlAvailable);
            imgTextEnAvailable = (ImageView) v.findViewById(R.id.imgTextEnAvailable);
            txtTextAvailablePlus = (TextView) v.findViewById(R.id.txtTextAvailablePlus);
            imgAudioPlAvailable = (ImageView) v.findViewById(R.id.imgAudioPlAvailable);
            imgAudioEnAvailable = (ImageView) v.findViewById(R.id.imgAudioEnAvailable);
            txtAudioAvailablePlus = (TextView) v.findViewById(R.id.txtAudioAvailablePlus);
            mAdView = (AdView) v.findViewById(R.id.adView);
            mChart = (LineChart) v.findViewById(R.id.chart1);
            txtHeaderTop = (TextView) v.findViewById(R.id.txtHeaderTop);
            if (null != txtHeaderTop) {
                // At bind time fillHistoryRecordDetails replaces this font with another one.
                Typeface typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/salaryma.ttf");
                txtHeaderTop.setTypeface(typeface);
            }

            txtHeadline = (TextView) v.findViewById(R.id.txtHeadline);
            txtSavedWhenAgo = (TextView) v.findViewById(R.id.txtSavedWhenAgo);
            txtRouteStarted = (TextView) v.findViewById(R.id.txtRouteStarted);
            txtRouteEnded = (TextView) v.findViewById(R.id.txtRouteEnded);

            txtDescription = (TextView) v.findViewById(R.id.txtDescription);
            txtTags = (TextView) v.findViewById(R.id.txtTags);
            txtCategories = (TextView) v.findViewById(R.id.txtCategories);
            txtScore = (TextView) v.findViewById(R.id.txtScore);

            imgThumbUp = (ImageView) v.findViewById(R.id.imgThumbUp);
            imgLocation = (ImageView) v.findViewById(R.id.imgLocation);
            txtCity = (TextView) v.findViewById(R.id.txtCity);

            btnOpen = (Button) v.findViewById(R.id.btnOpen);
            btnShare = (Button) v.findViewById(R.id.btnShare);
            progressShare = (ProgressBar) v.findViewById(R.id.progressShare);
            btnDelete = (Button) v.findViewById(R.id.btnDelete);
            imgMoreOptions = (ImageView) v.findViewById(R.id.imgMoreOptions);
            imgMapPlaceholder = (ImageView) v.findViewById(R.id.imgMapPlaceholder);
            mMapView = (MapView) v.findViewById(R.id.mapView);
            if (null != mMapView) {
                // The MapView is created without saved state and loads its map asynchronously;
                // onMapReady then draws whichever record bindView has tagged.
                mMapView.onCreate(null);
                mMapView.getMapAsync(this);
            }

            if (null != txtCategories) txtCategories.setVisibility(View.GONE);
            if (null != txtTags) txtTags.setVisibility(View.GONE);

            if (null != layoutExecutedPointsCount)
                layoutExecutedPointsCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The current adapter position, as rows may have moved since the last bind;
                        // there is none while the list is rebuilt.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        RideWithMeHistoryRecord historyRecord = (RideWithMeHistoryRecord) fetchedItems.items.get(position);
                        processShowExecutedWaypoints(historyRecord);
                    }
                });
            if (null != btnShare)
                btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        RideWithMeHistoryRecord historyRecord = (RideWithMeHistoryRecord) fetchedItems.items.get(position);
                        // Ad rows hold null, and a ride without a route has nothing to share.
                        if (null == historyRecord) return;
                        if (null == historyRecord.route) return;
                        // The progress bar is shown and the button hidden until the task's
                        // callback swaps them back.
                        progressShare.setVisibility(View.VISIBLE);
                        btnShare.setVisibility(View.GONE);

                        if (historyRecord.route.getWaypointsSize() == 0)
                            historyRecord.readWaypointsFromHistoryDetails(ctx, true);

                        ShareRouteTask shareRouteTask = new ShareRouteTask(ctx, historyRecord.route, new ShareRouteTask.ShareRouteTaskCallback() {
                            @Override
                            public void onResult(ShareRouteTaskResult result) {
                                progressShare.setVisibility(View.GONE);
                                btnShare.setVisibility(View.VISIBLE);
                            }
                        });
                        shareRouteTask.execute();
                    }
                });
            if (null != btnOpen) {
                btnOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The holder is passed so that its current adapter position is read at
                        // click time.
                        processButtonOpen(HistoricalRoutesResultsListViewHolder.this);
                    }
                });
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            MapsInitializer.initialize(ctx.getApplicationContext());
            map = googleMap;
            // The map is a static preview: all gestures are off so that touches go to the list.
            googleMap.getUiSettings().setAllGesturesEnabled(false);

            // Either this call or bindView runs last, and both call setMapLocation, so the record
            // is drawn whichever comes second.
            setMapLocation();
            relocateGoogleLogo();
        }

        private void setMapLocation() {
            // Returns quietly until the map is ready; onMapReady repeats the call.
            if (null == map) return;
            // The lines and markers of the record shown before go first.
            map.clear();
            RideWithMeHistoryRecord data = (RideWithMeHistoryRecord) mMapView.getTag();
            // A null tag, as on an ad row, leaves the map empty.
            if (null == data) return;
            // A ride with no points shows the placeholder image instead of a map drawing.
            if (data.details.isEmpty()) {
                imgMapPlaceholder.setVisibility(View.VISIBLE);
                return;
            }
            imgMapPlaceholder.setVisibility(View.INVISIBLE);

            // last point that was drawn on the map
            LatLng coordinatesPrev = null;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int idx = 0;
            for (MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord record : data.details) {
                LatLng coordinates = new LatLng(record.lat, record.lon);
                // The first and last points get markers. A middle point is drawn only if it lies
                // at least 100 m from the last drawn point, which thins dense tracks. For example,
                // with A, then B 40 m from A, then C 150 m from A, then last point D: B is
                // skipped, a line joins A to C, and D gets a marker without a line.
                if (idx != 0 && idx != data.details.size() - 1) {
                    float[] results = new float[1];

                    // coordinatesPrev is set at this point, because index 0 always takes the
                    // marker branch first.
                    Location.distanceBetween(coordinatesPrev.latitude, coordinatesPrev.longitude, record.lat, record.lon, results);
                    float distance = results[0];
                    if (distance >= 100) {
                        map.addPolyline(new PolylineOptions().add(coordinatesPrev).add(coordinates));
                        builder.include(coordinates);
                        coordinatesPrev = coordinates;
                    }
                } else {
                    map.addMarker(new MarkerOptions().position(coordinates));
                    builder.include(coordinates);
                    coordinatesPrev = coordinates;
                }
                idx++;
            }
            // Set whenever at least one point was drawn; the bounds cover every drawn point, and a
            // single point also works.
            if (coordinatesPrev != null) {
                LatLngBounds b = builder.build();

                // The 20 px padding keeps the markers off the map's edge.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(b, 20));
            }
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        private void bindView(int position) {
            // For ad rows the item is null and the layout has no MapView.
            RideWithMeHistoryRecord data = (RideWithMeHistoryRecord) fetchedItems.items.get(position);
            if (null != mMapView) {
                // The tag carries the record to setMapLocation, which onMapReady also calls.
                mMapView.setTag(data);
                setMapLocation();
            }
        }

        private void processButtonOpen(HistoricalRoutesResultsListViewHolder holder) {
            // Bounds-checked because the position can be NO_POSITION (-1) while the list is being
            // rebuilt.
            int position = holder.getAdapterPosition();
            if (position >= 0 && position < fetchedItems.items.size()) {
                RideWithMeHistoryRecord historyRecord = (RideWithMeHistoryRecord) fetchedItems.items.get(position);
                // Same "freeRideID" check that hides the Open button at bind time.
                if (historyRecord.route != null && !historyRecord.route.id.startsWith("freeRideID")) {
                    Intent intent = new Intent(ctx, RoutePreviewActivity3.class);
                    historyRecord.route.toIntent(intent);
                    // custom routes are opened in editor mode
                    if (historyRecord.route.id.startsWith("CustomRoute"))
                        intent.putExtra("actAsEditor", true);
                    ctx.startActivity(intent);
                    // The history list activity is closed once the preview starts, so it is not
                    // left behind on the back stack.
                    ctx.finish();
                }
            }
        }

        private void relocateGoogleLogo() {
        }

        private void showProgressBarWorking(boolean show) {
        }

    }


    /**
     * Turns an x value into the HH:mm time of the detail point at that index. It reads the row's
     * record from the shared list, using the position fixed at bind time.
     */
    class DayAxisValueFormatter2 implements IAxisValueFormatter {

        private LineChart chart;
        private final int position;

        public DayAxisValueFormatter2(LineChart chart, int position) {
            this.chart = chart;
            this.position = position;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Every failed check returns a label instead of throwing: an empty string before any
            // data or for a bad position, and "-" for a missing record or an out-of-range index.
            if (null == chart.getData()) return "";
            if (chart.getData().getDataSetCount() <= 0) return "";
            if (position < 0) return "";
            if (fetchedItems.items.size() <= position) return "";
            // Truncation maps a value of 3.0 to index 3, whose entered time becomes the label.
            int index = (int) value;
            RideWithMeHistoryRecord currentRoute = (RideWithMeHistoryRecord) fetchedItems.items.get(position);
            if (currentRoute == null) return "-";
            if (currentRoute.details == null) return "-";
            if (currentRoute.details.size() <= index) return "-";
            if (index < 0) return "-";
            return dfHHmm.format(new Date(currentRoute.details.get(index).entered * 1000L));
        }


    }

    /**
     * Custom implementation of the MarkerView.
     */
    class MyMarkerView extends MarkerView {

        private TextView tvContent, tvContent2;
        private final int position;

        /**
         * The position is fixed at construction, matching the row the marker was built for.
         */
        public MyMarkerView(Context context, int layoutResource, int position) {
            super(context, layoutResource);
            this.position = position;
            tvContent = (TextView) findViewById(R.id.tvContent);
            tvContent2 = (TextView) findViewById(R.id.tvContent2);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {

            // The x value is the detail index set in fillChart; for example, x 5 reads details[5].
            int i = (int) e.getX();
            // These placeholder texts stay when the position or the index is out of range.
            tvContent.setText(" --- ");
            tvContent2.setText(" --- ");
            if (position >= 0 && fetchedItems.items.size() > position) {
                RideWithMeHistoryRecord currentRoute = (RideWithMeHistoryRecord) fetchedItems.items.get(position);
                if (currentRoute != null && currentRoute.details != null && currentRoute.details.size() > i && i >= 0) {
                    tvContent.setText(FormattingHelper.formatAltitude(currentRoute.details.get(i).alt));
                    // The stored speed is converted from m/s to km/h, so 5 m/s shows as 18 km/h.
                    double speed = GeoHelper.convertSpeedFromMps2Kmph(currentRoute.details.get(i).speed);
                    tvContent2.setText(FormattingHelper.formatSpeed(speed));
                }
            }

            // Called last so the base class lays out the updated texts.
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Shifts the marker left by half its width and up by its full height, so it sits
            // centred above the point. For example, a 100 by 40 marker gets offset (-50, -40).
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }
    }
}
