// Stand-in for android-maps-utils' DefaultClusterRenderer: places one marker per cluster that
// shouldRenderAsCluster accepts (in the manager's cluster marker collection, labelled with its
// size) and one marker per item of the others (in the manager's marker collection), calling the
// onBefore...Rendered / on...Rendered hooks that subclasses override. An item that stays on its
// own keeps its marker from one clustering to the next.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final ClusterManager<T> clusterManager;
    private final IconGenerator clusterIconGenerator;
    private int minClusterSize = 4;
    private Map<T, Marker> itemMarkers = new IdentityHashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
        this.clusterIconGenerator = new IconGenerator(context);
    }

    /**
     * Empty here, whereas the library's onAdd sets the click and info window listeners on the
     * manager's marker collections.
     */
    @Override
    public void onAdd() {
    }

    @Override
    public void onRemove() {
        for (Marker marker : clusterMarkers.keySet()) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        for (Marker marker : markerItems.keySet()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        clusterMarkers.clear();
        markerItems.clear();
        itemMarkers.clear();
    }

    /**
     * Markers are added and removed before this returns, whereas the library's renderer queues the
     * clusters and places its markers later off the calling thread, animating them.
     */
    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        MarkerManager.Collection itemCollection = clusterManager.getMarkerCollection();
        MarkerManager.Collection clusterCollection = clusterManager.getClusterMarkerCollection();
        for (Marker marker : clusterMarkers.keySet()) {
            clusterCollection.remove(marker);
        }
        clusterMarkers.clear();
        markerItems.clear();
        Map<T, Marker> previous = itemMarkers;
        itemMarkers = new IdentityHashMap<>();

        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = clusterCollection.addMarker(options);
                clusterMarkers.put(marker, cluster);
                onClusterRendered(cluster, marker);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = previous.remove(item);
                if (marker != null && itemCollection.getMarkers().contains(marker)) {
                    marker.setPosition(item.getPosition());
                    itemMarkers.put(item, marker);
                    markerItems.put(marker, item);
                    continue;
                }
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                if (item.getTitle() != null) options.title(item.getTitle());
                if (item.getSnippet() != null) options.snippet(item.getSnippet());
                onBeforeClusterItemRendered(item, options);
                marker = itemCollection.addMarker(options);
                itemMarkers.put(item, marker);
                markerItems.put(marker, item);
                onClusterItemRendered(item, marker);
            }
        }
        for (Marker stale : previous.values()) {
            itemCollection.remove(stale);
        }
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= minClusterSize;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /** By default the cluster's marker shows how many items it holds. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        // The label is the exact size, whereas the library rounds large clusters down to a bucket
        // shown with a plus (15 items show as 10+) on a coloured circle.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    @Override
    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }
}
