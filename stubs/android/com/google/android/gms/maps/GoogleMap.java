// Stand-in for the Google Maps SDK's GoogleMap: a map without tiles that keeps the markers,
// polylines, circles, camera and listeners it is given, answers projection questions from its
// camera (the view spans 360 / 2^zoom degrees of longitude across) and draws what it keeps onto
// its view. Camera listeners and callbacks are called on the main looper, as the SDK does.
// The get.../perform... methods marked "not part of the SDK" let tests look at the map and act
// as the user.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** Size assumed for a map whose view has not been laid out yet. */
    private static final int DEFAULT_SIZE_PX = 800;
    private static final int BACKGROUND_COLOR = 0xffe8e4d8;

    private static final AtomicInteger nextMarkerId = new AtomicInteger();
    private static final AtomicInteger nextPolylineId = new AtomicInteger();
    private static final AtomicInteger nextCircleId = new AtomicInteger();

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final Marker.Host markerHost = new MarkerHost();

    private Context context;
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;

    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private boolean renderingInfoWindow;

    private boolean myLocationEnabled;
    private Location myLocation;
    private final LocationListener myLocationListener = this::onMyLocation;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** Ties the map to the view it draws on. */
    void attach(View view) {
        this.view = view;
        if (context == null) {
            context = view.getContext();
        }
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // ---- shapes

    public Marker addMarker(MarkerOptions options) {
        // Unlike the SDK, which throws IllegalStateException when a map method is called off the
        // main thread, this stub makes no thread check here or in any other method.
        Marker marker = new Marker("m" + nextMarkerId.getAndIncrement(), options, markerHost);
        markers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] holder = new Polyline[1];
        holder[0] = new Polyline("pl" + nextPolylineId.getAndIncrement(), options, () -> {
            if (polylines.remove(holder[0])) changed();
        });
        polylines.add(holder[0]);
        changed();
        return holder[0];
    }

    public Circle addCircle(CircleOptions options) {
        final Circle[] holder = new Circle[1];
        holder[0] = new Circle("ci" + nextCircleId.getAndIncrement(), options, () -> {
            if (circles.remove(holder[0])) changed();
        });
        circles.add(holder[0]);
        changed();
        return holder[0];
    }

    /** Removes every marker, polyline and circle. */
    public void clear() {
        infoWindowMarker = null;
        markers.clear();
        polylines.clear();
        circles.clear();
        changed();
    }

    /** The markers on the map, oldest first; not part of the SDK. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The polylines on the map, oldest first; not part of the SDK. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps to its new place at once, just as with moveCamera; the SDK animates the
        // move and calls onCameraMove repeatedly while it lasts.
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Moves the camera as a user's gesture would; not part of the SDK. */
    public void moveCameraByGesture(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_GESTURE);
    }

    private void changeCamera(CameraUpdate update, final int reason) {
        // Before layout the 800-pixel default size is used for the view, so a bounds update
        // without an explicit size still applies here, whereas the SDK throws
        // IllegalStateException when the map has not been laid out.
        CameraPosition next = update.apply(camera, widthPx(), heightPx());
        camera = new CameraPosition(next.target, clampZoom(next.zoom), next.tilt, next.bearing);
        changed();
        mainHandler.post(() -> {
            if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(reason);
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
            // All three listeners run in one posted task after the camera has already changed. The
            // OnCameraMoveCanceledListener is never called, since no move can be interrupted; in
            // the SDK it is called when an animation is cut short.
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    public Projection getProjection() {
        return new Projection(visibleRegion());
    }

    private VisibleRegion visibleRegion() {
        // The view is a plain latitude-longitude grid with the same degrees per pixel both ways,
        // and it ignores tilt and bearing. The SDK uses the Web Mercator projection and honours
        // both, so points far from the equator land elsewhere than on a real map.
        double lngSpan = 360.0 / Math.pow(2, camera.zoom);
        double latSpan = lngSpan * heightPx() / widthPx();
        double south = Math.max(-90.0, camera.target.latitude - latSpan / 2);
        double north = Math.min(90.0, camera.target.latitude + latSpan / 2);
        double west;
        double east;
        if (lngSpan >= 360.0) {
            west = -180.0;
            east = 179.999999;
        } else {
            west = camera.target.longitude - lngSpan / 2;
            east = camera.target.longitude + lngSpan / 2;
        }
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    private int widthPx() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE_PX;
    }

    private int heightPx() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE_PX;
    }

    // ---- settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    /**
     * With the layer on, fixes from Android's LocationManager (GPS and network providers) become
     * the map's location and go to the OnMyLocationChangeListener; the last known fix is handed
     * over at once.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        LocationManager lm = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        try {
            if (!enabled) {
                lm.removeUpdates(myLocationListener);
                return;
            }
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!lm.getAllProviders().contains(provider)) continue;
                lm.requestLocationUpdates(provider, 0L, 0f, myLocationListener, Looper.getMainLooper());
                if (last == null) last = lm.getLastKnownLocation(provider);
            }
            if (last != null) {
                final Location first = last;
                mainHandler.post(() -> {
                    if (myLocationEnabled && myLocation == null) onMyLocation(first);
                });
            }
        } catch (SecurityException e) {
            // The SDK throws SecurityException from setMyLocationEnabled(true) when location
            // permission is missing; here the exception is caught and logged, and the layer stays
            // marked enabled.
            android.util.Log.w("GoogleMap", "no location permission for the my-location layer", e);
        }
    }

    private void onMyLocation(Location location) {
        myLocation = location;
        if (onMyLocationChangeListener != null) onMyLocationChangeListener.onMyLocationChange(location);
    }

    // ---- listeners

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * The map has no tiles to wait for, but it is rendered only at its view's size: the callback
     * comes on the main looper once the view has been laid out.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) return;
        if (view == null || view.isLaidOut()) {
            mainHandler.post(callback::onMapLoaded);
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.removeOnLayoutChangeListener(this);
                mainHandler.post(callback::onMapLoaded);
            }
        });
    }

    /** Calls back on the main looper with a picture of the map: its plain background and what it keeps. */
    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(widthPx(), heightPx(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
            callback.onSnapshotReady(bitmap);
        });
    }

    // ---- acting as the user (not part of the SDK)

    /** A long press on the map at the point. */
    public void performMapLongClick(LatLng point) {
        if (onMapLongClickListener != null) onMapLongClickListener.onMapLongClick(point);
    }

    /**
     * A tap on the marker: the listener is asked first; unless it returns true, the marker's info
     * window opens and the camera centres on it. Returns what the listener returned.
     */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed && markers.contains(marker)) {
            marker.showInfoWindow();
            changeCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom),
                    OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        return consumed;
    }

    /** A tap on the marker's shown info window; the listener gets the marker. */
    public void performInfoWindowClick(Marker marker) {
        if (marker == infoWindowMarker && onInfoWindowClickListener != null)
            onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /** A long press on a draggable marker, then a drag to the point and a release. */
    public void performMarkerDrag(Marker marker, LatLng to) {
        if (!marker.isDraggable() || !markers.contains(marker)) return;
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        changed();
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDrag(marker);
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragEnd(marker);
    }

    // ---- markers' info windows

    private final class MarkerHost implements Marker.Host {
        @Override
        public void removeMarker(Marker marker) {
            if (marker == infoWindowMarker) {
                infoWindowMarker = null;
            }
            if (markers.remove(marker)) changed();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (renderingInfoWindow || !markers.contains(marker) || !marker.isVisible()) return;
            View content = null;
            if (infoWindowAdapter != null) {
                renderingInfoWindow = true;
                try {
                    content = infoWindowAdapter.getInfoWindow(marker);
                    if (content == null) content = infoWindowAdapter.getInfoContents(marker);
                } finally {
                    renderingInfoWindow = false;
                }
            }
            // the default window shows the title; without a title or a view there is nothing to show
            if (content == null && marker.getTitle() == null) return;
            infoWindowMarker = marker;
            changed();
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == infoWindowMarker) {
                infoWindowMarker = null;
                changed();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    }

    // ---- drawing

    private void changed() {
        if (view != null) view.postInvalidate();
    }

    /** Draws the background and the kept shapes, placed by the camera, onto a canvas of the given size. */
    void draw(Canvas canvas, int width, int height) {
        canvas.drawColor(mapType == MAP_TYPE_NONE ? Color.WHITE : BACKGROUND_COLOR);
        VisibleRegion region = visibleRegion();
        double west = region.latLngBounds.southwest.longitude;
        double north = region.latLngBounds.northeast.latitude;
        double lngSpan = 360.0 / Math.pow(2, camera.zoom);
        double latSpan = lngSpan * height / width;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        List<Circle> circlesByZ = new ArrayList<>(circles);
        circlesByZ.sort(Comparator.comparingDouble(Circle::getZIndex));
        for (Circle c : circlesByZ) {
            if (!c.isVisible()) continue;
            PointF p = toPixels(c.getCenter(), west, north, lngSpan, latSpan, width, height);
            // The radius in metres becomes degrees of latitude at 111320 metres a degree, then
            // pixels by the vertical span. A circle therefore keeps one size at every latitude
            // instead of growing toward the poles as on the SDK's Mercator map.
            float r = (float) (c.getRadius() / 111320.0 / latSpan * height);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(p.x, p.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.getStrokeWidth());
            paint.setColor(c.getStrokeColor());
            canvas.drawCircle(p.x, p.y, r, paint);
        }

        List<Polyline> polylinesByZ = new ArrayList<>(polylines);
        polylinesByZ.sort(Comparator.comparingDouble(Polyline::getZIndex));
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : polylinesByZ) {
            if (!line.isVisible()) continue;
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            PointF previous = null;
            for (LatLng point : line.getPoints()) {
                PointF p = toPixels(point, west, north, lngSpan, latSpan, width, height);
                if (previous != null) canvas.drawLine(previous.x, previous.y, p.x, p.y, paint);
                previous = p;
            }
        }

        List<Marker> markersByZ = new ArrayList<>(markers);
        markersByZ.sort(Comparator.comparingDouble(Marker::getZIndex));
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : markersByZ) {
            if (!m.isVisible()) continue;
            PointF p = toPixels(m.getPosition(), west, north, lngSpan, latSpan, width, height);
            paint.setAlpha(Math.round(m.getAlpha() * 255));
            BitmapDescriptor icon = m.getIcon();
            if (icon != null && icon.getBitmap() != null) {
                Bitmap b = icon.getBitmap();
                canvas.drawBitmap(b, p.x - m.getAnchorU() * b.getWidth(), p.y - m.getAnchorV() * b.getHeight(), paint);
            } else {
                // A marker without a bitmap icon is drawn as a red dot of radius 12 pixels, its
                // centre 16 pixels above the position, where the SDK draws its default pin.
                paint.setColor(0xffe53935);
                paint.setAlpha(Math.round(m.getAlpha() * 255));
                canvas.drawCircle(p.x, p.y - 16, 12, paint);
            }
        }
    }

    private static PointF toPixels(LatLng point, double west, double north, double lngSpan, double latSpan, int width, int height) {
        double dLng = point.longitude - west;
        if (dLng < -180) dLng += 360;
        return new PointF((float) (dLng / lngSpan * width), (float) ((north - point.latitude) / latSpan * height));
    }
}
