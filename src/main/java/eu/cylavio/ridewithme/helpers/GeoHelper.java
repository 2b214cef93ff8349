/*
 * Static helpers for showing waypoints on a Google map, locating the user and formatting
 * distances, speeds and times. Waypoints are drawn either as separate markers, whose ids go into a
 * caller-owned marker-to-waypoint map, or handed to a ClusterManager. The info window adapter
 * later looks markers up in that same map, so placeMarkersOnTheMap must fill it before windows
 * open. Route geometry is fetched off the main thread by GetDirectionsTask, which posts waypoint
 * ids and hands the directions, grouped by id, to a DCACallBack. The unit helpers read the user's
 * preferred units from shared preferences and convert or label values with them.
 */
package eu.cylavio.ridewithme.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.activity.WaypointPreviewWindow;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.NearestWaypoint;
import eu.cylavio.ridewithme.common.PermisionsHelper;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.common.WaypointPreviewSharedViewModel;
import eu.cylavio.ridewithme.http.HttpHelper;
import eu.cylavio.ridewithme.map.utils.direction.DCACallBack;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;
import eu.cylavio.ridewithme.map.utils.direction.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoHelper {

    /**
     * Renders text as a bold white bitmap icon. The bitmap is sized from the text's width and
     * height at the default paint size, times the scale (2.4 when textScale is null). An empty
     * text is replaced by the "noname" string, so the bitmap width is never zero from empty input.
     */
    public static BitmapDescriptor createPureTextIcon(Context context, String text, boolean transparent, Float textScale) {
        if(text.isEmpty()) {
            text = context.getString(R.string.noname);
        }
        Paint textPaint = new Paint();
        float scale = textScale!= null ? textScale : 2.4f;
        float textWidth  = textPaint.measureText(text) * scale;
        float textHeight = textPaint.getTextSize()    * scale;
        int width  = (int) (textWidth);
        int height = (int) (textHeight);

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // Moves the origin to the bottom edge so that drawText at y=0 puts the text baseline on
        // the bitmap's last row.
        canvas.translate(0, height);

        textPaint.setColor(Color.WHITE);
        // The text size is scaled only after measuring, so the drawn text matches the bitmap size
        // computed from the unscaled paint.
        textPaint.setTextSize(textPaint.getTextSize()*scale);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Non-transparent icons get a translucent green fill behind the text.
        if(transparent==false) {
            canvas.drawColor(0x5500ff00);
        }

        canvas.drawText(text, 0, 0, textPaint);

        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    /**
     * Animates the camera to the bounding box of every waypoint that has a location. Waypoints
     * without a location are ignored, and nothing happens when none has one.
     */
    public static void zoomMapToFitAllMarkers(Context context, GoogleMap mMap, List<RideWithMeWaypointOrdered> waypoints) {

        try{
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean isFilled = false;
            for(RideWithMeWaypointOrdered p: waypoints) {
                if(p.location != null) {
                    builder.include(p.location);
                    isFilled = true;
                }
           }
            // LatLngBounds.Builder.build() needs at least one included point, so the isFilled flag
            // guards the call.
            if (isFilled) {
                LatLngBounds bounds = builder.build();
                int mapWidth = context.getResources().getDisplayMetrics().widthPixels;
                int mapHeight = context.getResources().getDisplayMetrics().heightPixels;
                // Padding is 20% of the screen width on every side, e.g. 216 px on a 1080 px wide
                // screen; screen size stands in for the map view size.
                int mapPadding = (int) (mapWidth * 0.20); // offset from edges of the map 20% of screen
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight,mapPadding);
                mMap.animateCamera(cu);
            }
        } catch (IllegalStateException e){
            // An IllegalStateException from the camera update is only logged, and the camera stays
            // where it was.
            e.printStackTrace();
        }
    }

    /**
     * Returns the waypoint closest to location, or an empty NearestWaypoint when the route is
     * null, empty or has no usable waypoints. When minimumDistanceInMeters is given, it instead
     * returns the closest waypoint strictly farther than that limit. If none is farther, it falls
     * back to the overall nearest.
     */
    public static NearestWaypoint findNearestWaypoint(Location location,
                                                      RideWithMeRoute route,
                                                      HashSet<String> hiddenWaypoints,
                                                      boolean activeOnly,
                                                      Float minimumDistanceInMeters, boolean ignoreHidden) {
        // The TreeMap keeps distances in ascending order for the minimum-distance scan. Two
        // waypoints at exactly the same distance share a key, so only the later one is kept there.
        Map<Float, RideWithMeWaypointOrdered> distances = new TreeMap<>();

        NearestWaypoint nw = new NearestWaypoint();

        if(route != null && route.getWaypointsSize() != 0) {

            for (RideWithMeWaypointOrdered way : route.getWaypoints()) {
                // activeOnly skips waypoints whose id is in hiddenWaypoints; ignoreHidden
                // separately skips waypoints flagged hidden on themselves.
                if (activeOnly && hiddenWaypoints != null && hiddenWaypoints.contains(way.id)) {
                    continue;
                }
                if (way.location != null) {
                    if(ignoreHidden && way.isHidden()){
                        continue;
                    }
                    float[] dist = new float[1];
                    Location.distanceBetween(way.location.latitude, way.location.longitude, location.getLatitude(), location.getLongitude(), dist);
                    if(nw.waypoint==null) {
                        nw.waypoint = way;
                        nw.distanceInMeters =dist[0];
                    } else {
                        if(dist[0] < nw.distanceInMeters) {
                            nw.waypoint =way;
                            nw.distanceInMeters = dist[0];
                        }
                    }
                    distances.put(dist[0], way);
                }
            }

            if(minimumDistanceInMeters != null) {
                // Walks distances from nearest to farthest and returns the first one past the
                // limit. E.g. distances 50, 120 and 300 m with a minimum of 100 m return the 120 m
                // waypoint.
                for (Map.Entry<Float, RideWithMeWaypointOrdered> entry : distances.entrySet()) {
                    if(entry.getKey()> minimumDistanceInMeters) {
                        return new NearestWaypoint(entry.getKey(), entry.getValue());
                    }
                }

            }
        }
        return nw;
    }

    /**
     * Starts an asynchronous directions request and returns true once it is dispatched. It returns
     * false without a request when there are fewer than two waypoints. The timestamp is passed
     * back unchanged to the callback so each result can be matched to its request.
     */
    public static boolean recalculateDirections(Context context, List<RideWithMeWaypointOrdered> waypoints, DCACallBack callback, long timestamp) {
        if(waypoints==null) {
            return false;
        }
        if(waypoints.size() < 2){
            return false;
        }
        String android_id = LocalConfiguration.getUniqueDeviceUID(context.getContentResolver(), context);

        (new GetDirectionsTask(android_id, waypoints, callback, timestamp)).execute();

        return true;
    }
    /**
     * Both methods return null, so clustered markers use the map's default info window.
     */
    public static void setInfoWindowAdapter(Activity ctx , ClusterManager<RideWithMeWaypointOrdered> mClusterManager) {
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(final Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(final Marker marker) {
                return null;
            }
        });

    }
    /**
     * Builds custom info windows for markers listed in markerwaypointmap, keyed by marker id. A
     * marker not in the map gets the default window.
     */
    public static void setInfoWindowAdapter(final FragmentActivity ctx , GoogleMap map ,final HashMap<String , RideWithMeWaypointOrdered> markerwaypointmap,  final boolean showPointOrderInfo) {
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(final Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(final Marker marker) {

                final View view = ctx.getLayoutInflater().inflate(R.layout.waypoint_info_window_view, null, false);
                final RideWithMeWaypointOrdered rww = markerwaypointmap.get(marker.getId());
                if (rww == null) {
                    return null;
                }
                // The map draws an info window once as a static image, so a thumbnail that arrives
                // later cannot update a returned view. In that case null is returned and the
                // window is shown again when the thumbnail is ready.
                boolean requestedRedraw = showInfoWindow(view, marker, rww, showPointOrderInfo);
                if(requestedRedraw){
                    return null;
                } else  {
                    return view;
                }
            }

            // Fills the inflated layout from the waypoint and returns true when a thumbnail load
            // was started and the window must be redrawn.
            private boolean showInfoWindow(final View view, final Marker marker, final RideWithMeWaypointOrdered rww, boolean showPointOrderInfo) {

                // The waypoint preview dialog reads the selected waypoint from this
                // activity-scoped shared view model.
                final WaypointPreviewSharedViewModel waypointSharedModel = ViewModelProviders.of(ctx).get(WaypointPreviewSharedViewModel.class);

                TextView title   = view.findViewById(R.id.tv_title);
                final ImageView imgPic = view.findViewById(R.id.pic);
                TextView address   = view.findViewById(R.id.tv_subtitle);
                TextView category = view.findViewById(R.id.tv_category);
                ImageView btmShowMore = view.findViewById(R.id.imgShowMore);

                // getMarkerColor returns a color resource id, resolved here to an actual color.
                category.setTextColor(ContextCompat.getColor(ctx, rww.getMarkerColor()));
                category.setText(rww.getCategoriesAsString());
                if(showPointOrderInfo) {
                    // With order info the title reads like "Point 3: name", using the localized
                    // "point" string.
                    title.setText(ctx.getString(R.string.text_point) + " " + rww.order + ": " + rww.getNameLocal());
                } else {
                    title.setText(rww.getNameLocal());
                }
                // The default cover shows until a cached thumbnail or a newly built one replaces
                // it.
                imgPic.setImageResource(R.drawable.defaultcover100);
                boolean requestedRedraw    = false;
                if(rww.thumbBitmap != null) {
                    imgPic.setImageBitmap(rww.thumbBitmap);
                } else if(rww.hasValidImage()) {
                    requestedRedraw = true;
                    // Asking the marker to show its window again re-runs getInfoWindow for the
                    // same marker. A failed thumbnail leaves the default cover.
                    rww.buildThumb(ctx, new RideWithMeWaypoint.OnThumbReadyListener() {
                        @Override
                        public void onThumbReady(Bitmap bmpThumb) {
                            imgPic.setImageBitmap(bmpThumb);
                            marker.showInfoWindow();
                        }

                        @Override
                        public void onThumbFailed(String message) {

                        }
                    });
                }
                // The button stores the waypoint in the shared view model before showing the
                // preview dialog, which reads it from there.
                btmShowMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WaypointPreviewWindow waypointPreviewWindow = new WaypointPreviewWindow();
                        waypointSharedModel.setWaypoint(rww);
                        AlertDialogHelper.showDialogFragmentWindow(ctx, waypointPreviewWindow, "waypointpreview");
                    }
                });
                address.setText(rww.getDescriptionLocal().desc);
                return requestedRedraw;
            }

        });
    }

    /**
     * Formats a time relative to now. Anything within one minute reads "just now". From three days
     * on the text is a whole day count, either past or upcoming; e.g. a difference of 4.5 days
     * shows 4. Shorter spans use the platform's relative text with minute resolution.
     */
    public static String generateAgo(Context context, long then){
        long now = System.currentTimeMillis();
        long diff = Math.abs(now-then);

        final long oneMinute = DateUtils.MINUTE_IN_MILLIS;
        final long threeDays = 3 * DateUtils.DAY_IN_MILLIS;

        if(diff<=oneMinute) {
            return context.getString(R.string.just_now);
        }
        if(diff >= threeDays) {
            long daysAgo = diff / DateUtils.DAY_IN_MILLIS;

            if(then <= now) {
                return daysAgo + " " + context.getString(R.string.text_days_ago);
            } else {
                return context.getString(R.string.text_starting_in) + ' ' + daysAgo + " " + context.getString(R.string.text_days);
            }
        }
        return DateUtils.getRelativeTimeSpanString(then, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Same formatting as generateAgo but without the "just now" case. Spans under three days,
     * including those under a minute, use the platform's relative text with minute resolution.
     */
    public static String generateShortAgo(Context context, long then){
        long now = System.currentTimeMillis();
        long diff = Math.abs(now-then);

        final long oneMinute = DateUtils.MINUTE_IN_MILLIS;
        final long threeDays = 3 * DateUtils.DAY_IN_MILLIS;

        if(diff >= threeDays) {
            // Whole days by integer division, e.g. 3.9 days reads 3.
            long daysAgo = diff / DateUtils.DAY_IN_MILLIS;

            if(then <= now) {
                return daysAgo + " " + context.getString(R.string.text_days_ago);
            } else {
                return context.getString(R.string.text_starting_in) + ' ' + daysAgo + " " + context.getString(R.string.text_days);
            }
        }
        return DateUtils.getRelativeTimeSpanString(then, now, oneMinute).toString();
    }

    /**
     * A null orderNumber gives a bubble with no text in the waypoint's color.
     */
    public static void updateMarkerIcon(Context context, Marker marker, RideWithMeWaypointOrdered rww, IconGenerator iconGenerator, Integer orderNumber) {
        marker.setIcon(createMarkerwithText(context, orderNumber==null ? null : orderNumber.toString(), rww.getMarkerColor(), iconGenerator));
    }

    /**
     * Adds a marker for each waypoint that has a location and is not hidden. When a ClusterManager
     * is given, waypoints go to it instead. Those waypoints then get no Marker, are not in the
     * returned list and get no entry in markerwaypointmap.
     */
    static public List<Marker> placeMarkersOnTheMap(Context context, GoogleMap googleMap, List<RideWithMeWaypointOrdered> waypoints, HashMap<String, RideWithMeWaypointOrdered> markerwaypointmap, IconGenerator iconFactory, boolean hideOrderNumber, ClusterManager<RideWithMeWaypointOrdered> mClusterManager)
    {
        List<Marker> markers = new ArrayList<>();
        for (RideWithMeWaypointOrdered way : waypoints) {
            if(way.location != null)
            {
                if(way.isHidden()){
                    continue;
                }
                if(mClusterManager != null) {
                    mClusterManager.addItem(way);
                    continue;
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(way.location);
                // hideOrderNumber yields an empty bubble; otherwise the waypoint's order number is
                // the label.
                markerOptions.icon(createMarkerwithText(context, hideOrderNumber ? null : Long.toString(way.order), way.getMarkerColor(), iconFactory));
                Marker marker = googleMap.addMarker(markerOptions);
                markers.add(marker);
                if(markerwaypointmap != null) {
                    // Records the marker id so the info window adapter can find this waypoint.
                    markerwaypointmap.put(marker.getId(), way);
                }
            }
        }
        return markers;
    }

    /**
     * Makes a bubble icon tinted with the color resource markerColor and labeled with text, or
     * with no label when text is null. Tinting needs API 21+, so older devices show the drawable's
     * own color. The shared IconGenerator's background is replaced on each call.
     */
    public static BitmapDescriptor createMarkerwithText(Context context, String text, int markerColor, IconGenerator iconFactory) {
        Drawable shape = context.getResources().getDrawable(R.drawable.amu_bubble_mask);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shape.setTint(context.getResources().getColor(markerColor));
        }
        iconFactory.setBackground(shape);
        Bitmap bitmap = iconFactory.makeIcon( text==null ? "" : text);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Draws one circle per waypoint, centered on its location, with getAccuracyRadius as the
     * radius in meters. It uses a yellow 2 px outline and a translucent fill, and returns the
     * circles so the caller can remove them.
     */
    static public List<Circle> placeAccuracyRadiusOnTheMap(Context context, GoogleMap googleMap, List<RideWithMeWaypointOrdered> waypoints)
    {
        List<Circle> circles = new ArrayList<>();

        for (RideWithMeWaypointOrdered way : waypoints) {
           CircleOptions options = new CircleOptions().center(way.location)
                                                     .radius(way.getAccuracyRadius())
                                                     .strokeColor(0xffffff00)
                                                     .strokeWidth(2)
                                                     .fillColor(0x55e2ce53);
            circles.add(googleMap.addCircle(options));
        }
        return circles;
    }

    public static String getSpeedUnitText(SpeedUnit unit) {
        switch (unit) {
            case kph:
                return "km/h";
            case mph:
                return "mph";
            default:
            // Any unit other than kph and mph is labeled as meters per second.
            case mps:
                return "m/s";
        }
    }

    /**
     * Example: 5000 m gives 5 km, about 3.107 mi, 5468 yd or 16404 ft.
     */
    public static double convertMetersToUnit(double meters, DistanceUnit unit) {
        switch (unit) {
            case Km:
                return meters/1000;
            case Meter:
                return meters;
            case Mile:
                return meters * 0.00062137;
            case Yard:
                return meters * 1.0936;
            case Feet:
                return meters * 3.2808;
            default:
                return meters;
        }
    }

    public static String getDistanceUnitText(DistanceUnit unit) {
        switch (unit) {
            case Km:
                return "km";
            case Meter:
                return "m";
            case Mile:
                return "mi";
            case Yard:
                return "yd";
            case Feet:
                return "ft";
            default:
                return "m";
        }
    }

    /**
     * Maps the stored "distanceunit" preference to a DistanceUnit. The stored spellings are "km",
     * "mile", "yard" and "feet"; a missing value defaults to "m", and any unknown value also gives
     * Meter.
     */
    public static DistanceUnit getPreferredDistanceUnit(Context context){
        SharedPreferences settings = context.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);

        String strDistanceUnit  = settings.getString("distanceunit", "m");
        if(strDistanceUnit.equals("km")) {
            return DistanceUnit.Km;
        }
        if(strDistanceUnit.equals("mile")) {
            return DistanceUnit.Mile;
        }
        if(strDistanceUnit.equals("yard")) {
            return DistanceUnit.Yard;
        }
        if(strDistanceUnit.equals("feet")) {
            return DistanceUnit.Feet;
        }
        return DistanceUnit.Meter;
    }

    /**
     * Reads the stored "speedunit" preference; "kph" and "mph" are recognized, and anything else,
     * including a missing value, gives meters per second.
     */
    public static SpeedUnit getPreferredSpeedUnit(Context context) {
        SharedPreferences settings = context.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        String strSpeedUnit  = settings.getString("speedunit", "mps");
        if("kph".equals(strSpeedUnit)) {
            return SpeedUnit.kph;
        }
        if("mph".equals(strSpeedUnit)) {
            return SpeedUnit.mph;
        }
        return SpeedUnit.mps;
    }

    /**
     * Average speed between two timestamped points, rounded to four decimals. The millisecond
     * timestamps are truncated to whole seconds before they are subtracted. Example: 500 m in 60 s
     * is 30000 m/h, which gives 30.0 km/h, 18.6411 mph or 8.3333 m/s.
     */
    public static double getSpeed(LatLng point1, Long timestamp1, LatLng point2, Long timestamp2, SpeedUnit unit) {
        float [] results = new float[1];
        Location.distanceBetween(point1.latitude, point1.longitude, point2.latitude, point2.longitude, results);
        Long timediff = (timestamp2/1000 - timestamp1/1000); // in seconds
        double metersPerHour = results[0]/timediff * 3600f;

        double divider = 1;

        if( SpeedUnit.mph==unit) {
            divider= 1609.344;
        } else if ( SpeedUnit.kph==unit) {
            divider= 1000;
        }

        double result = metersPerHour / divider;

        if( SpeedUnit.mps==unit) {
            // For m/s the divider stays 1, so meters per hour are turned back into meters per
            // second here.
            result = result / 3600; // 1 hour
        }
        return Math.round(result * 10000) / 10000.0;
    }

    @SuppressLint("MissingPermission")
    public static void determineCurrentLocation(final Context ctx, final TextView txt, final OnDetermineCurrentLocationListener listener) {
        if(PermisionsHelper.canAccessLocation(ctx)) {
            // Construct a FusedLocationProviderClient.
            FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ctx);

            mFusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null && txt != null) {
                                // Logic to handle location object
                                try {
                                    // Only the first geocoder match is used. Any exception while
                                    // geocoding replaces the text with the error message but still
                                    // passes the location to the listener.
                                    List<Address> addressList = (new Geocoder(ctx, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1));
                                    if (addressList.isEmpty() == false && addressList.size() > 0) {
                                        String text = (addressList.get(0).getThoroughfare() != null ? addressList.get(0).getThoroughfare() + " " : "") + addressList.get(0).getFeatureName() + ", " + addressList.get(0).getLocality();
                                        if (txt != null) {
                                            txt.setText(text);

                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (txt != null) {
                                        txt.setText(R.string.cannot_determine_your_location);
                                    }

                                }
                            }
                            if(listener != null) {
                                listener.onLocationReady(location);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("MapDemoActivity", "Error trying to get last GPS location");
                            if(txt!= null) {
                                txt.setText(R.string.cannot_determine_your_location);
                            }
                            e.printStackTrace();
                            if(listener != null) {
                                listener.onLocationReady(null);
                            }
                        }
                    });
        } else {
            if(txt!= null) {
                txt.setText(R.string.cannot_determine_your_location);
            }
            if(listener != null) {
                listener.onLocationReady(null);
            }
        }
    }

    /**
     * Destination point on a sphere of radius 6371 km, for a start in degrees, a distance in
     * meters and a bearing in degrees clockwise from north. Example: from (0, 0), 111195 m at
     * bearing 90 is an angular distance of about 1°, giving roughly (0, 1).
     */
    public static LatLng calculatePoint(double startLat, double startLong, double distance, double bearing)
    {
        double EARTH_RADIUS = 6371000;
        double bearingRad  = Math.toRadians(bearing);

        double startingLatRad  = Math.toRadians(startLat);
        double startingLonRad  = Math.toRadians(startLong);

        double angularDistance = (distance / EARTH_RADIUS);

        double resultLatitudeRad = Math.asin( Math.sin(startingLatRad) * Math.cos(angularDistance) +
                Math.cos(startingLatRad) * Math.sin(angularDistance)
                        * Math.cos(bearingRad));

        double y = Math.sin(bearingRad) * Math.sin(angularDistance)
                * Math.cos(startingLatRad);
        double x = Math.cos(angularDistance) - Math.sin(startingLatRad)
                * Math.sin(resultLatitudeRad);
        double resultLongitudeRad = startingLonRad + Math.atan2(y, x);

        // Wraps the longitude into the range [-π, π), so crossing the antimeridian yields e.g.
        // -179° instead of 181°.
        resultLongitudeRad = (resultLongitudeRad +  3 * Math.PI)
                % (2 * Math.PI) - Math.PI;
        System.out.println("latitude: " + Math.toDegrees(resultLatitudeRad)
                + ", longitude: " + Math.toDegrees(resultLongitudeRad));
        return new LatLng(Math.toDegrees(resultLatitudeRad), Math.toDegrees(resultLongitudeRad));
    }
    public interface OnDetermineCurrentLocationListener {
        void onLocationReady(Location location);
    }

    /**
     * Example: 10 m/s gives 36 km/h.
     */
    public static double convertSpeedFromMps2Kmph(double speedInMeterPerSecond ) {
        return ( speedInMeterPerSecond * 3600) / ( 1000);
    }


    public enum SpeedUnit {
        mph, kph, mps
    }
    public enum DistanceUnit {
        Km, Meter, Mile, Yard, Feet
    }

    /**
     * Posts the waypoint ids to the directions service on a background thread. The directions in
     * the reply, grouped by id, go to the callback on the main thread.
     */
    final static class GetDirectionsTask extends AsyncTask<String, Void, HashMap<String, List<GDirection>>> {

        private final String urlStr = "https://routes.example:5001/direction/calculate/";
        private final String android_id;
        private final List<RideWithMeWaypointOrdered> waypoints;
        private final DCACallBack callback;
        /**
         * Echoed unchanged to the callback so it can tell which request a result belongs to.
         */
        private final long directionsRequestTimestamp;

        public GetDirectionsTask(String android_id, List<RideWithMeWaypointOrdered> waypoints, DCACallBack callback, long directionsRequestTimestamp) {
            this.android_id = android_id;
            this.waypoints = waypoints;
            this.callback = callback;
            this.directionsRequestTimestamp = directionsRequestTimestamp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, List<GDirection>> doInBackground(String... args) {

            HashMap<String, List<GDirection>> result = new HashMap<>();

            try {
                JSONArray ids = new JSONArray();
                // Ids are sent in the order of the waypoint list.
                for(RideWithMeWaypointOrdered w: waypoints)
                {
                    ids.put(w.id);
                }
                JSONObject postData = new JSONObject();
                postData.put("ids", ids);

                String answer = HttpHelper.readFromHttpStandardOutput(HttpHelper.openHttpsConnection(urlStr, postData, "POST", HttpHelper.DEFAULT_READ_TIMEOUT).is);

                JSONObject resultjson = new JSONObject(answer);
                // Directions are read only from a reply with "success" true and a
                // "hits.directions" array. Each entry's "direction" object is parsed and stored
                // under the entry's "id".
                if(resultjson.has("success") && resultjson.getBoolean("success"))
                {
                    if (resultjson.has("hits")) {
                        JSONObject datapath = resultjson.getJSONObject("hits");
                        if (datapath.has("directions")) {
                            JSONArray directions = datapath.getJSONArray("directions");
                            for (int i = 0; i < directions.length(); i++) {
                                JSONObject dirobj = directions.getJSONObject(i);
                                JSONObject pathpartjson = dirobj.getJSONObject("direction");
                                List<GDirection> dirdata = Util.parseJsonGDir( pathpartjson);
                                result.put(dirobj.getString("id"), dirdata);

                            }
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(HashMap<String, List<GDirection>> result) {
            super.onPostExecute(result);

            // The callback always runs, even with an empty map when the request or parsing failed.
            callback.onDirectionLoaded(result, directionsRequestTimestamp);
        }
    }
}
