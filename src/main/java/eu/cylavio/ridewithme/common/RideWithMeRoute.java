/*
 * Models one cycling route: its metadata, its media and its ordered waypoints, kept in two lists,
 * all waypoints and the ones matching the current category filter, each mirrored by an id set.
 * fromJson, toJson, toIntent and fromBundle move the route between JSON documents, Intents and
 * Bundles; the view and banner methods fill Android widgets, and StreamVideoTask downloads the
 * banner video in the background before playback. getWaypoints returns the filtered list whenever
 * a CategoriesFilter is set and the full list otherwise, so most counting and ordering helpers
 * follow the active filter. Waypoints loaded through fromJson or fromBundle enter only the full
 * list; the filtered list is rebuilt by applyWaypointsFilter. The methods ending in Safe and the
 * filtering pass take mWaypointsSharedLock around compound list updates.
 */
package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Joiner;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.filters.CategoriesFilter;
import eu.cylavio.ridewithme.helpers.FileHelper;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;
import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideWithMeRoute {

    /**
     * Route kinds, each with a fixed integer code (0, 1, 2, 3, 4 and 9) that getValue returns and
     * fromValue maps back, so the codes can be stored or passed as plain ints.
     */
    public enum RideWithMeRouteType
    {
        EDITOR(0),
        WAYPOINT_CREATE(1),
        BROWSER(2),
        ROUTE(3),
        FREERIDE(4),
        ROUTE_ADS(9);

        private final int value;
        private RideWithMeRouteType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * There is no explicit case for 3; it and any unknown code, such as 5 or -1, fall to the
         * default and become ROUTE, so every int yields some type.
         */
        public static RideWithMeRouteType fromValue(int value) {
            switch (value) {
                case 0:
                    return EDITOR;
                case 1:
                    return WAYPOINT_CREATE;
                case 2:
                    return BROWSER;
                case 9:
                    return ROUTE_ADS;
                case 4:
                    return FREERIDE;
                default:
                    return ROUTE;
            }
        }
    };

    /**
     * Holds one result of getNotHiddenWaypointsWithParams together with the inputs it was computed
     * from, so the route can hand back the same object when a later call asks for nearly the same
     * thing. It is an inner class, so each instance belongs to a route instance.
     */
    public class WaypointsByParamsResult
    {
        /**
         * One line per examined waypoint, saying whether it was kept as already executed, returned
         * as close or skipped as too far, with the measured distance.
         */
        public String debuginfo = "";
        public List<RideWithMeWaypointOrdered> waypoints = new ArrayList<>();
        public int maxDistance;
        public LatLng location;
        /**
         * Holds the caller's set reference as passed in; matchesNewCriteria reads only its size.
         */
        HashSet<String> keepWaypoints;
        /**
         * The size of the waypoint list the result was built from; a change in this count
         * invalidates the cached result.
         */
        public int calculatedFromWaypoints;

        public WaypointsByParamsResult(int maxDistance, LatLng location, HashSet<String> keepWaypoints,  int calculatedFromWaypoints) {
            this.maxDistance = maxDistance;
            this.location = location;
            this.keepWaypoints = keepWaypoints;
            this.calculatedFromWaypoints = calculatedFromWaypoints;
        }

        /**
         * Compares only the size of keepWaypoints, not its contents, so swapping one kept id for
         * another still counts as a match; a null set counts as empty.
         */
        public boolean matchesNewCriteria(int maxDistance, LatLng location, HashSet<String> keepWaypoints, int calculatedFromWaypoints)
        {
            // The checks run from cheapest to costliest in effect: waypoint count, then max
            // distance, then kept-set size, and only last the location distance, which is measured
            // first but used last.
            if (this.calculatedFromWaypoints != calculatedFromWaypoints)
                return false;

            // Location.distanceBetween writes the distance in metres between the cached and the
            // new location into dist[0].
            float[] dist = new float[1];
            Location.distanceBetween(this.location.latitude, this.location.longitude, location.latitude,
                    location.longitude, dist);

            if (maxDistance != this.maxDistance)
                return false;

            if ((null == keepWaypoints ? 0 : keepWaypoints.size()) != (null == this.keepWaypoints ? 0 : this.keepWaypoints.size()))
                return false;

            // DISTANCE_FROM_LOCATION_THRESHOLD is 50 metres, so a move of 49 m reuses the cached
            // result and a move of 51 m forces a recalculation.
            if (dist[0] <= DISTANCE_FROM_LOCATION_THRESHOLD)
                return true;

            return false;
        }
    }

    private static final String TAG = "RideWithMeRoute";

    /**
     * Builds an id for a locally saved route by adding a random UUID to a fixed prefix, so each
     * call gives a new id.
     */
    public static String generateUUIDForSavedRoute()
    {
        return "CustomRoute_" + UUID.randomUUID().toString();
    }

    /**
     * Builds the key under which directions between two waypoints are looked up; for start "A" and
     * end "B" it yields "A_B_bicycling". filterOnlyNeededDirections builds its keys the same way,
     * so both must stay in step.
     */
    public static String generateDirectionsKey(String startwaypoint, String endwaypoint)
    {
        return startwaypoint + "_" + endwaypoint + "_bicycling";
    }

    /**
     * Fills a header slot at the given position: slot 0 shows the video if there is one and
     * otherwise the route banner image, slot 1 shows the banner image when both video and image
     * exist, and later slots show waypoint images. The routeId parameter is not read; the route's
     * own id is passed on.
     */
    public void fillMediaHeader(Context context, int position, String routeId, VideoView videoView, ImageView imageView) {
        // The second half repeats the image test, so the condition holds when a video or an image
        // is available; with neither, slot 0 falls through to the waypoint-image branch.
        if ((position == 0) &&
                (videoAvailable() || (imageAvailable() && !videoAvailable())))
        {
            videoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            if (videoAvailable()) {
                loadTheVideoBanner(context, videoView, imageView, this.id, this.video);

                // Returning false leaves touch events unconsumed, so they still reach the
                // VideoView's normal handling and any parent views.
                videoView.setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return false;
                    }
                });

                // Playback is requested right after the download task starts; the video source
                // itself is set later in StreamVideoTask.onPostExecute once the file is saved.
                videoView.requestFocus();
                videoView.start();
            }
            else {
                loadTheBanner(context, videoView, imageView);
            }
        }
        else if ((position == 1) && imageAvailable() && videoAvailable())
        {
            loadTheBanner(context, videoView, imageView);
        }
        else
        {
            // The default cover is shown first, so a slot whose waypoint lacks a valid image keeps
            // that cover.
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.defaultcover);

            // Subtracts the banner slots that come before the waypoint images. For a ROUTE with
            // both video and image, extraBannersCount is 2, so position 2 maps to the first
            // waypoint with an image, position 3 to the second.
            int index = position - extraBannersCount();

            List<RideWithMeWaypointOrdered> waypointsWithImage = getWaypointsWithImage();
            // The index counts only waypoints with a valid image, taken from the full list
            // regardless of the category filter.
            if ((null != waypointsWithImage) && waypointsWithImage.size() > index) {

                if (waypointsWithImage.get(index).hasValidImage()) {
                    // Builds an https download URL on port 5001 from the waypoint's image host and
                    // image id, the same pattern getBannerImageUrl uses for the route banner.
                    String url = "https://" + waypointsWithImage.get(index).imagehost + ":5001/image/download/" + waypointsWithImage.get(index).image;

                    // Glide caches the image on disk, fades it in, shows the default cover while
                    // loading and first displays a half-resolution thumbnail.
                    Glide.with(context).
                            load(url).
                            transition(DrawableTransitionOptions.withCrossFade()).
                            apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).
                                    placeholder(R.drawable.defaultcover)).
                            thumbnail(0.5f).
                            into(imageView);
                }
            }
        }
    }

    /**
     * Returns the waypoints from the full list that have a valid image, in list order, or null
     * when the full list was never created.
     */
    private List<RideWithMeWaypointOrdered> getWaypointsWithImage() {

        List<RideWithMeWaypointOrdered> waypoints = mWaypointsAll;
        if (null == waypoints)
            return null;

        List<RideWithMeWaypointOrdered> result = new ArrayList<>();

        for (RideWithMeWaypointOrdered w: waypoints)
        {
            if (w.hasValidImage())
                result.add(w);
        }

        return result;

    }

    /**
     * Hides the image, shows the video view and starts the background download; the view gets its
     * source only when the task finishes.
     */
    private void loadTheVideoBanner(Context context, VideoView videoView, ImageView imageView, String id, String videoId) {
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        new StreamVideoTask(context, videoView, getVideoUrl(), id, videoId).execute();
    }

    /**
     * Downloads the route video to local storage under the route id and video id, skipping the
     * download when the saved copy is judged current, then points the VideoView at the saved file
     * on the UI thread.
     */
    public class StreamVideoTask extends AsyncTask<String, Void, Boolean> {
        private final String uri;
        private final Context ctx;
        private final VideoView imgBigVideo;
        private final String videoId;

        private final String routeId;

        public StreamVideoTask(Context ctx, VideoView imgBigVideo, String videoUrl, String id, String video)
        {
            this.uri = videoUrl;
            this.ctx = ctx;
            this.imgBigVideo = imgBigVideo;
            this.routeId = id;
            this.videoId = video;
        }

        /**
         * Returns true when a usable local copy exists or was just saved, and false when the
         * download, the read or the save fails.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            boolean needDownload = true;

            //check if we already downloaded it
            HttpConnectionResult result = HttpHelper.openHttpsConnection(uri, null, "HEAD", 10000);
            if (result.code == 200)
            {
                if (result.responseHeaders.containsKey("x-last-modified-ts")) {
                    // The custom x-last-modified-ts header carries the server copy's modification
                    // time; Content-Length gives its size for comparison with the local file.
                    long modificationts = Long.parseLong(result.responseHeaders.get("x-last-modified-ts").get(0));
                    long size = Long.parseLong(result.responseHeaders.get("Content-Length").get(0));

                    // compare with the locally saved copy
                    long sizeFile = FileHelper.getFileSize(this.ctx, this.routeId, this.videoId);
                    long savedModificationts = FileHelper.getFileModificationTimestamp(this.ctx, this.routeId, this.videoId);
                    // The download is skipped only when all three hold. Example: server timestamp
                    // 100, saved timestamp 150 and both sizes 2048 keep the local copy; a server
                    // timestamp of 200, or a local size of 1024, forces a new download.
                    if ((modificationts > 0) && (modificationts < savedModificationts) && size == sizeFile)
                        needDownload = false;
                }

            }

            byte[] bytes = null;

            if (needDownload) {
                // A GET without a method argument downloads the whole file; a null input stream
                // means the request failed.
                HttpConnectionResult downloadResult = HttpHelper.openHttpsConnection(uri);
                if (downloadResult.is == null) {
                    return false;
                }

                bytes = HttpHelper.readBytes(downloadResult.is);
                if (null == bytes)
                    return false;

                // The bytes are written under the same route id and video id that the HEAD check
                // and onPostExecute use, so all three must agree on these names.
                if (false == FileHelper.saveBufferAs(this.ctx, bytes, this.routeId, this.videoId))
                    return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the UI thread, so the VideoView can be updated here.
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                // The file is located through FileHelper with the same route id and video id used
                // to save it, and passed to the view as a file Uri.
                Uri saveUri = Uri.fromFile(FileHelper.getSaveBufferFile(this.ctx, this.routeId, this.videoId));

                this.imgBigVideo.setVideoURI(saveUri);
            }
        }
    }

    private static DecimalFormat decimalFormatter = new DecimalFormat("#.##");
    private static DecimalFormat decimalFormatterNoDecimal = new DecimalFormat("#");

    /**
     * Scans the full list, not the filtered one, and returns the first waypoint with the given id,
     * or null when none matches.
     */
    public RideWithMeWaypointOrdered getWaypointById(String id)
    {
        for (RideWithMeWaypointOrdered w: mWaypointsAll)
        {
            if (w.id.equals(id))
                return w;
        }

        return null;
    }

    /**
     * Counts the route's own image and audio files plus every waypoint's resources, reporting how
     * many exist in total, how many are still missing locally and the declared byte size of the
     * missing ones. The video is not part of this count.
     */
    public RemainingToDownload calculateRemainingToDownload(Context ctx)
    {
        RemainingToDownload res  = new RemainingToDownload();
        if ((null != this.image) && (!this.image.isEmpty()))
        {
            long fileSize = FileHelper.getFileSize(ctx, id, this.image);
            res.allfilesCount++;

            // A negative size from FileHelper is treated as the file not yet being saved. Example:
            // an image of declared size 2000 missing and a Polish invitation audio already saved
            // gives allfilesCount 2, filesCount 1 and bytes 2000.
            if (fileSize < 0)
            {
                // A missing declared size counts as 0 bytes while the file is still counted.
                res.bytes += ((null != imagesize) ? imagesize : 0);
                res.filesCount++;
            }
        }

        if ((null != this.invitation_audio_pl) && (!this.invitation_audio_pl.isEmpty()))
        {
            long fileSize = FileHelper.getFileSize(ctx, id, this.invitation_audio_pl);
            res.allfilesCount++;

            if (fileSize < 0)
            {
                res.bytes += ((null != invitation_audio_pl_size) ? invitation_audio_pl_size : 0);
                res.filesCount++;
            }
        }

        if ((null != this.invitation_audio_en) && (!this.invitation_audio_en.isEmpty()))
        {
            long fileSize = FileHelper.getFileSize(ctx, id, this.invitation_audio_en);
            res.allfilesCount++;

            if (fileSize < 0)
            {
                res.bytes += ((null != invitation_audio_en_size) ? invitation_audio_en_size : 0);
                res.filesCount++;
            }
        }

        if ((null != this.goodbye_audio_pl) && (!this.goodbye_audio_pl.isEmpty()))
        {
            long fileSize = FileHelper.getFileSize(ctx, id, this.goodbye_audio_pl);
            res.allfilesCount++;

            if (fileSize < 0)
            {
                res.bytes += ((null != goodbye_audio_pl_size) ? goodbye_audio_pl_size : 0);
                res.filesCount++;
            }
        }

        if ((null != this.goodbye_audio_en) && (!this.goodbye_audio_en.isEmpty()))
        {
            long fileSize = FileHelper.getFileSize(ctx, id, this.goodbye_audio_en);
            res.allfilesCount++;

            if (fileSize < 0)
            {
                res.bytes += ((null != goodbye_audio_en_size) ? goodbye_audio_en_size : 0);
                res.filesCount++;
            }
        }


        // Each waypoint computes its own totals against this route's id, and the three counters
        // are summed field by field.
        if (null != mWaypointsAll) {
            for (RideWithMeWaypointOrdered w : mWaypointsAll) {
                RemainingToDownload waypointResources = w.calculateRemainingToDownload(id, ctx);
                res.bytes += waypointResources.bytes;
                res.allfilesCount += waypointResources.allfilesCount;
                res.filesCount += waypointResources.filesCount;
            }
        }

        return res;
    }

    /**
     * Replaces both lists with new empty synchronized lists; the id sets are left as they are, so
     * callers use it on routes whose sets are still empty, as fromJson and fromBundle do with
     * freshly created routes.
     */
    protected void createWaypointsArray()
    {
        mWaypointsAll = Collections.synchronizedList(new ArrayList<RideWithMeWaypointOrdered>());
        mWaypointsFiltered = Collections.synchronizedList(new ArrayList<RideWithMeWaypointOrdered>());
    }

    public boolean waypointsNotNull()
    {
        return (getWaypoints() != null);
    }

    /**
     * Clears all four collections together so lists and id sets stay in step; any that were never
     * created are skipped.
     */
    public void clearWaypoints() {

        if (null != mWaypointsFiltered)
            mWaypointsFiltered.clear();

        if (null != mWaypointsAll)
            mWaypointsAll.clear();

        if (null != mWaypointsFilteredIDs)
            mWaypointsFilteredIDs.clear();

        if (null != mWaypointsAllIDs)
            mWaypointsAllIDs.clear();
    }

    private CategoriesFilter mCategoriesFilter;
    /**
     * Stores the new filter and rebuilds the filtered list. The result is returned when a filter
     * is now set or one was set before; only when both the old and the new filter are null does it
     * return null, meaning nothing changed.
     */
    public FilteringResults applyWaypointsFilter(CategoriesFilter selection)
    {
        boolean diff = false;
        if (null != selection) {
            diff = true;
        }
        else
        {
            if ((null != mCategoriesFilter) && (null == selection))
                diff = true;
        }

        // The filter must be stored before processWaypointsFiltering runs, because that pass reads
        // mCategoriesFilter to decide what to keep.
        mCategoriesFilter = selection;

        FilteringResults res = processWaypointsFiltering();

        if (diff)
            return res;

        return null;
    }

    public CategoriesFilter getCategoriesFilter() {
        return mCategoriesFilter;
    }

    /**
     * Id sets mirroring the two lists, used for fast membership tests: addWaypoint skips ids
     * already in mWaypointsAllIDs, and filtering compares old and new filtered ids.
     */
    private HashSet<String> mWaypointsFilteredIDs = new HashSet<String>();
    private HashSet<String> mWaypointsAllIDs = new HashSet<String>();

    /**
     * The last positive distance and duration saved by resetDistanceAndTimeCalculations, used by
     * toJson and the formatted getters while the current values are zero.
     */
    private Long previousTotalDistance;
    private Long previousTotalDuration;

    public String id;
    public long created;
    public Long updated;
    public Long currentscore;
    protected String name_en;
    protected String name_pl;
    protected String description_pl;
    protected String description_en;
    public String systemcode;
    public List<String> tags;

    public String owner_email;
    public String image;
    public String imagehost;
    public String video;
    public String videohost;

    public Long videosize;
    public Long imagesize;
    public Long invitation_audio_pl_size;
    public Long invitation_audio_en_size;
    public Long goodbye_audio_pl_size;
    public Long goodbye_audio_en_size;

    public List<String> categorycodes;
    public String baseRouteID;
    public String baseRouteName;
    public HashMap<String, String> extraattributes;

    /**
     * Waypoints matching the current filter; it only has content after a filtering pass with a
     * filter set, or addWaypoint calls that pass selected categories.
     */
    private List<RideWithMeWaypointOrdered> mWaypointsFiltered;
    /**
     * All waypoints of the route, in waypoint order after sortWaypoints; this list is the one
     * serialized by toJson and toIntent.
     */
    private List<RideWithMeWaypointOrdered> mWaypointsAll;
    /**
     * Guards compound updates that touch several collections at once; the lists themselves are
     * synchronized for single calls, but addWaypoint and removeWaypointById do not take this lock.
     */
    private Object mWaypointsSharedLock = new Object();

    /**
     * Distance in metres and duration in seconds, as the formatters and getAvgSpeedFormatted read
     * them.
     */
    public Long totaldistance;
    public Long totalduration;

    public String invitation_pl;
    public String invitation_en;
    public String invitation_audio_pl;
    public String invitation_audio_en;
    public String invitation_audiohost_pl;
    public String invitation_audiohost_en;
    public String goodbye_pl;
    public String goodbye_en;
    public String goodbye_audio_pl;
    public String goodbye_audio_en;
    public String goodbye_audiohost_pl;
    public String goodbye_audiohost_en;
    private Boolean active;
    private String verified_by;
    private Boolean communityroute;

    /**
     * Copies every stored field from another route, including the waypoint lists, id sets and
     * filter by reference, so afterwards both routes share the same collections and changes
     * through one show in the other. The previous totals and the cached parameter result are not
     * copied.
     */
    public void updateBy(RideWithMeRoute other)
    {
        id = other.id;
        created = other.created;
        updated = other.updated;
        currentscore = other.currentscore;
        name_en = other.name_en;
        name_pl = other.name_pl;
        description_pl = other.description_pl;
        description_en = other.description_en;
        systemcode = other.systemcode;
        baseRouteName = other.baseRouteName;
        baseRouteID = other.baseRouteID;
        tags = other.tags;
        owner_email= other.owner_email;

        image = other.image;
        imagehost = other.imagehost;
        categorycodes = other.categorycodes;

        extraattributes = other.extraattributes;
        imagesize = other.imagesize;
        videosize = other.videosize;
        invitation_audio_pl_size = other.invitation_audio_pl_size;
        invitation_audio_en_size= other.invitation_audio_en_size;
        goodbye_audio_pl_size = other.goodbye_audio_pl_size;
        goodbye_audio_en_size = other.goodbye_audio_en_size;

        video = other.video;
        videohost = other.videohost;
        totaldistance = other.totaldistance;
        totalduration = other.totalduration;

        invitation_pl = other.invitation_pl;
        invitation_en = other.invitation_en;
        invitation_audio_pl = other.invitation_audio_pl;
        invitation_audio_en = other.invitation_audio_en;
        invitation_audiohost_pl = other.invitation_audiohost_pl;
        invitation_audiohost_en = other.invitation_audiohost_en;
        goodbye_pl = other.goodbye_pl;
        goodbye_en = other.goodbye_en;
        goodbye_audio_pl = other.goodbye_audio_pl;
        goodbye_audio_en = other.goodbye_audio_en;
        goodbye_audiohost_pl = other.goodbye_audiohost_pl;
        goodbye_audiohost_en = other.goodbye_audiohost_en;

        active = other.active;
        verified_by = other.verified_by;
        communityroute= other.communityroute;
        mWaypointsFiltered = other.mWaypointsFiltered;
        mWaypointsFilteredIDs = other.mWaypointsFilteredIDs;
        mWaypointsAllIDs = other.mWaypointsAllIDs;
        mWaypointsAll = other.mWaypointsAll;
        mCategoriesFilter = other.mCategoriesFilter;
    }

    /**
     * This class always reports ROUTE, which makes extraBannersCount count the available video and
     * image.
     */
    public RideWithMeRouteType getRouteType()
    {
        return RideWithMeRouteType.ROUTE;
    }

    /**
     * Strips every '#' and surrounding spaces from each tag and drops tags that end up empty.
     * Example: ["#bike ", "##", "park"] becomes ["bike", "park"]. A null input leaves an empty
     * list rather than null.
     */
    public void setTags(List<String> tags) {
        this.tags = new ArrayList<String>();

        if (null == tags)
            return;

        for (int ii=0; ii < tags.size(); ii++) {
            String str = tags.get(ii).replace("#", "").trim();

            if (!str.isEmpty())
                this.tags.add(str);
        }
    }

    public List<String> getTags() {

        return tags;
    }
    /**
     * Builds a route from a record whose fields sit under "doc" and whose id sits at the top
     * level. Absent keys leave fields at their defaults; any exception is printed and the partly
     * filled route is still returned, never null.
     */
    public static RideWithMeRoute fromJson(JSONObject json) {

        RideWithMeRoute model = new RideWithMeRoute();

        try {
            JSONObject routeDoc = null;

            if (json.has("doc")) {
                routeDoc = json.getJSONObject("doc");

                if (routeDoc.has("created"))
                    model.created = routeDoc.getLong("created");
                if (routeDoc.has("updated"))
                    model.updated = routeDoc.getLong("updated");

                if (routeDoc.has("currentscore"))
                    model.currentscore = routeDoc.getLong("currentscore");

                if (routeDoc.has("name_en"))
                    model.name_en = routeDoc.getString("name_en");

                if (routeDoc.has("name_pl"))
                    model.name_pl = routeDoc.getString("name_pl");

                if (routeDoc.has("description_pl"))
                    model.description_pl = routeDoc.getString("description_pl");

                if (routeDoc.has("description_en"))
                    model.description_en = routeDoc.getString("description_en");

                if (routeDoc.has("systemcode"))
                    model.systemcode = routeDoc.getString("systemcode");

                if (routeDoc.has("baseRouteName"))
                    model.baseRouteName = routeDoc.getString("baseRouteName");

                if (routeDoc.has("baseRouteID"))
                    model.baseRouteID = routeDoc.getString("baseRouteID");

                // Tags are stored as read, without the '#' stripping setTags applies; a non-array
                // value leaves tags unset.
                if (routeDoc.has("tags")) {
                    if (routeDoc.get("tags") instanceof JSONArray) {

                        JSONArray tagsJson = routeDoc.getJSONArray("tags");
                        ArrayList<String> tags = new ArrayList<>();

                        for (int ii = 0; ii < tagsJson.length(); ii++)
                            tags.add(tagsJson.getString(ii));

                        model.tags = tags;
                    }
                }
                if (routeDoc.has("active"))
                    model.active = routeDoc.getBoolean("active");

                if (routeDoc.has("verified_by"))
                    model.verified_by = routeDoc.getString("verified_by");

                if (routeDoc.has("communityroute"))
                    model.communityroute = routeDoc.getBoolean("communityroute");

                if (routeDoc.has("totaldistance"))
                    model.totaldistance = routeDoc.getLong("totaldistance");

                // The stored duration is in minutes and is multiplied by 60 here, so totalduration
                // holds seconds in memory; toJson writes minutes back.
                if (routeDoc.has("totalduration"))
                    model.totalduration = routeDoc.getLong("totalduration") * 60;

                // The isNull checks mean a JSON null leaves the field null instead of reading it
                // as a string.
                if (routeDoc.has("video") && !routeDoc.isNull("video"))
                    model.video = routeDoc.getString("video");

                if (routeDoc.has("videohost"))
                    model.videohost = routeDoc.getString("videohost");

                if (routeDoc.has("invitation_pl"))
                    model.invitation_pl = routeDoc.getString("invitation_pl");

                if (routeDoc.has("invitation_en"))
                    model.invitation_en = routeDoc.getString("invitation_en");

                if (routeDoc.has("invitation_audio_pl") && !routeDoc.isNull("invitation_audio_pl"))
                    model.invitation_audio_pl = routeDoc.getString("invitation_audio_pl");

                if (routeDoc.has("invitation_audio_en") && !routeDoc.isNull("invitation_audio_en"))
                    model.invitation_audio_en = routeDoc.getString("invitation_audio_en");

                if (routeDoc.has("invitation_audiohost_pl"))
                    model.invitation_audiohost_pl = routeDoc.getString("invitation_audiohost_pl");

                if (routeDoc.has("invitation_audiohost_en"))
                    model.invitation_audiohost_en = routeDoc.getString("invitation_audiohost_en");

                if (routeDoc.has("goodbye_pl"))
                    model.goodbye_pl = routeDoc.getString("goodbye_pl");

                if (routeDoc.has("goodbye_en"))
                    model.goodbye_en = routeDoc.getString("goodbye_en");

                if (routeDoc.has("goodbye_audio_pl") && !routeDoc.isNull("goodbye_audio_pl"))
                    model.goodbye_audio_pl = routeDoc.getString("goodbye_audio_pl");

                if (routeDoc.has("goodbye_audio_en") && !routeDoc.isNull("goodbye_audio_en"))
                    model.goodbye_audio_en = routeDoc.getString("goodbye_audio_en");

                if (routeDoc.has("goodbye_audiohost_pl"))
                    model.goodbye_audiohost_pl = routeDoc.getString("goodbye_audiohost_pl");

                if (routeDoc.has("goodbye_audiohost_en"))
                    model.goodbye_audiohost_en = routeDoc.getString("goodbye_audiohost_en");


                // The owner email is trimmed of surrounding whitespace; other strings are kept as
                // read.
                if (routeDoc.has("owner_email"))
                    model.owner_email = routeDoc.getString("owner_email").trim();

                if (routeDoc.has("image") && !routeDoc.isNull("image"))
                    model.image = routeDoc.getString("image");

                if (routeDoc.has("imagehost"))
                    model.imagehost = routeDoc.getString("imagehost");

                if (routeDoc.has("imagesize"))
                    model.imagesize = routeDoc.getLong("imagesize");

                if (routeDoc.has("videosize"))
                    model.videosize = routeDoc.getLong("videosize");

                if (routeDoc.has("invitation_audio_pl_size"))
                    model.invitation_audio_pl_size = routeDoc.getLong("invitation_audio_pl_size");

                if (routeDoc.has("invitation_audio_en_size"))
                    model.invitation_audio_en_size = routeDoc.getLong("invitation_audio_en_size");

                if (routeDoc.has("goodbye_audio_pl_size"))
                    model.goodbye_audio_pl_size = routeDoc.getLong("goodbye_audio_pl_size");

                if (routeDoc.has("goodbye_audio_en_size"))
                    model.goodbye_audio_en_size = routeDoc.getLong("goodbye_audio_en_size");

                // Each attribute value is read as a string, so numeric values arrive in their text
                // form, which the height and elevation getters then append units to.
                if (routeDoc.has("extraattributes")) {
                    JSONObject extraattributesJson = routeDoc.getJSONObject("extraattributes");

                    model.extraattributes = new HashMap<>();

                    Iterator<String> keys = extraattributesJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        model.extraattributes.put(key, extraattributesJson.getString(key));
                    }
                }

                if (routeDoc.has("categorycodes")) {
                    if (routeDoc.get("categorycodes") instanceof JSONArray) {

                        JSONArray categorycodesJson = routeDoc.getJSONArray("categorycodes");
                        ArrayList<String> categorycodes = new ArrayList<>();

                        for (int ii = 0; ii < categorycodesJson.length(); ii++)
                            categorycodes.add(categorycodesJson.getString(ii));

                        model.categorycodes = categorycodes;
                    }
                }



                if (routeDoc.has("waypoints")) {
                    if (routeDoc.get("waypoints") instanceof JSONArray) {
                        // Fresh lists are created only when the document has a waypoints array;
                        // otherwise the route keeps no waypoint lists.
                        model.createWaypointsArray();

                        JSONArray waypointsJson = routeDoc.getJSONArray("waypoints");

                        for (int ii = 0; ii < waypointsJson.length(); ii++)
                        {
                            JSONObject waypointJson = waypointsJson.getJSONObject(ii);
                            RideWithMeWaypointOrdered waypoint = RideWithMeWaypointOrdered.fromJson(waypointJson);

                            // Null or invalid waypoints are skipped. Passing null categories means
                            // no waypoint enters the filtered list here; applyWaypointsFilter
                            // rebuilds it later.
                            if ((null != waypoint) && waypoint.isValid()) {
                                model.addWaypoint(waypoint, null);
                            }
                        }

                        //sort waypoints
                        model.sortWaypoints();
                    }

                }
            }

            // The id is read last and outside "doc", so a record without "doc" still gets its id.
            if (json.has("id"))
                model.id = json.getString("id");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return model;
    }

    /**
     * Writes the route into the given object with the same keys fromJson reads, skipping null
     * fields. Errors from JSONObject.put propagate to the caller.
     */
    public void toJson(JSONObject json) throws JSONException {

        if (null != this.id)
            json.put("id", id);

        // created is a primitive, so it is always written, as 0 when never set.
        json.put("created", this.created);

        if (null != this.updated)
            json.put("updated", this.updated);
        if (null != this.currentscore)
            json.put("currentscore", this.currentscore);
        if (null != this.name_en)
            json.put("name_en", this.name_en);
        if (null != this.name_pl)
            json.put("name_pl", this.name_pl);
        if (null != this.description_pl)
            json.put("description_pl", this.description_pl);
        if (null != this.description_en)
            json.put("description_en", this.description_en);
        if (null != this.systemcode)
            json.put("systemcode", this.systemcode);
        if (null != this.baseRouteName)
            json.put("baseRouteName", this.baseRouteName);

        if (null != this.baseRouteID)
            json.put("baseRouteID", this.baseRouteID);
        if (tags != null) {
            JSONArray arr = new JSONArray();
            for (String tag:this.tags)
                arr.put(tag);

            json.put("tags", arr);
        }
        if (null != this.owner_email)
            json.put("owner_email", this.owner_email);
        if (null != this.image)
            json.put("image", this.image);
        if (null != this.imagehost)
            json.put("imagehost", this.imagehost);
        if (null != this.imagesize)
            json.put("imagesize", this.imagesize);
        if (null != this.videosize)
            json.put("videosize", this.videosize);
        if (null != this.invitation_audio_pl_size)
            json.put("invitation_audio_pl_size", this.invitation_audio_pl_size);
        if (null != this.invitation_audio_en_size)
            json.put("invitation_audio_en_size", this.invitation_audio_en_size);
        if (null != this.goodbye_audio_pl_size)
            json.put("goodbye_audio_pl_size", this.goodbye_audio_pl_size);
        if (null != this.goodbye_audio_en_size)
            json.put("goodbye_audio_en_size", this.goodbye_audio_en_size);
        if (null != this.video)
            json.put("video", this.video);
        if (null != this.videohost)
            json.put("videohost", this.videohost);
        if (null != this.invitation_pl)
            json.put("invitation_pl", this.invitation_pl);
        if (null != this.invitation_en)
            json.put("invitation_en", this.invitation_en);
        if (null != this.invitation_audio_pl)
            json.put("invitation_audio_pl", this.invitation_audio_pl);
        if (null != this.invitation_audio_en)
            json.put("invitation_audio_en", this.invitation_audio_en);
        if (null != this.invitation_audiohost_pl)
            json.put("invitation_audiohost_pl", this.invitation_audiohost_pl);
        if (null != this.invitation_audiohost_en)
            json.put("invitation_audiohost_en", this.invitation_audiohost_en);
        if (null != this.goodbye_pl)
            json.put("goodbye_pl", this.goodbye_pl);
        if (null != this.goodbye_en)
            json.put("goodbye_en", this.goodbye_en);
        if (null != this.goodbye_audio_pl)
            json.put("goodbye_audio_pl", this.goodbye_audio_pl);
        if (null != this.goodbye_audio_en)
            json.put("goodbye_audio_en", this.goodbye_audio_en);
        if (null != this.goodbye_audiohost_pl)
            json.put("goodbye_audiohost_pl", this.goodbye_audiohost_pl);
        if (null != this.goodbye_audiohost_en)
            json.put("goodbye_audiohost_en", this.goodbye_audiohost_en);
        if (null != this.active)
            json.put("active", this.active);
        if (null != this.verified_by)
            json.put("verified_by", this.verified_by);
        if (null != this.communityroute)
            json.put("communityroute", this.communityroute);

        // Distance falls back to the value saved before the last reset, then to 0. Example: after
        // resetDistanceAndTimeCalculations turns 12000 into 0, the document still carries 12000.
        if ((null != this.totaldistance) && (this.totaldistance > 0))
            json.put("totaldistance", this.totaldistance);
        else
        {
            if (null != this.previousTotalDistance)
                json.put("totaldistance", this.previousTotalDistance);
            else
                json.put("totaldistance", 0);
        }


        // seconds in memory, minutes in the document (as fromJson reads it)
        if ((null != this.totalduration) && (this.totalduration > 0))
            json.put("totalduration", Math.round(this.totalduration / 60.0));
        else
        {
            if (null != this.previousTotalDuration)
                json.put("totalduration", Math.round(this.previousTotalDuration / 60.0));
            else
                json.put("totalduration", 0);
        }


        if (null != this.extraattributes) {
            JSONObject extraattributesJsonObj = new JSONObject();
            for (Map.Entry<String, String> entry : this.extraattributes.entrySet()) {
                extraattributesJsonObj.put(entry.getKey(), entry.getValue());
            }
            json.put("extraattributes", extraattributesJsonObj);
        }

        if (null != this.categorycodes) {
            JSONArray categorycodesJsonArr = new JSONArray();
            for (String catcode : this.categorycodes) {

                categorycodesJsonArr.put(catcode);
            }
            json.put("categorycodes", categorycodesJsonArr);
        }

        // Waypoints are written from the full list in its current order, regardless of the
        // category filter.
        if (null != this.mWaypointsAll) {
            JSONArray waypointsJsonArr = new JSONArray();
            for (RideWithMeWaypointOrdered waypoint : this.mWaypointsAll) {
                JSONObject waypointJson = new JSONObject();
                waypoint.toJson(waypointJson);
                waypointsJsonArr.put(waypointJson);
            }

            json.put("waypoints", waypointsJsonArr);
        }
    }

    /**
     * Flattens the route into Intent extras that fromBundle reads back; lists are joined into
     * comma-separated strings and maps and waypoints are written as a count plus indexed keys.
     */
    public void toIntent(Intent intent) {

        if (null != this.id)
            intent.putExtra("id", this.id);

        intent.putExtra("created", this.created);

        if (null != this.updated)
            intent.putExtra("updated", updated);
        if (null != this.currentscore)
            intent.putExtra("currentscore", this.currentscore);
        if (null != this.name_en)
            intent.putExtra("name_en", this.name_en);
        if (null != this.name_pl)
            intent.putExtra("name_pl", this.name_pl);
        if (null != this.description_pl)
            intent.putExtra("description_pl", this.description_pl);
        if (null != this.description_en)
            intent.putExtra("description_en", this.description_en);
        if (null != this.systemcode)
            intent.putExtra("systemcode", this.systemcode);
        if (null != this.baseRouteName)
            intent.putExtra("baseRouteName", this.baseRouteName);

        if (null != this.baseRouteID)
            intent.putExtra("baseRouteID", this.baseRouteID);
        // Tags go as one comma-separated string, which fromBundle splits on commas, so a tag that
        // itself contains a comma comes back as two tags.
        if (tags != null)
            intent.putExtra("tags", Joiner.on(",").join(tags));

        if (null != this.owner_email)
            intent.putExtra("owner_email", this.owner_email);
        if (null != this.image)
            intent.putExtra("image", this.image);
        if (null != this.imagehost)
            intent.putExtra("imagehost", this.imagehost);

        if (null != this.imagesize)
            intent.putExtra("imagesize", this.imagesize);
        if (null != this.videosize)
            intent.putExtra("videosize", this.videosize);
        if (null != this.invitation_audio_pl_size)
            intent.putExtra("invitation_audio_pl_size", this.invitation_audio_pl_size);
        if (null != this.invitation_audio_en_size)
            intent.putExtra("invitation_audio_en_size", this.invitation_audio_en_size);
        if (null != this.goodbye_audio_pl_size)
            intent.putExtra("goodbye_audio_pl_size", this.goodbye_audio_pl_size);
        if (null != this.goodbye_audio_en_size)
            intent.putExtra("goodbye_audio_en_size", this.goodbye_audio_en_size);

        if (null != this.video)
            intent.putExtra("video", this.video);
        if (null != this.videohost)
            intent.putExtra("videohost", this.videohost);
        if (null != this.invitation_pl)
            intent.putExtra("invitation_pl", this.invitation_pl);
        if (null != this.invitation_en)
            intent.putExtra("invitation_en", this.invitation_en);
        if (null != this.invitation_audio_pl)
            intent.putExtra("invitation_audio_pl", this.invitation_audio_pl);
        if (null != this.invitation_audio_en)
            intent.putExtra("invitation_audio_en", this.invitation_audio_en);
        if (null != this.invitation_audiohost_pl)
            intent.putExtra("invitation_audiohost_pl", this.invitation_audiohost_pl);
        if (null != this.invitation_audiohost_en)
            intent.putExtra("invitation_audiohost_en", this.invitation_audiohost_en);
        if (null != this.goodbye_pl)
            intent.putExtra("goodbye_pl", this.goodbye_pl);
        if (null != this.goodbye_en)
            intent.putExtra("goodbye_en", this.goodbye_en);
        if (null != this.goodbye_audio_pl)
            intent.putExtra("goodbye_audio_pl", this.goodbye_audio_pl);
        if (null != this.goodbye_audio_en)
            intent.putExtra("goodbye_audio_en", this.goodbye_audio_en);
        if (null != this.goodbye_audiohost_pl)
            intent.putExtra("goodbye_audiohost_pl", this.goodbye_audiohost_pl);
        if (null != this.goodbye_audiohost_en)
            intent.putExtra("goodbye_audiohost_en", this.goodbye_audiohost_en);
        if (null != this.active)
            intent.putExtra("active", this.active);
        if (null != this.verified_by)
            intent.putExtra("verified_by", this.verified_by);
        if (null != this.communityroute)
            intent.putExtra("communityroute", this.communityroute);
        if (null != this.totaldistance)
            intent.putExtra("totaldistance", this.totaldistance);

        // Unlike toJson, the duration is passed in seconds without conversion, and fromBundle
        // reads it back unchanged.
        if (null != this.totalduration)
            intent.putExtra("totalduration", this.totalduration);

        if (null != this.extraattributes) {

            // The count is written first so fromBundle knows how many indexed key and value pairs
            // to read, for example extraattributes_key_0 and extraattributes_value_0.
            intent.putExtra("extraattributescount", this.extraattributes.size());

            int ii = 0;
            for (Map.Entry<String, String> entry : this.extraattributes.entrySet()) {
                intent.putExtra("extraattributes_key_" + ii, entry.getKey());
                intent.putExtra("extraattributes_value_" + ii, entry.getValue());
                ii++;
            }
        }

        if (null != this.categorycodes) {
            intent.putExtra("categorycodes", Joiner.on(",").join(categorycodes));
        }

        if (null != this.mWaypointsAll) {
            // Each waypoint writes its own extras under the prefix waypoints_ plus its index;
            // fromBundle rebuilds them in the same index order.
            intent.putExtra("waypointscount", mWaypointsAll.size());

            int ii = 0;
            for (RideWithMeWaypointOrdered waypoint : this.mWaypointsAll) {
                waypoint.toIntent("waypoints_" + ii, intent);
                ii++;
            }
        }
    }

    /**
     * Returns null when the Intent carries no extras, since fromBundle returns null for a null
     * bundle.
     */
    public static RideWithMeRoute fromIntent(Intent intent) {
        return fromBundle(intent.getExtras());
    }

    /**
     * Rebuilds a route from the extras toIntent writes, reading each field only when its key is
     * present.
     */
    public static RideWithMeRoute fromBundle(Bundle bundle) {

        if (null == bundle)
            return null;

        RideWithMeRoute model = new RideWithMeRoute();

        if (bundle.containsKey("id"))
            model.id = bundle.getString("id");
        if (bundle.containsKey("created"))
            model.created = bundle.getLong("created", 0);
        if (bundle.containsKey("updated"))
            model.updated = bundle.getLong("updated", 0);

        if (bundle.containsKey("currentscore"))
            model.currentscore = bundle.getLong("currentscore", 0);

        if (bundle.containsKey("name_en"))
            model.name_en = bundle.getString("name_en");
        if (bundle.containsKey("name_pl"))
            model.name_pl = bundle.getString("name_pl");
        if (bundle.containsKey("description_pl"))
            model.description_pl = bundle.getString("description_pl");
        if (bundle.containsKey("description_en"))
            model.description_en = bundle.getString("description_en");
        if (bundle.containsKey("systemcode"))
            model.systemcode = bundle.getString("systemcode");
        if (bundle.containsKey("baseRouteName"))
            model.baseRouteName = bundle.getString("baseRouteName");

        if (bundle.containsKey("baseRouteID"))
            model.baseRouteID = bundle.getString("baseRouteID");

        if (bundle.containsKey("tags")) {
            String joinedTags = bundle.getString("tags");
            model.tags = new ArrayList<>();

            for (String str:joinedTags.split(","))
                model.tags.add(str);
        }


        if (bundle.containsKey("active"))
            model.active = bundle.getBoolean("active");

        if (bundle.containsKey("verified_by"))
            model.verified_by = bundle.getString("verified_by");

        if (bundle.containsKey("communityroute"))
            model.communityroute = bundle.getBoolean("communityroute");

        if (bundle.containsKey("owner_email"))
            model.owner_email = bundle.getString("owner_email");

        if (bundle.containsKey("image"))
            model.image = bundle.getString("image");

        if (bundle.containsKey("imagehost"))
            model.imagehost = bundle.getString("imagehost");

        if (bundle.containsKey("imagesize"))
            model.imagesize = bundle.getLong("imagesize");

        if (bundle.containsKey("videosize"))
            model.videosize = bundle.getLong("videosize");

        if (bundle.containsKey("invitation_audio_pl_size"))
            model.invitation_audio_pl_size = bundle.getLong("invitation_audio_pl_size");

        if (bundle.containsKey("invitation_audio_en_size"))
            model.invitation_audio_en_size = bundle.getLong("invitation_audio_en_size");

        if (bundle.containsKey("goodbye_audio_pl_size"))
            model.goodbye_audio_pl_size = bundle.getLong("goodbye_audio_pl_size");

        if (bundle.containsKey("goodbye_audio_en_size"))
            model.goodbye_audio_en_size = bundle.getLong("goodbye_audio_en_size");

        if (bundle.containsKey("video"))
            model.video = bundle.getString("video");

        if (bundle.containsKey("videohost"))
            model.videohost = bundle.getString("videohost");

        if (bundle.containsKey("invitation_pl"))
            model.invitation_pl = bundle.getString("invitation_pl");

        if (bundle.containsKey("invitation_en"))
            model.invitation_en = bundle.getString("invitation_en");

        if (bundle.containsKey("invitation_audio_pl"))
            model.invitation_audio_pl = bundle.getString("invitation_audio_pl");

        if (bundle.containsKey("invitation_audio_en"))
            model.invitation_audio_en = bundle.getString("invitation_audio_en");

        if (bundle.containsKey("invitation_audiohost_pl"))
            model.invitation_audiohost_pl = bundle.getString("invitation_audiohost_pl");

        if (bundle.containsKey("invitation_audiohost_en"))
            model.invitation_audiohost_en = bundle.getString("invitation_audiohost_en");

        if (bundle.containsKey("goodbye_pl"))
            model.goodbye_pl = bundle.getString("goodbye_pl");

        if (bundle.containsKey("goodbye_en"))
            model.goodbye_en = bundle.getString("goodbye_en");

        if (bundle.containsKey("goodbye_audio_pl"))
            model.goodbye_audio_pl = bundle.getString("goodbye_audio_pl");

        if (bundle.containsKey("goodbye_audio_en"))
            model.goodbye_audio_en = bundle.getString("goodbye_audio_en");

        if (bundle.containsKey("goodbye_audiohost_pl"))
            model.goodbye_audiohost_pl = bundle.getString("goodbye_audiohost_pl");

        if (bundle.containsKey("goodbye_audiohost_en"))
            model.goodbye_audiohost_en = bundle.getString("goodbye_audiohost_en");

        // Reads cnt indexed pairs; a missing key or value is stored as null in the map.
        if (bundle.containsKey("extraattributescount")) {
            int cnt = bundle.getInt("extraattributescount", 0);

            model.extraattributes = new HashMap<>();
            for (int ii = 0; ii < cnt; ii++) {
                String key = bundle.getString("extraattributes_key_" + ii);
                String value = bundle.getString("extraattributes_value_" + ii);

                model.extraattributes.put(key, value);
            }
        }

        if (bundle.containsKey("categorycodes")) {
            String joinedCategorycodes = bundle.getString("categorycodes");
            model.categorycodes = new ArrayList<>();

            for (String str : joinedCategorycodes.split(","))
                model.categorycodes.add(str);
        }

        if (bundle.containsKey("totaldistance"))
            model.totaldistance = bundle.getLong("totaldistance", 0);

        if (bundle.containsKey("totalduration"))
            model.totalduration = bundle.getLong("totalduration", 0);

        if (bundle.containsKey("waypointscount")) {
            // Waypoints are added in index order without the validity check fromJson applies, and
            // with null categories, so the filtered list stays empty until a filter is applied.
            int cnt = bundle.getInt("waypointscount", 0);

            model.createWaypointsArray();

            for (int ii = 0; ii < cnt; ii++)
            {
                RideWithMeWaypointOrdered waypoint = RideWithMeWaypointOrdered.fromBundle("waypoints_" + ii, bundle);
                model.addWaypoint(waypoint, null);
            }
        }

        //sort waypoints
        model.sortWaypoints();

        return model;
    }

    /**
     * Sorts the list getWaypoints returns, the filtered one when a filter is set, ascending by
     * order. Collections.sort is stable, so waypoints with equal order keep their relative
     * positions.
     */
    public void sortWaypoints()
    {
        List<RideWithMeWaypointOrdered> waypoints = getWaypoints();
        if (null == waypoints)
            return;

        Collections.sort(waypoints, new Comparator<RideWithMeWaypointOrdered>() {
            @Override
            public int compare(RideWithMeWaypointOrdered o1, RideWithMeWaypointOrdered o2) {
                if (o1.order == o2.order) {
                    return 0;
                }
                return o1.order < o2.order ? -1 : 1;
            }
        });

    }

    public boolean hasTags() {

        return ((null != tags) && !tags.isEmpty());
    }

    /**
     * A null score becomes 1 rather than failing on unboxing.
     */
    public void incCurrentScore() {
        if (null == this.currentscore)
            this.currentscore = 1L;
        else
            this.currentscore++;
    }

    /**
     * The score never drops below 0: null, 0 or negative values all become 0, and 1 becomes 0.
     */
    public void decCurrentScore() {
        if ((null == this.currentscore) || (this.currentscore < 1))
            this.currentscore = 0L;
        else
            this.currentscore--;
    }

    /**
     * The local description and name both come from the Polish fields; setDescriptionLocal and
     * setLocalName write the same fields.
     */
    public String getDescriptionLocal() {
        return this.description_pl;
    }

    public String getNameLocal() {
        return this.name_pl;
    }

    /**
     * Only matchesNewCriteria uses this value, in metres, against the result of
     * Location.distanceBetween.
     */
    private static final double DISTANCE_FROM_LOCATION_THRESHOLD = 50.0f;

    /**
     * Adds a waypoint to the full list unless its id is already known, creating the lists if
     * needed, and also to the filtered list when it matches the current filter and the given
     * categories. It takes no lock; addWaypointsSafe wraps it in one.
     */
    public void addWaypoint(RideWithMeWaypointOrdered waypoint, Set<String> selectedCategories) {

        if (null == mWaypointsAll)
            mWaypointsAll = Collections.synchronizedList(new ArrayList<RideWithMeWaypointOrdered>());

        if (null == mWaypointsFiltered)
            mWaypointsFiltered = Collections.synchronizedList(new ArrayList<RideWithMeWaypointOrdered>());

        // A duplicate id is ignored entirely, so the first waypoint added with that id stays and
        // later ones are dropped.
        if (!mWaypointsAllIDs.contains(waypoint.id)) {
            mWaypointsAll.add(waypoint);
            mWaypointsAllIDs.add(waypoint.id);

            if (processWaypointsFiltering(waypoint, selectedCategories)) {
                mWaypointsFiltered.add(waypoint);
                mWaypointsFilteredIDs.add(waypoint.id);
            }
        }
    }

    /**
     * Returns false whenever there is no active filter or no category set, so without both nothing
     * is ever counted as matching.
     */
    private boolean processWaypointsFiltering(RideWithMeWaypointOrdered waypoint, Set<String> selectedCategories)
    {
        if ((null == mCategoriesFilter) || (null == selectedCategories))
            return false;

        // matches when at least one of the waypoint's categories is selected
        List<String> wc = waypoint.getCategories();
        if ((wc != null) && !wc.isEmpty()) {
            for (String c : wc) {
                if (selectedCategories.contains(c))
                    return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the filtered list from the full list and reports which ids became visible and which
     * are not matched. With no filter set the filtered list is emptied and getWaypoints returns
     * the full list again.
     */
    private FilteringResults processWaypointsFiltering()
    {
        //remove all
        if (null == mCategoriesFilter)
        {
            FilteringResults res  = new FilteringResults();
            synchronized(mWaypointsSharedLock) {

                // With no filter, every waypoint becomes visible again, so ids that were not in
                // the filtered set are reported as added. Example: all {a, b, c} and filtered {a}
                // gives added b and c.
                List<String> diff = invertedIntersection(mWaypointsAllIDs, mWaypointsFilteredIDs);
                res.added.addAll(diff);

                mWaypointsFilteredIDs.clear();
                mWaypointsFiltered.clear();
            }

            return res;
        }

        FilteringResults res  = new FilteringResults();

        // A copy of the ids visible before refiltering, so the check below reports the newly
        // visible ones as added.
        HashSet<String> previousFilteredIDs = new HashSet<String>(this.mWaypointsFilteredIDs);

        // The selection is read once, outside the lock, and checked against each waypoint's
        // categories.
        Set<String> selectedCategories = mCategoriesFilter.getCategoriesCodesAsSet();
        synchronized(mWaypointsSharedLock) {
            mWaypointsFilteredIDs.clear();
            mWaypointsFiltered.clear();

            for (RideWithMeWaypointOrdered w : mWaypointsAll) {

                if (processWaypointsFiltering(w, selectedCategories)) {
                    mWaypointsFiltered.add(w);
                    this.mWaypointsFilteredIDs.add(w.id);

                    if (!previousFilteredIDs.contains(w.id)) {
                        res.added.add(w.id);
                    }
                }
                else
                {
                    // removed lists every non-matching waypoint, whether or not it was visible
                    // before. Example: all {a, b, c}, previously filtered {a}, selection matching
                    // only b gives added [b] and removed [a, c].
                    res.removed.add(w.id);
                }
            }
        }

        return res;
    }

    /**
     * Returns the ids in all but not in subset, as a list in the set's iteration order, which is
     * unspecified for a HashSet.
     */
    private List<String> invertedIntersection(HashSet<String> all, HashSet<String> subset)
    {
        List<String> diff = new ArrayList<>();
        diff.addAll(all);

        diff.removeAll(subset);

        return diff;
    }

    public boolean hasTotalDistanceCalculated()
    {
        return ((null != totaldistance) && (totaldistance > 0) );
    }

    /**
     * Saves the current distance and duration when they are positive, then zeroes both, so
     * formatters and toJson can fall back to the saved values until a new calculation fills them.
     */
    public void resetDistanceAndTimeCalculations() {


        if ((null != this.totaldistance) && (this.totaldistance > 0))
            this.previousTotalDistance = this.totaldistance;
        if ((null != this.totalduration) && (this.totalduration > 0))
            this.previousTotalDuration = this.totalduration;

        this.totaldistance = 0L;
        this.totalduration = 0L;
    }

    public boolean hasTotalDurationCalculated()
    {
        return ((null != totalduration) && (totalduration > 0) );
    }

    /**
     * Uses the current distance, then the one saved before the last reset, then 0, which formats
     * as "0 m".
     */
    public String getTotalDistanceFormatted() {

        if ((null != totaldistance) && totaldistance > 0)
            return getTotalDistanceFormatted(totaldistance);
        else {
            if ((null != previousTotalDistance) && previousTotalDistance > 0)
                return getTotalDistanceFormatted(previousTotalDistance);
        }

        return getTotalDistanceFormatted(Long.valueOf(0));
    }
    /**
     * Values of 1000 metres or more print in kilometres with up to two decimals, trailing zeros
     * dropped, using the default locale's separator: 1234 gives "1.23 km" and 1500 gives "1.5 km".
     * Below that, 999 gives "999 m"; null gives "- km".
     */
    public static String getTotalDistanceFormatted(Long meters)
    {
        if (null == meters)
            return "- km";

        long km = meters / 1000;

        if (km > 0)
        {
            return decimalFormatter.format((double)meters/1000) + " km";
        }

        return meters + " m";
    }

    public String getTotalDurationFormatted()
    {
        if ((null != totalduration) && totalduration > 0)
            return getTotalDurationFormatted(totalduration);
        else
        {
            if ((null != previousTotalDuration) && previousTotalDuration > 0)
                return getTotalDurationFormatted(previousTotalDuration);
        }
        return getTotalDurationFormatted(Long.valueOf(0));

    }

    /**
     * Splits seconds into whole hours and remaining minutes, dropping leftover seconds. Example:
     * 3725 gives 62 minutes, so "1h:2m" without zero padding; 600 gives "10 min"; 45 gives " < 1
     * min"; null gives "- min".
     */
    public static String getTotalDurationFormatted(Long seconds)
    {
        if (null == seconds)
            return "- min";

        Long minutes = seconds / 60;
        Long hours = minutes / 60;

        minutes = (minutes % 60);


        if (hours > 0) {

            return hours + "h:" + minutes + "m";
        }

        if (minutes == 0) {
            return " < 1 min";
        }

        return minutes + " min";
    }

    /**
     * Adds each waypoint's Polish audio duration, when it has Polish audio, directly to the ride
     * duration in seconds and rounds up. Example: 600 seconds plus two clips of 30.5 gives 661,
     * formatted as "11 min".
     */
    public String getSightseeingTimeFormatted() {

        float additionaltime = 0;

        if ((null != totalduration) && totalduration > 0)
            additionaltime = totalduration;
        else
        {
            if ((null != previousTotalDuration) && previousTotalDuration > 0)
                additionaltime = previousTotalDuration;
        }

        List<RideWithMeWaypointOrdered> waypoints = mWaypointsAll;

        if (null != waypoints) {
            for (RideWithMeWaypointOrdered w : waypoints) {

                float addaudiotime = 0;

                if (w.hasAudioPl() && (null != w.audio_pl_duration)) {
                    addaudiotime = w.audio_pl_duration.floatValue();
                }

                additionaltime += addaudiotime;
            }
        }

        return getTotalDurationFormatted((long)Math.ceil(additionaltime));
    }

    /**
     * Reads elevation values from the extra attributes as stored text and appends " m"; a route
     * without the key shows "-".
     */
    public String getRouteUpValueFormatted() {

        if ((null != extraattributes) && (extraattributes.containsKey("metersup")))
            return extraattributes.get("metersup") + " m";

        return "-";
    }

    public String getRouteDownValueFormatted() {

        if ((null != extraattributes) && (extraattributes.containsKey("metersdown")))
            return extraattributes.get("metersdown") + " m";

        return "-";
    }

    /**
     * Both minheight and maxheight must exist; the output reads minimum first, such as "120 m /
     * 480 m".
     */
    public String getRouteHeightValueFormatted() {

        if ((null != extraattributes) && (extraattributes.containsKey("maxheight")) && (extraattributes.containsKey("minheight")))
            return extraattributes.get("minheight") + " m / " + extraattributes.get("maxheight") + " m";

        return "-";
    }

    /**
     * True only when the route has a non-empty Polish description and at least one waypoint has
     * Polish text; either one alone is not enough. hasTextEn applies the same rule to English.
     */
    public boolean hasTextPl()
    {
        int cntwaypoints = countWaypointWithTextPl();


        return ((null != description_pl) && (!description_pl.isEmpty()) && (cntwaypoints > 0));
    }

    public boolean hasTextEn()
    {
        int cntwaypoints = countWaypointWithTextEn();

        return ((null != description_en) && (!description_en.isEmpty()) && (cntwaypoints > 0));
    }

    private int countWaypointWithTextPl()
    {
        // The counting helpers scan the full list, so the category filter does not change these
        // answers.
        if (null == mWaypointsAll)
            return 0;

        int counter = 0;
        for (RideWithMeWaypoint w: mWaypointsAll)
        {
            if (w.hasTextPl())
                counter++;
        }

        return counter;
    }

    private int countWaypointWithTextEn()
    {
        if (null == mWaypointsAll)
            return 0;

        int counter = 0;
        for (RideWithMeWaypoint w: mWaypointsAll)
        {
            if (w.hasTextEn())
                counter++;
        }

        return counter;
    }
    /**
     * Audio availability depends only on waypoints; the route's own invitation and goodbye audio
     * are checked separately by hasInvitationAudio and hasGoodbyeAudio.
     */
    public boolean hasAudioPl() {
        return (countWaypointWithAudioPl() > 0);
    }

    public boolean hasAudioEn() {
        return (countWaypointWithAudioEn() > 0);
    }

    private int countWaypointWithAudioPl()
    {
        if (null == mWaypointsAll)
            return 0;

        int counter = 0;
        for (RideWithMeWaypoint w: mWaypointsAll)
        {
            if (w.hasAudioPl())
                counter++;
        }
        return counter;
    }

    private int countWaypointWithAudioEn()
    {
        if (null == mWaypointsAll)
            return 0;

        int counter = 0;
        for (RideWithMeWaypoint w: mWaypointsAll)
        {
            if (w.hasAudioEn())
                counter++;
        }

        return counter;
    }

    /**
     * Counts waypoints with a valid image in the full list, the same ones fillMediaHeader indexes
     * after the banner slots.
     */
    public int getWaypointsWithImageCount() {
        List<RideWithMeWaypointOrdered> waypoints = getWaypointsWithImage();
        return waypoints.size();

    }

    /**
     * True when either language has a non-empty audio id, whether or not its host is set.
     */
    public boolean hasInvitationAudio()
    {
        return ((null != invitation_audio_pl) && (!invitation_audio_pl.isEmpty())) ||
                ((null != invitation_audio_en) && (!invitation_audio_en.isEmpty()));
    }

    public boolean hasGoodbyeAudio()
    {
        return ((null != goodbye_audio_pl) && (!goodbye_audio_pl.isEmpty())) ||
                ((null != goodbye_audio_en) && (!goodbye_audio_en.isEmpty()));
    }

    /**
     * Returns the position in the full list, the same indexing getWaypoint and setWaypoint use, or
     * -1 when the id is absent or no list exists.
     */
    public int getWaypointIndexById(String waypointid)
    {
        if (null == mWaypointsAll)
            return -1;

        int index = 0;
        for (RideWithMeWaypoint w: mWaypointsAll)
        {
            if (w.id.equals(waypointid))
                return index;

            index++;
        }

        return -1;
    }



    public RideWithMeWaypointOrdered getWaypoint(int index) {
        return mWaypointsAll.get(index);
    }

    public void setWaypoint(int index, RideWithMeWaypointOrdered newWaypoint) {
        mWaypointsAll.set(index, newWaypoint);
    }

    /**
     * Renumbers the visible list from 1 in its current order, so three waypoints get orders 1, 2
     * and 3; with a filter set, only the filtered waypoints are renumbered.
     */
    public void makeNewWaypointsOrder() {

        int ii = 1;
        for (RideWithMeWaypointOrdered waypoint : getWaypoints())
            waypoint.order = ii++;
    }

    /**
     * Keeps only the directions between consecutive waypoints of the full list. Example: waypoints
     * A, B, C keep A_B_bicycling and B_C_bicycling when present and drop every other key,
     * including C_A_bicycling.
     */
    public HashMap<String, List<GDirection>> filterOnlyNeededDirections(HashMap<String, List<GDirection>> directions) {

        HashMap<String, List<GDirection>> directionsFiltered = new HashMap<>();

        if (null == mWaypointsAll)
            return directionsFiltered;

        RideWithMeWaypointOrdered last = null;
        for (RideWithMeWaypointOrdered w:mWaypointsAll)
        {
            if (null != last)
            {
                String key = generateDirectionsKey(last.id, w.id);

                if (directions.containsKey(key))
                    directionsFiltered.put(key, directions.get(key));
            }

            last = w;
        }

        return directionsFiltered;
    }

    /**
     * Divides kilometres by hours. Example: 15000 m in 3600 s gives 15 km/h, shown as "15 km/h"
     * with no decimals. The small threshold shows "-" whenever either total is missing or zero.
     */
    public String getAvgSpeedFormatted()
    {
        double speed=0;
        if (hasTotalDistanceCalculated() && hasTotalDurationCalculated()) {
            speed = ((double)totaldistance / 1000.0) / ((double)totalduration / 60.0 / 60.0);
        }

        if (speed > 0.0001) {
            return decimalFormatterNoDecimal.format(speed) + " km/h";
        }

        return "-";
    }

    /**
     * Returns a new list of ids from the full list in its current order; an absent list gives an
     * empty result.
     */
    public List<String> getWaypointsIDs()
    {
        List<String> res = new ArrayList<>();

        if (null == mWaypointsAll)
            return res;

        for (RideWithMeWaypointOrdered w: mWaypointsAll)
        {
            res.add(w.id);
        }

        return res;
    }

    /**
     * Holds the shared lock for the whole add, so the list and id-set updates cannot interleave
     * with filtering or the other Safe methods.
     */
    public void addWaypointsSafe(RideWithMeWaypointOrdered waypoint, Set<String> selectedCategories) {

        synchronized(mWaypointsSharedLock) {
            addWaypoint(waypoint, selectedCategories);
        }
    }

    public int getWaypointsSize() {
        List<RideWithMeWaypointOrdered> waypoints = getWaypoints();
        return (waypoints != null ? waypoints.size() : 0);

    }

    /**
     * The central switch between views: any set filter means callers see only the filtered list,
     * even when it is still empty.
     */
    public List<RideWithMeWaypointOrdered> getWaypoints()
    {
        if (null != mCategoriesFilter)
            return mWaypointsFiltered;

        return mWaypointsAll;
    }

    /**
     * Returns a new list of the visible waypoints that are not hidden, built under the lock.
     * Example for map drawing: 15 such waypoints give w0 to w6, null, w7 to w13, null, w14, 17
     * entries in all; hidden waypoints do not advance the counter.
     */
    public List<RideWithMeWaypointOrdered> getNotHiddenWaypointsSafe(boolean forDrawingOnMap)
    {
        List<RideWithMeWaypointOrdered> result = new ArrayList<RideWithMeWaypointOrdered>();

        int index = 0;
        synchronized(mWaypointsSharedLock) {

            List<RideWithMeWaypointOrdered> waypoints = getWaypoints();
            for (RideWithMeWaypointOrdered w : waypoints) {

                if (w.isHidden())
                    continue;

                // when drawing on the map, a null entry follows every 7 waypoints
                if (forDrawingOnMap) {

                    if (index > 0) {
                        if ((index % 7) == 0) {
                            result.add(null);
                        }
                    }
                }

                result.add(w);
                index++;
            }
        }

        return result;
    }

    private WaypointsByParamsResult previousResult;
    /**
     * Returns the visible, non-hidden waypoints that are either in keepWaypoints or within
     * maxDistance metres of location, reusing the last result when matchesNewCriteria accepts the
     * new inputs. The returned object is the cached one on a hit, so callers share it.
     */
    public WaypointsByParamsResult getNotHiddenWaypointsWithParams(boolean forDrawingOnMap, int maxDistance, LatLng location,  HashSet<String> keepWaypoints)
    {
        List<RideWithMeWaypointOrdered> waypoints = getWaypoints();

        // The cache belongs to this route; a hit only needs the same waypoint count, the same
        // maxDistance, the same keepWaypoints size and a location within 50 m of the cached one.
        if ((null != previousResult) && previousResult.matchesNewCriteria(maxDistance, location, keepWaypoints, waypoints.size()))
        {
            return previousResult;
        }

        StringBuilder sbDebugInfoStringBuilder = new StringBuilder();

        WaypointsByParamsResult result = new RideWithMeRoute.WaypointsByParamsResult(maxDistance, location, keepWaypoints, waypoints.size());

        int index = 0;

        sbDebugInfoStringBuilder.append("Waypoints size: " + waypoints.size() + "\n");
        for (RideWithMeWaypointOrdered w: waypoints)
        {
            if (w.isHidden()) {

                continue;
            }

            // Kept waypoints are returned whatever their distance and skip the distance test.
            if (null != keepWaypoints)
            {
                if (keepWaypoints.contains(w.id)) {
                    if (forDrawingOnMap) {

                        if (index > 0) {
                            if ((index % 7) == 0) {
                                result.waypoints.add(null);
                            }
                        }
                    }

                    sbDebugInfoStringBuilder.append(w.getNameLocalShort() + ", returned as executed already\n");
                    result.waypoints.add(w);
                    index++;
                    continue;
                }
            }

            float[] dist = new float[1];
            Location.distanceBetween(location.latitude, location.longitude, w.location.latitude,
                    w.location.longitude, dist);

            // The limit is inclusive: with maxDistance 500, a waypoint exactly 500 m away is
            // returned.
            if (dist[0] <= maxDistance) {
                if (forDrawingOnMap) {

                    if (index > 0) {
                        if ((index % 7) == 0) {
                            result.waypoints.add(null);
                        }
                    }
                }

                sbDebugInfoStringBuilder.append(w.getNameLocalShort() + ", returned as close one " + dist[0] + " m\n");
                result.waypoints.add(w);

                index++;
            }
            else
                sbDebugInfoStringBuilder.append(w.getNameLocalShort() + ", skipping, too far " + dist[0] + " m\n");
        }

        result.debuginfo = sbDebugInfoStringBuilder.toString();

        // Every freshly built result replaces the cache, so the next call compares against these
        // inputs.
        previousResult = result;


        return result;
    }

    /**
     * Replaces all category codes with the single given code, creating the list when needed.
     */
    public void setCategoryCode(String categoryCode) {

        if (null == this.categorycodes)
            this.categorycodes = new ArrayList<>();

        this.categorycodes.clear();
        this.categorycodes.add(categoryCode);
    }

    public void setDescriptionLocal(String description_pl) {
        this.description_pl = description_pl;
    }

    /**
     * Returns whatever toJson wrote before any JSONException, which is printed; an empty route
     * still yields a document with created, totaldistance and totalduration.
     */
    public String toJsonString()
    {
        JSONObject routejson = new JSONObject();

        try {
            toJson(routejson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return routejson.toString();
    }

    public void setLocalName(String newName) {
        this.name_pl =  newName;
    }
    /**
     * Removes the first waypoint with the given id from the full list and its id set, and from the
     * filtered list and set when that list exists.
     */
    public void removeWaypointById(String waypointId) {

        if (null == getWaypoints())
            return;

        for (RideWithMeWaypointOrdered w:mWaypointsAll)
        {
            if (!w.id.equals(waypointId))
                continue;

            mWaypointsAll.remove(w);
            mWaypointsAllIDs.remove(w.id);

            if (null != mWaypointsFiltered)
            {
                mWaypointsFiltered.remove(w);
                mWaypointsFilteredIDs.remove(w.id);
            }

            // Leaving the loop right after the removal keeps the iterator from continuing over a
            // list it just modified, which would otherwise throw ConcurrentModificationException.
            break;
        }
    }

    /**
     * Searches the visible list under the lock, so with a filter set, a waypoint hidden by the
     * filter is not found and stays in place. The loop ends right after the removal because the
     * list being iterated is one of those modified.
     */
    public void removeWaypointByIdSafe(String id) {

        List<RideWithMeWaypointOrdered> waypoints = getWaypoints();

        if (null == waypoints)
            return;

        synchronized(mWaypointsSharedLock) {

            for (RideWithMeWaypointOrdered w : waypoints) {
                if (w.id.equals(id)) {

                    mWaypointsAll.remove(w);
                    mWaypointsAllIDs.remove(w.id);
                    mWaypointsFiltered.remove(w);
                    mWaypointsFilteredIDs.remove(w.id);

                    break;
                }
            }
        }
    }

    /**
     * Returns waypoints from the full list strictly farther than the given metres, skipping kept
     * ids. Example: with 500, a waypoint at exactly 500 m is not returned.
     */
    public List<RideWithMeWaypointOrdered> getWaypointsFartherThan(LatLng from, double meters, HashSet<String> keepWaypoints) {

        List<RideWithMeWaypointOrdered> result = new ArrayList<>();

        List<RideWithMeWaypointOrdered> waypoints = mWaypointsAll;


        synchronized(mWaypointsSharedLock) {
            for (RideWithMeWaypointOrdered w : waypoints) {
                if ((null != keepWaypoints) && (keepWaypoints.contains(w.id)))
                    continue;

                float[] dist = new float[1];
                Location.distanceBetween(from.latitude, from.longitude, w.location.latitude,
                        w.location.longitude, dist);

                if (dist[0] > meters)
                    result.add(w);
            }
        }

        return result;
    }

    /**
     * Adds every declared size of the route's media, video included, and each waypoint's own
     * total, counting null sizes as 0; unlike calculateRemainingToDownload it ignores what is
     * already on disk.
     */
    public long calculateOverallResourcesSize() {
        List<RideWithMeWaypointOrdered> waypoints = mWaypointsAll;

        long totalSize = 0;

        totalSize += (imagesize != null ? imagesize : 0);
        totalSize += (videosize != null ? videosize : 0);
        totalSize += (invitation_audio_pl_size != null ? invitation_audio_pl_size : 0);
        totalSize += (invitation_audio_en_size != null ? invitation_audio_en_size : 0);
        totalSize += (goodbye_audio_pl_size != null ? goodbye_audio_pl_size : 0);
        totalSize += (goodbye_audio_en_size != null ? goodbye_audio_en_size : 0);

        if (null != waypoints)
        {
            for (RideWithMeWaypointOrdered w:waypoints)
            {
                totalSize += w.calculateOverallResourcesSize();
            }
        }

        return totalSize;
    }

    public List<String> getCategories() {

        return this.categorycodes;
    }

    public boolean hasCategories() {
        return ((null != this.categorycodes) && !this.categorycodes.isEmpty());
    }

    /**
     * Counts the visible list, the filtered one when a filter is set, returning 0 when it does not
     * exist.
     */
    public int getWaypointsCount() {
        List<RideWithMeWaypointOrdered> waypoints = getWaypoints();
        if (null == waypoints)
            return 0;

        return waypoints.size();
    }

    /**
     * Builds thumbnails for every waypoint of the full list, ignoring the filter.
     */
    public void buildThumbs(Context context) {

        List<RideWithMeWaypointOrdered> waypoints = mWaypointsAll;


        if (null != waypoints) {

            for (RideWithMeWaypointOrdered w : waypoints) {
                w.buildThumb(context, null);
            }
        }
    }

    /**
     * Shows the route's name, description, origin, score, tags and categories in a view. Most
     * widgets are looked up and skipped when absent, but txtTags and txtCategories are used
     * directly, so every layout passed here must contain them.
     */
    public void fillTheView(View view) {

        LinearLayout layoutRouteParams0 = (LinearLayout) view.findViewById(R.id.layoutRouteParams0);
        LinearLayout layoutRouteParams1 = (LinearLayout) view.findViewById(R.id.layoutRouteParams1);
        LinearLayout layoutRouteParams2 = (LinearLayout) view.findViewById(R.id.layoutRouteParams2);

        TextView txtHeaderTop = (TextView) view.findViewById(R.id.txtHeaderTop);
        TextView txtHeadline = (TextView) view.findViewById(R.id.txtHeadline);
        TextView txtDescription = (TextView) view.findViewById(R.id.txtDescription);

        TextView txtTags = (TextView) view.findViewById(R.id.txtTags);
        TextView txtCategories = (TextView) view.findViewById(R.id.txtCategories);
        TextView txtScore = (TextView) view.findViewById(R.id.txtScore);
        ImageView imgThumbUp = (ImageView) view.findViewById(R.id.imgThumbUp);
        ImageView imgLocation = (ImageView) view.findViewById(R.id.imgLocation);

        TextView txtCity = (TextView) view.findViewById(R.id.txtCity);

        TextView route_author = (TextView) view.findViewById(R.id.track_author);
        TextView route_description = (TextView) view.findViewById(R.id.route_description);

        EditText editTextDescription = (EditText) view.findViewById(R.id.editTextDescription);

        if (null != layoutRouteParams0)
            layoutRouteParams0.setVisibility(View.VISIBLE);

        if (null != layoutRouteParams1)
            layoutRouteParams1.setVisibility(View.VISIBLE);

        if (null != layoutRouteParams2)
            layoutRouteParams2.setVisibility(View.VISIBLE);

        if (null != imgLocation)
            imgLocation.setVisibility(View.VISIBLE);

        if (null != txtCity)
            txtCity.setVisibility(View.VISIBLE);

        if (null != txtHeadline)
            txtHeadline.setVisibility(View.GONE);

        if (null != txtHeaderTop)
            txtHeaderTop.setText(getNameLocal());

        if (null != txtDescription)
            txtDescription.setText(getDescriptionLocal());

        if (null != route_description)
            route_description.setText(getDescriptionLocal());

        if (null != editTextDescription)
            editTextDescription.setText(getDescriptionLocal());

        if (null != route_author)
            route_author.setText(this.getRouteOrigin(view.getContext()));

        if (null != txtScore) {
            txtScore.setVisibility(View.VISIBLE);

            // Only a positive score is shown as a number; a null or zero score shows a prompt
            // string instead.
            if ((null != this.currentscore) && (this.currentscore > 0))
                txtScore.setText(this.currentscore.toString());
            else
                txtScore.setText(R.string.badz_pierwszy_i_polub);
        }

        txtTags.setVisibility(View.VISIBLE);

        // Tags print with a leading '#' each, so ["bike", "park"] becomes "#bike #park".
        if (this.hasTags())
            txtTags.setText("#" + Joiner.on(" #").join(this.getTags()));
        else
            txtTags.setText("");

        txtCategories.setVisibility(View.VISIBLE);

        // Codes are joined with " ," so ["a", "b"] reads "a ,b", and the text colour comes from
        // the first category only.
        if (this.hasCategories()) {
            txtCategories.setText(Joiner.on(" ," ).join(this.getCategories()));
            txtCategories.setTextColor(
                    MyApplication.context.getResources().getColor(
                            CategoryHelper.colorForCategory(this.getCategories().get(0))));
        }
        else {
            txtCategories.setText("" );
        }
    }

    /**
     * Only an explicit true marks a community route; null or false both give the standard route
     * label.
     */
    public String getRouteOrigin(Context ctx)
    {
        if ((null != communityroute) && communityroute)
            return ctx.getString(R.string.community_route);

        return ctx.getString(R.string.standard_route);
    }

    /**
     * Returns the banner's https URL on port 5001 when both image id and image host are non-empty,
     * otherwise null.
     */
    public String getBannerImageUrl() {

        if (imageAvailable())
        {
            return "https://" + imagehost + ":5001/image/download/" + image;
        }

        return null;
    }

    private boolean imageAvailable() {
        return ((null != image) && !image.isEmpty() && (null != imagehost) && !imagehost.isEmpty());
    }

    public String getVideoUrl() {

        if (videoAvailable())
        {
            return "https://" + videohost + ":5001/video/download/" + video;
        }

        return null;
    }

    private boolean videoAvailable() {
        return ((null != video) && !video.isEmpty() && (null != videohost) && !videohost.isEmpty());
    }

    /**
     * Shows the image view, hides the video view when one is given, sets the default cover and
     * then loads the banner through Glide with the same caching and placeholder options as
     * waypoint images.
     */
    public void loadTheBanner(final Context context, VideoView videoView, final ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }
        imageView.setImageResource(R.drawable.defaultcover);

        String url = getBannerImageUrl();

        Glide.with(context).
                load(url).
                transition(DrawableTransitionOptions.withCrossFade()).
                apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).
                        placeholder(R.drawable.defaultcover)).
                thumbnail(0.5f).
                into(imageView);
    }

    /**
     * For ROUTE this counts the header slots before waypoint images: 0, 1 or 2 depending on
     * whether the video and the image are available. Other route types always report one slot.
     */
    public int extraBannersCount() {
        if (this.getRouteType() == RideWithMeRouteType.ROUTE) {
            int cnt = 0;
            if (videoAvailable())
                cnt = cnt + 1;

            if (imageAvailable())
                cnt = cnt + 1;

            return cnt;
        }
        else
            return 1;
    }

    /**
     * Sums leg distances of all directions, starting from the current total unless
     * forceByDirectionsFromRide is set, and stores the sum. Example: total 1000 and legs of 300
     * and 200 give 1500, or 500 when forced; repeated unforced calls keep adding.
     */
    public long calcTotalDistance(List<GDirection> directions, boolean forceByDirectionsFromRide) {

        long vTotalDistance = 0;
        if (!forceByDirectionsFromRide) {
            if (null != totaldistance)
                vTotalDistance += totaldistance;
        }

        for (GDirection d : directions) {

            for (GDLegs l : d.getLegsList()) {
                vTotalDistance += l.getmDistance();
            }
        }

        totaldistance = vTotalDistance;

        return totaldistance;
    }

    /**
     * Works like calcTotalDistance for durations: starts from the current duration unless forced,
     * adds every leg's duration and stores the sum as the new totalduration.
     */
    public long calcTotalTime(List<GDirection> directions, boolean forceByDirectionsFromRide) {

        long vTotalTime= 0;
        if (!forceByDirectionsFromRide) {
            if (null != totalduration)
                vTotalTime = totalduration;
        }

        for (GDirection d : directions) {

            for (GDLegs l : d.getLegsList()) {
                vTotalTime += l.getmDuration();
            }
        }

        totalduration = vTotalTime;

        return totalduration;
    }
}
