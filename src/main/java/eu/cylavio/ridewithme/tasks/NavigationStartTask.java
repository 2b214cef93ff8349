package eu.cylavio.ridewithme.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.activity.RouteNavigationActivity3;
import eu.cylavio.ridewithme.activity.RouteNavigationService;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.helpers.FileHelper;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Prepares a route for navigation: downloads the route's and its waypoints' images, audio and
 * video that are not yet in cacheDir/&lt;routeId&gt;/ (where the players and image views look for
 * them), reporting progress to the listener, and then, when asked, opens RouteNavigationActivity3
 * with the route, which starts and binds the navigation service. The route id "preview" is the
 * waypoint preview's scratch route: it is only downloaded, never navigated.
 */
public class NavigationStartTask extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = "NavigationStartTask";
    public static final String PREVIEW_ROUTE_ID = "preview";

    public interface NavigationStartTaskListener {
        /**
         * Called once the task is over (done, failed or cancelled), with false: the caller
         * brings its buttons back to match the navigation state.
         */
        void manageButtonsVisibility(boolean byLocalBroadcast);

        /** true while files are being downloaded, false when that is over. */
        void showCacheDownloadProgress(boolean visible);

        /** Download progress in percent, with a line of text saying what is going on. */
        void setPreparationProgress(int percentage, String text);
    }

    /** One file of the route to fetch: where from and under which name it is kept. */
    static class Resource {
        final String url;
        final String filename;
        final long size;

        Resource(String url, String filename, Long size) {
            this.url = url;
            this.filename = filename;
            this.size = size != null ? size : 0;
        }
    }

    private final Activity activity;
    private final Context context;
    private final RideWithMeRoute route;
    private final boolean freeRide;
    private final RouteNavigationService.RouteMode routeMode;
    private final boolean startNavigation;
    private final NavigationStartTaskListener listener;

    private final List<Resource> toDownload = new ArrayList<>();
    private long bytesToDownload = 0;
    private int failedFiles = 0;

    /**
     * @param activity        opens the navigation screen; may be null (a service only downloads)
     * @param context         for the cache folder and the texts
     * @param route           the route whose files are fetched
     * @param freeRide        navigation in free-ride mode (waypoints found around the rider)
     * @param routeMode       bicycling or walking, handed to the navigation
     * @param startNavigation open the navigation screen once the files are there
     * @param listener        progress and end callbacks, on the main thread; may be null
     */
    public NavigationStartTask(Activity activity, Context context, RideWithMeRoute route, boolean freeRide,
                               RouteNavigationService.RouteMode routeMode, boolean startNavigation,
                               NavigationStartTaskListener listener) {
        this.activity = activity;
        this.context = context != null ? context : activity;
        this.route = route;
        this.freeRide = freeRide;
        this.routeMode = routeMode != null ? routeMode : RouteNavigationService.RouteMode.bicycling;
        this.startNavigation = startNavigation;
        this.listener = listener;
    }

    public static String buildImageUrl(String host, String name) {
        return "https://" + host + ":5001/image/download/" + name;
    }

    public static String buildAudioUrl(String host, String name) {
        return "https://" + host + ":5001/audio/download/" + name;
    }

    public static String buildVideoUrl(String host, String name) {
        return "https://" + host + ":5001/video/download/" + name;
    }

    private static boolean has(String s) {
        return s != null && !s.trim().isEmpty() && !"null".equals(s);
    }

    private void add(List<Resource> list, Set<String> names, String host, String name, Long size, int kind) {
        if (!has(name) || !has(host) || names.contains(name))
            return;
        names.add(name);
        String url = kind == 0 ? buildImageUrl(host, name) : kind == 1 ? buildAudioUrl(host, name) : buildVideoUrl(host, name);
        list.add(new Resource(url, name, size));
    }

    /** Every file the route refers to (the same ones RideWithMeRoute.calculateRemainingToDownload counts, plus videos). */
    List<Resource> collectResources() {
        List<Resource> list = new ArrayList<>();
        Set<String> names = new HashSet<>();
        if (route == null)
            return list;
        add(list, names, route.imagehost, route.image, route.imagesize, 0);
        add(list, names, route.videohost, route.video, route.videosize, 2);
        add(list, names, route.invitation_audiohost_pl, route.invitation_audio_pl, route.invitation_audio_pl_size, 1);
        add(list, names, route.invitation_audiohost_en, route.invitation_audio_en, route.invitation_audio_en_size, 1);
        add(list, names, route.goodbye_audiohost_pl, route.goodbye_audio_pl, route.goodbye_audio_pl_size, 1);
        add(list, names, route.goodbye_audiohost_en, route.goodbye_audio_en, route.goodbye_audio_en_size, 1);
        for (String id : route.getWaypointsIDs()) {
            RideWithMeWaypointOrdered w = route.getWaypointById(id);
            if (w == null)
                continue;
            add(list, names, w.imagehost, w.image, w.imagesize, 0);
            add(list, names, w.imagehost, w.imageh, w.imagehsize, 0);
            add(list, names, w.imagehost, w.imagev, w.imagevsize, 0);
            add(list, names, w.audiohost_pl, w.audio_pl, w.audio_pl_size, 1);
            add(list, names, w.audiohost_en, w.audio_en, w.audio_en_size, 1);
            add(list, names, w.videohost, w.video, w.videosize, 2);
        }
        return list;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.showCacheDownloadProgress(true);
            listener.setPreparationProgress(0, context.getString(R.string.navigation_preparing));
        }
    }

    /** Returns how many files could not be fetched. */
    @Override
    protected Integer doInBackground(Void... voids) {
        String dirid = route != null ? route.id : null;
        for (Resource r : collectResources()) {
            if (FileHelper.getFileSize(context, dirid, r.filename) <= 0) {
                toDownload.add(r);
                bytesToDownload += r.size;
            }
        }

        int failed = 0;
        long bytesDone = 0;
        int filesDone = 0;
        for (Resource r : toDownload) {
            if (isCancelled())
                break;
            publishProgress(percent(bytesDone, filesDone), filesDone + 1, toDownload.size());

            byte[] bytes = null;
            HttpConnectionResult result = HttpHelper.openHttpsConnection(r.url);
            if (result != null && result.is != null)
                bytes = HttpHelper.readBytes(result.is);
            if (bytes == null || !FileHelper.saveBufferAs(context, bytes, dirid, r.filename)) {
                Log.e(TAG, "cannot download " + r.url);
                failed++;
            }
            filesDone++;
            bytesDone += r.size > 0 ? r.size : (bytes != null ? bytes.length : 0);
        }
        if (!toDownload.isEmpty())
            publishProgress(100, toDownload.size(), toDownload.size());
        return failed;
    }

    private int percent(long bytesDone, int filesDone) {
        if (toDownload.isEmpty())
            return 100;
        if (bytesToDownload > 0)
            return (int) Math.min(100, bytesDone * 100 / bytesToDownload);
        return filesDone * 100 / toDownload.size();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null)
            listener.setPreparationProgress(values[0],
                    context.getString(R.string.navigation_downloading_files, values[1], values[2]));
    }

    @Override
    protected void onPostExecute(Integer failed) {
        failedFiles = failed != null ? failed : 0;
        if (listener != null)
            listener.showCacheDownloadProgress(false);

        if (failedFiles > 0 && activity != null)
            Toast.makeText(context, context.getString(R.string.navigation_download_failed, failedFiles),
                    Toast.LENGTH_LONG).show();

        if (shouldStartNavigation()) {
            if (listener != null)
                listener.setPreparationProgress(100, context.getString(R.string.navigation_starting));
            activity.startActivity(createNavigationIntent(activity));
        }

        if (listener != null)
            listener.manageButtonsVisibility(false);
    }

    @Override
    protected void onCancelled(Integer failed) {
        if (listener != null) {
            listener.showCacheDownloadProgress(false);
            listener.manageButtonsVisibility(false);
        }
    }

    boolean shouldStartNavigation() {
        return startNavigation && activity != null && route != null
                && !PREVIEW_ROUTE_ID.equals(route.id);
    }

    /**
     * The intent RouteNavigationActivity3 reads: the route's extras, "freeride" and "navigationmode".
     */
    public Intent createNavigationIntent(Context from) {
        Intent intent = new Intent(from, RouteNavigationActivity3.class);
        route.toIntent(intent);
        intent.putExtra("freeride", freeRide);
        intent.putExtra("navigationmode", routeMode.name());
        return intent;
    }
}
