/*
 * Binds a list of route waypoints to row views that show each waypoint's image, name, colour
 * marker, order, time and distance from the previous item, contact details and an audio player
 * whose state depends on availability and purchase. Each row view is inflated once per waypoint id
 * and kept in a map, so the public find methods and the progress timer can reach a waypoint's seek
 * bar, play/pause icon and duration label by id. Playback is handled by the play-audio interface;
 * this code forwards clicks and seek gestures to it. Once prepareWaypointAudioViewForPlaying is
 * called, the adapter polls that interface every second to move the seek bar and label, until a
 * pause or a new play cancels the single shared timer. Null items in the data mark ad slots, whose
 * views come from a separate pool of ad views.
 */
package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.activity.WaypointPreviewWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Items go straight to ArrayAdapter with resource 0, because getView inflates its own row layout
 * and never uses the base class's default view.
 */
public class WaypointsNavigationAdapter extends ArrayAdapter<RideWithMeWaypointOrdered> {
    /**
     * Manage a cached list of Ads views
     */
    private List<View> mCachedAdsViews = new ArrayList<>();

    /**
     * Used only to work out time and distance between an item and the one before it.
     */
    private final Adapter.AdapterDirectionsInterface directionsInterface;
    /**
     * Receives play, pause and seek requests, and is polled for audio duration, current position
     * and whether a service is bound.
     */
    private final Adapter.PlayAudioInterface playAudioInterface;
    /**
     * The hosting activity, needed for font assets, showing dialog fragments and running timer
     * ticks on the UI thread.
     */
    private final AppCompatActivity context_;
    private final boolean freeride;
    /**
     * Time and distance are shown only when freeride is false and this flag is true.
     */
    private final boolean mShowTimeAndDistance;
    /**
     * Ids of purchased waypoints; may be null, which every check here treats as nothing purchased.
     */
    private final Set<String> mPurchasedWaypoints;
    /**
     * One timer for audio progress, shared by all rows, so starting progress for one waypoint
     * cancels the updates running for any other.
     */
    private Timer mTimerWaypoint;
    private final String routeId;
    /**
     * Activity-scoped shared model; the preview dialog is opened only after the waypoint has been
     * stored here.
     */
    private final WaypointPreviewSharedViewModel waypointSharedModel;
    /**
     * Ids whose audio may play now; not final because setExecutedWaypointsIDS replaces the whole
     * set, while addAvailableToPlayForWaypoint adds into whichever set object is currently held.
     */
    private HashSet<String> availableToPlay;
    // Support for reusing views ...
    private HashMap<String, View> cachedViews = new HashMap<>();
    // Support for finding waypoint by ID ...
    private HashMap<String, Integer> waypoint2position = new HashMap<>();

    /**
     * The id-to-position index is built only from the list passed in here; null ad slots still
     * take a position, so [A, null, B] maps A to 0 and B to 2.
     */
    public WaypointsNavigationAdapter(AppCompatActivity context, String routeId,
                                      List<RideWithMeWaypointOrdered> data,
                                      HashSet<String> availableToPlay,
                                      Adapter.AdapterDirectionsInterface directionsInterface,
                                      Adapter.PlayAudioInterface playInterface,
                                      boolean freeRide, Set<String> purchasedWaypoints,
                                      boolean showTimeAndDistance) {
        super(context, 0, data);
        this.context_ = context;
        this.mShowTimeAndDistance = showTimeAndDistance;
        this.mPurchasedWaypoints = purchasedWaypoints;
        this.routeId = routeId;
        this.availableToPlay = availableToPlay;
        this.directionsInterface = directionsInterface;
        this.playAudioInterface = playInterface;
        this.freeride = freeRide;
        // Save index-waypointid relation.
        int position = 0;
        for (RideWithMeWaypointOrdered waypoint : data) {
            if (waypoint != null) {
                waypoint2position.put(waypoint.id, position);
            }
            position++;
        }
        // ViewModelProviders.of(activity) gives the instance tied to the activity, so other
        // components using the same activity see the same waypoint.
        this.waypointSharedModel = ViewModelProviders.of(context).get(WaypointPreviewSharedViewModel.class);
    }

    /**
     * Ignores convertView and reuses the view cached under the waypoint's id instead, so each
     * waypoint keeps its own row and the id-based lookups find the view that shows it; listeners
     * and content are reapplied on every call.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Context context = getContext();
        final RideWithMeWaypointOrdered data = getItem(position);

        View view = null;
        // Find if there is cached view to be reused ...
        if (cachedViews.containsKey(data.id)) {
            view = cachedViews.get(data.id);
        }
        // Attach items creation ..
        if (view == null) {
            // Inflated without a parent, so the layout params of the row layout's root are not
            // applied.
            view = LayoutInflater.from(context).inflate(R.layout.list_waypoints_play_option_row, null);
        }

        // Create listeners
        createListeners(view, position, data);
        // Fill view with proper data
        fillView(view, position, data);

        // Registered only after filling, so the row-click handler and find methods see this view
        // from now on.
        cachedViews.put(data.id, view);
        return view;
    }

    /**
     * Listeners capture this call's position and item; since getView calls this every time, a
     * reused view gets listeners with its current position.
     */
    private void createListeners(View view, final int position, final RideWithMeWaypointOrdered data) {
        final View layoutExtraInfo = view.findViewById(R.id.layoutExtraInfo);
        final LinearLayout layout = view.findViewById(R.id.lytPatternText);
        // On row view click ..
        View.OnClickListener onRowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the extra-info panel; before opening it, time and distance are
                // recomputed on the cached view for this id so the figures are current.
                if (layoutExtraInfo.getVisibility() == View.VISIBLE) {
                    layoutExtraInfo.setVisibility(View.GONE);
                } else {
                    View view = cachedViews.get(data.id);
                    if (view != null) {
                        invalidateTimeAndDistance(view, data, position);
                    } else {
                        Log.d("NavigationActivity3", "WaypointsNavigationAdapter: cannot invalidateTimeAndDistance: " +
                                data.getNameLocalShort() + ",id=" + data.id +
                                ", cachedViews,.size()=" + cachedViews.size());
                        dumpCachedViews();
                    }
                    layoutExtraInfo.setVisibility(View.VISIBLE);
                }
            }
        };
        // The same toggle is attached to the text area, the background image and the colour
        // square.
        layout.setOnClickListener(onRowClick);

        {
            Button btn = (Button) view.findViewById(R.id.btnMore);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WaypointPreviewWindow window = new WaypointPreviewWindow();
                    // The waypoint is set in the shared model before the dialog is shown, which is
                    // how the preview window gets its data.
                    waypointSharedModel.setWaypoint(data);
                    AlertDialogHelper.showDialogFragmentWindow(context_, window, "waypointpreview");
                }
            });
            // The font is read from assets each time listeners are created for a row.
            Typeface face = Typeface.createFromAsset(context_.getAssets(), "fonts/adventpromedium.ttf");
            btn.setTypeface(face);
        }
        // Play audio
        ImageView waypointAudioPlay = (ImageView) view.findViewById(R.id.imgPlayWaypointAudio);
        ImageView waypointAudioPlayBg = (ImageView) view.findViewById(R.id.imgPlayWaypointAudioBg);
        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fuller check, which also covers purchases and partner waypoints, decides
                // playback. A commercial waypoint that cannot play opens its preview, which
                // offers the purchase, and any other waypoint shows a "get closer" message.
                if (canPlayAudioForWaypointEx(data)) {
                    // Only the id and the audio_pl field are passed on, even when the waypoint
                    // qualifies through its English audio.
                    playAudioInterface.playAudioRequest(data.id, data.audio_pl);
                } else {
                    if (data.isCommercial()) {
                        WaypointPreviewWindow window = new WaypointPreviewWindow();
                        waypointSharedModel.setWaypoint(data);
                        AlertDialogHelper.showDialogFragmentWindow(context_, window, "waypointpreview");
                    } else {
                        // Write some error message ..
                        Toast.makeText(getContext(), R.string.get_closer_to_waypoint, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        // The icon and its background circle share one listener so either one starts the same
        // check.
        waypointAudioPlay.setOnClickListener(playListener);
        waypointAudioPlayBg.setOnClickListener(playListener);

        // Link onclick listener for image, the image accessible as image view.
        ImageView imgBackground = (ImageView) view.findViewById(R.id.imgBackgroundImage);
        imgBackground.setOnClickListener(onRowClick);
        // Attach click listener on pattern icon view
        View lytPatternColorDraw = (View) view.findViewById(R.id.lytPatternColorDraw);
        lytPatternColorDraw.setOnClickListener(onRowClick);
        // & on seekBar
        SeekBar seekBar = view.findViewById(R.id.seekbarPlayingProgress);
        // Seek bar values are whole seconds and are multiplied by 1000 for the interface; dragging
        // to 75 shows 01:15 and, on release, seeks to 75000 ms.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags pass an override position; progress set by the timer arrives
                // with fromUser false, and the timer refreshes the label itself.
                if (fromUser) {
                    invalidateWaypointAudioDurationLabel(progress * 1000, data.id);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback is paused while the thumb is held; release then seeks and resumes.
                playAudioInterface.pauseWaypointAudio(data.id, data.audio_pl);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek comes before play so playback resumes at the chosen point.
                playAudioInterface.seekWaypointAudioTo(seekBar.getProgress() * 1000, data.id);
                playAudioInterface.playWaypointAudio(data.id, data.audio_pl);
            }
        });
    }

    /**
     * Sets styling, texts, time and distance, contacts and then the audio panel. The audio state
     * is chosen twice: first from availability alone, then invalidatePurchaseOptions overrides it
     * for commercial waypoints, so the order of these calls matters.
     */
    public void fillView(View view, int position, RideWithMeWaypointOrdered data) {

        // Fill pattern view..
        ConstraintLayout layoutPattern = (ConstraintLayout) view.findViewById(R.id.lytPattern);
        ImageView commercial1 = (ImageView) view.findViewById(R.id.imgCommercialWaypoint);
        ImageView commercial2 = (ImageView) view.findViewById(R.id.imgCommercialWaypoint2);
        ImageView commercial3 = (ImageView) view.findViewById(R.id.imgCommercialWaypoint3);
        ImageView commercial4 = (ImageView) view.findViewById(R.id.imgCommercialWaypoint4);
        // Commercial waypoints get their own background colour and all four badge images; others
        // hide them, which also resets a reused view.
        if (data.isCommercial()) {
            layoutPattern.setBackgroundColor(view.getResources().getColor(R.color.waypoint_commercial_background));
            commercial1.setVisibility(View.VISIBLE);
            commercial2.setVisibility(View.VISIBLE);
            commercial3.setVisibility(View.VISIBLE);
            commercial4.setVisibility(View.VISIBLE);
        } else {
            layoutPattern.setBackgroundColor(view.getResources().getColor(R.color.waypoint_default_background));
            commercial1.setVisibility(View.GONE);
            commercial2.setVisibility(View.GONE);
            commercial3.setVisibility(View.GONE);
            commercial4.setVisibility(View.GONE);
        }
        // Load image into the background image view
        ImageView imgBackground = (ImageView) view.findViewById(R.id.imgBackgroundImage);
        // Loads the 200-size thumbnail, with the route id passed along.
        data.loadImageIntoImageView(imgBackground, getContext(), RideWithMeWaypoint.ThumbsSize.th200, routeId);
        // Attach color to colored square
        View viewColorDraw = (View) view.findViewById(R.id.lytPatternColorDraw);
        int markerColorId = data.getMarkerColor();
        // getMarkerColor yields a colour resource id, resolved to a colour here.
        viewColorDraw.setBackgroundColor(view.getResources().getColor(markerColorId));

        // Header
        TextView txtPlayWaypointAudioActive = (TextView) view.findViewById(R.id.txtPlayWaypointAudioActive);
        // The same name goes into all four header variants, so whichever variant is visible shows
        // it.
        txtPlayWaypointAudioActive.setText(data.getNameLocal());
        TextView txtPlayWaypointAudioNotActive = (TextView) view.findViewById(R.id.txtPlayWaypointAudioNotActive);
        txtPlayWaypointAudioNotActive.setText(data.getNameLocal());
        TextView txtPlayWaypointAudioNoAudio = (TextView) view.findViewById(R.id.txtPlayWaypointAudioNoAudio);
        txtPlayWaypointAudioNoAudio.setText(data.getNameLocal());
        TextView txtPlayWaypointAudioToBePurchased = (TextView) view.findViewById(R.id.txtPlayWaypointAudioToBePurchased);
        txtPlayWaypointAudioToBePurchased.setText(data.getNameLocal());

        // Fill extra info .. bottom
        TextView txtOrder = (TextView) view.findViewById(R.id.txtWaypointIdx);
        // The waypoint's order number is shown as plain decimal text.
        txtOrder.setText(Long.toString(data.order));

        ImageView imgPlayAudio = (ImageView) view.findViewById(R.id.imgPlayWaypointAudioBg);
        // Put proper distance and time information.
        invalidateTimeAndDistance(view, data, position);

        // Contact details
        LinearLayout layoutContactDetails = (LinearLayout) view.findViewById(R.id.layoutContactDetails);
        data.fillContactsLayout(getContext(), layoutContactDetails);

        // The background icon is made visible before the audio state is chosen, because showPlayer
        // hides it for waypoints without audio and a reused view may still carry that.
        imgPlayAudio.setVisibility(View.VISIBLE);
        // Three outcomes: available with audio shows the player; audio present but not yet
        // available shows the "will be available" placeholder; no audio at all goes to showPlayer,
        // which shows the no-audio panel.
        if (canPlayAudioForWaypoint(data)) {
            showPlayer(data, view);
        } else {
            if (data.hasAudioPl() || data.hasAudioEn()) {
                // Waypoint is not available (time), but there is audio ..
                showPlayerPlaceholder(data, view, false);
            } else {
                // Random waypoint don't have audio
                showPlayer(data, view);
            }
        }
        // Runs last so that, for commercial waypoints, purchase state wins over the availability
        // choice above.
        invalidatePurchaseOptions(data, view);
    }

    /**
     * Update view according to actual purchase state of the waypoint.
     */
    private void invalidatePurchaseOptions(RideWithMeWaypointOrdered data, View view) {
        // Informing TextView
        TextView view1 = (TextView) view.findViewById(R.id.txtWaypointAudioProgressDistanceInfo);
        // The distance info text is reset to its placeholder string for every row.
        view1.setText(R.string.km_to_play_placeholder);
        // Non-commercial waypoints keep whatever fillView chose.
        if (data.isCommercial()) {
            // A purchased commercial waypoint shows the player even if it is not in
            // availableToPlay.
            if (mPurchasedWaypoints != null && mPurchasedWaypoints.contains(data.id)) {
                showPlayer(data, view);
            } else {
                showPlayerPlaceholder(data, view, true);
            }
        }
    }

    /**
     * Show waypoint audio is not available; configure according to the purchase state.
     */
    private void showPlayerPlaceholder(RideWithMeWaypointOrdered data, View view,
                                       boolean showPurchaseInfo) {
        // Hide audio
        View layoutWaypointAudioWillBeAvailable = (View) view.findViewById(R.id.layoutWaypointAudioWillBeAvailable);
        View layoutWaypointAudioToBePurchased = (View) view.findViewById(R.id.layoutWaypointAudioToBePurchased);
        View layoutWaypointAudioProgress = (View) view.findViewById(R.id.layoutWaypointAudioProgress);
        View layoutWaypointAudioNoAudio = (View) view.findViewById(R.id.layoutWaypointAudioNoAudio);
        ImageView imgPlayAudio = (ImageView) view.findViewById(R.id.imgPlayWaypointAudio);
        ImageView imgPlayAudioBg = (ImageView) view.findViewById(R.id.imgPlayWaypointAudioBg);
        // True shows the purchase panel, false the "will be available" panel; the progress and
        // no-audio panels are hidden in both cases.
        if (showPurchaseInfo) {
            layoutWaypointAudioWillBeAvailable.setVisibility(View.GONE);
            layoutWaypointAudioToBePurchased.setVisibility(View.VISIBLE);
        } else {
            layoutWaypointAudioWillBeAvailable.setVisibility(View.VISIBLE);
            layoutWaypointAudioToBePurchased.setVisibility(View.GONE);
        }
        layoutWaypointAudioProgress.setVisibility(View.GONE);
        layoutWaypointAudioNoAudio.setVisibility(View.GONE);
        imgPlayAudio.setVisibility(View.VISIBLE);
        // Locked look: accent lock on a white circle, the reverse of the play state's colours.
        imgPlayAudio.setImageResource(R.drawable.lock);
        imgPlayAudio.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        imgPlayAudioBg.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the four audio panels so one of them is visible: progress when the waypoint has either
     * audio, otherwise the no-audio panel.
     */
    private void showPlayer(RideWithMeWaypointOrdered data, View view) {
        View layoutWaypointAudioWillBeAvailable = (View) view.findViewById(R.id.layoutWaypointAudioWillBeAvailable);
        View layoutWaypointAudioToBePurchased = (View) view.findViewById(R.id.layoutWaypointAudioToBePurchased);
        View layoutWaypointAudioProgress = (View) view.findViewById(R.id.layoutWaypointAudioProgress);
        View layoutWaypointAudioNoAudio = (View) view.findViewById(R.id.layoutWaypointAudioNoAudio);
        ImageView imgPlayAudio = (ImageView) view.findViewById(R.id.imgPlayWaypointAudio);
        ImageView imgPlayAudioBg = (ImageView) view.findViewById(R.id.imgPlayWaypointAudioBg);
        // Show the audio controller only if the waypoint has audio
        if (data.hasAudioPl() || data.hasAudioEn()) {
            layoutWaypointAudioProgress.setVisibility(View.VISIBLE);
            layoutWaypointAudioWillBeAvailable.setVisibility(View.GONE);
            layoutWaypointAudioToBePurchased.setVisibility(View.GONE);
            layoutWaypointAudioNoAudio.setVisibility(View.GONE);
            imgPlayAudio.setVisibility(View.VISIBLE);
            imgPlayAudio.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            imgPlayAudio.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            // Play look: white arrow on an accent circle.
            imgPlayAudioBg.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        } else {
            // The background icon hidden here is made visible again by fillView before the next
            // state is chosen.
            layoutWaypointAudioProgress.setVisibility(View.GONE);
            layoutWaypointAudioWillBeAvailable.setVisibility(View.GONE);
            layoutWaypointAudioToBePurchased.setVisibility(View.GONE);
            layoutWaypointAudioNoAudio.setVisibility(View.VISIBLE);
            imgPlayAudio.setVisibility(View.GONE);
            imgPlayAudioBg.setVisibility(View.GONE);
        }
    }

    /**
     * Display-only check from availableToPlay; purchases and partner status are ignored here. A
     * purchased commercial waypoint outside the set gives false, and invalidatePurchaseOptions
     * then shows the player anyway.
     */
    private boolean canPlayAudioForWaypoint(RideWithMeWaypointOrdered waypoint) {
        return (waypoint.hasAudioEn() || waypoint.hasAudioPl()) && availableToPlay.contains(waypoint.id);
    }

    /**
     * Verify if given waypoint is available to play - including purchases case.
     */
    private boolean canPlayAudioForWaypointEx(RideWithMeWaypointOrdered waypoint) {
        // For commercial waypoints only purchase counts; availableToPlay is not consulted, so a
        // commercial waypoint that is not purchased cannot play even when its id is in that set.
        if (waypoint.isCommercial()) {
            return (waypoint.hasAudioEn() || waypoint.hasAudioPl()) && mPurchasedWaypoints != null && mPurchasedWaypoints.contains(waypoint.id);
        } else {
            // Accept also partner waypoints
            return (waypoint.hasAudioEn() || waypoint.hasAudioPl()) &&
                    (availableToPlay.contains(waypoint.id) || isPartnerWaypoint(waypoint));
        }
    }

    /**
     * Partner status comes from the category codes containing "partner"; such non-commercial
     * waypoints play even when missing from availableToPlay.
     */
    private boolean isPartnerWaypoint(RideWithMeWaypointOrdered waypoint) {
        // Fetch from categorycodes
        return waypoint.categorycodes.contains("partner");
    }

    /**
     * The previous item is null at position 0, and also when the item before is an ad slot; e.g.
     * position 3 measures from item 2 to item 3.
     */
    private void invalidateTimeAndDistance(View view, RideWithMeWaypointOrdered data, int position) {
        // Invalidate extra info time and distance information.
        View layoutTimeAndDistance = view.findViewById(R.id.layoutTimeAndDistance);
        // Time and distance is not shown in freeride mode ..
        if (!freeride && mShowTimeAndDistance) {
            layoutTimeAndDistance.setVisibility(View.VISIBLE);
            // Prepare time and distance view ..
            TextView txtTimeTo = (TextView) view.findViewById(R.id.txtTimeTo);
            TextView txtDistanceTo = (TextView) view.findViewById(R.id.txtDistanceTo);
            // Attach distance
            data.fillTimeToDistanceTo(
                    txtTimeTo, txtDistanceTo,
                    // Previous point ..
                    (position == 0 ? null : getItem(position - 1)),
                    getItem(position), directionsInterface);
            // Logs the texts just filled in, read back from the two views.
            Log.d("NavigationActivity3", "WaypointsNavigationAdapter: invalidateTimeAndDistance: " +
                    data.getNameLocalShort() + ": " + txtTimeTo.getText().toString() +
                    " , " + txtDistanceTo.getText().toString() + ", position=" + position);
        } else {
            layoutTimeAndDistance.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids are reported only on SDK levels below 21.
        return Build.VERSION.SDK_INT < 21;
    }

    /**
     * Replaces the set used by both play checks; rows already filled keep their state until they
     * are rebound.
     */
    public void setExecutedWaypointsIDS(HashSet<String> executed) {
        this.availableToPlay = executed;
    }

    /**
     * Verify if play is available for given waypoint.
     */
    public boolean availableToPlayForWaypoint(String markedwaypoint) {
        // Checks only the availability set, not purchases or partner status.
        return availableToPlay.contains(markedwaypoint);
    }

    public void addAvailableToPlayForWaypoint(String markedwaypoint) {
        // Adds into the set object currently held, so a set shared with the caller changes for
        // both.
        availableToPlay.add(markedwaypoint);
    }

    /**
     * Uses the constructor's index, so it returns -1 for ids that were not in the initial list.
     */
    public int findPositionOfWaypoint(String markedwaypoint) {
        if (waypoint2position.containsKey(markedwaypoint)) {
            return waypoint2position.get(markedwaypoint);
        } else {
            return -1;
        }
    }

    public String getWaypointId(int position) {
        // Returns null for any position outside 0 to getCount() - 1.
        if (position >= 0 && position < getCount()) {
            return getItem(position).id;
        }
        return null;
    }

    /**
     * Each find method returns null when the waypoint has no cached row, that is before getView
     * has run for it or after clearCachedViews.
     */
    public SeekBar findSeekBarForWaypoint(String waypointid) {
        View view = cachedViews.get(waypointid);
        if (view == null) {
            return null;
        }
        return view.findViewById(R.id.seekbarPlayingProgress);
    }

    public ImageView findPlayPauseImageForWaypoint(String waypointid) {
        View view = cachedViews.get(waypointid);
        if (view == null) {
            return null;
        }
        return view.findViewById(R.id.imgPlayWaypointAudio);
    }

    public TextView findDurationTextViewForWaypoint(String waypointid) {
        View view = cachedViews.get(waypointid);
        if (view == null) {
            return null;
        }
        return view.findViewById(R.id.txtWaypointAudioDuration);
    }

    /**
     * Sync up with starting play ...
     */
    public void prepareWaypointAudioViewForPlaying(final String waypointid) {
        // The progress timer starts and the pause icon is set only when the row exists; otherwise
        // nothing happens here.
        ImageView imgPlay = findPlayPauseImageForWaypoint(waypointid);
        if (imgPlay != null) {
            // Change image to pause
            prepareWaypointMediaProgressListener(waypointid);
            imgPlay.setImageResource(R.drawable.ic_pause_black_24dp);
        }
    }

    public void prepareWaypointAudioViewForPausing(final String waypointId) {
        // Stopping the timer first keeps a late tick from setting the pause icon again after the
        // play icon is set.
        waypointMediaProgressCancelTimer(waypointId);
        ImageView imgPlay = findPlayPauseImageForWaypoint(waypointId);
        if (imgPlay != null) {
            imgPlay.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
    }

    private void prepareWaypointMediaProgressListener(final String waypointid) {
        // Duration is read once when the timer starts; every tick uses this value for the seek bar
        // max.
        final int duration = playAudioInterface.waypointAudioDuration();
        // Cancels whatever timer is running, even one for another waypoint, and sets this
        // waypoint's icon to play; the first tick turns it back to pause.
        waypointMediaProgressCancelTimer(waypointid);
        // Refresh the progress once a second on the UI thread
        mTimerWaypoint = new Timer();
        // First tick runs at once and then every 1000 ms; TimerTask runs off the main thread, so
        // view work is posted with runOnUiThread.
        mTimerWaypoint.scheduleAtFixedRate(new TimerTask() {
            // These fields live in the timer's task, so they carry over from one tick to the
            // next: the max is set once and the pause icon only while the position advances.
            private boolean maxset = false;
            private int previousPosition = -1;

            @Override
            public void run() {
                context_.runOnUiThread(new Runnable() {
                    public void run() {
                        // The position comes from the single player behind the interface, not from
                        // this waypoint id.
                        int actual = playAudioInterface.waypointAudioCurrentPosition();
                        SeekBar seekBar = findSeekBarForWaypoint(waypointid);
                        if (seekBar != null) {
                            // Set progress bar max to the duration
                            if (!maxset) {
                                // Max is set in whole seconds once per timer; 183500 ms gives 183.
                                seekBar.setMax(duration / 1000);
                            }
                            maxset = true;
                            seekBar.setProgress(actual / 1000);
                        }
                        // Null override makes the label read the live position from the interface.
                        invalidateWaypointAudioDurationLabel(null, waypointid);
                        // Reset play button if is playing (should not be needed!)
                        if (previousPosition != actual) {
                            // The pause icon is set only on ticks where the position has moved
                            // since the last tick.
                            ImageView imageView = findPlayPauseImageForWaypoint(waypointid);
                            if (imageView != null) {
                                imageView.setImageResource(R.drawable.ic_pause_black_24dp);
                            }
                        }
                        previousPosition = actual;
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * A cancelled Timer cannot schedule again, which is why the play path always creates a new
     * one.
     */
    private void waypointMediaProgressCancelTimer(String waypointid) {
        if (mTimerWaypoint != null) {
            mTimerWaypoint.cancel();
            mTimerWaypoint.purge();
        }
        // Change image to play
        ImageView imgPlay = findPlayPauseImageForWaypoint(waypointid);
        if (imgPlay != null) {
            imgPlay.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
    }

    /**
     * Formats "mm:ss - mm:ss" as elapsed then total; actual 75000 and total 183500 give "01:15 -
     * 03:03". Minutes are not wrapped at 60, so 3725000 ms shows 62:05.
     */
    public void invalidateWaypointAudioDurationLabel(Integer position, String waypointid) {
        TextView duration = findDurationTextViewForWaypoint(waypointid);
        if (duration == null) {
            return;
        }
        // With no bound service both times show as zero.
        if (!playAudioInterface.boundedToService()) {
            // No service binded?
            duration.setText("00:00 - 00:00");
            return;
        }
        int total = playAudioInterface.waypointAudioDuration();
        int actual = playAudioInterface.waypointAudioCurrentPosition();
        // Use Override if available ...
        if (position != null) {
            // A non-null position is in milliseconds, taken from a seek bar drag, and replaces the
            // player's own position.
            actual = position.intValue();
        }
        // Zero or negative duration shows zeros and skips the format.
        if (total <= 0) {
            // No duration info?
            duration.setText("00:00 - 00:00");
            return;
        }
        duration.setText(String.format("%02d:%02d - %02d:%02d", (actual / 1000) / 60, (actual / 1000) % 60,
                (total / 1000) / 60, (total / 1000) % 60));
    }

    public boolean isAds(int position) {
        // A null item marks an ad slot.
        return getItem(position) == null;
    }

    /**
     * Detaches each cached row from the given group and empties the map, so the next getView
     * inflates fresh rows and the find methods return null until then.
     */
    public void clearCachedViews(ViewGroup listOfWaypoints) {
        for (Map.Entry<String, View> entry : cachedViews.entrySet()) {
            listOfWaypoints.removeView(entry.getValue());
        }
        cachedViews.clear();
    }

    /**
     * Debug listing such as "0=>name;1=>ADS;", with null items shown as ADS.
     */
    public String returnItemsAsString() {
        int count = getCount();
        StringBuilder sbuf = new StringBuilder();
        for (int index = 0; index < count; index++) {
            if (getItem(index) == null) {
                sbuf.append(index + "=>" + "ADS" + ";");
            } else {
                sbuf.append(index + "=>" + getItem(index).getNameLocalShort() + ";");
            }
        }
        return sbuf.toString();
    }

    /**
     * Returns the first pooled ad view that has no parent; only when all are attached is a new one
     * inflated and added. Nothing in this adapter removes views from the pool.
     */
    public View getAdsView(final Context context) {
        for (View view : mCachedAdsViews) {
            if (view.getParent() == null) {
                return view;
            }
        }
        LayoutInflater mInflater = LayoutInflater.from(context);
        final View view = mInflater.inflate(R.layout.list_item_waypoint_ads2, null);
        final AdView adView = (AdView) view.findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The ad request is posted on the view's queue to load 400 ms later.
        adView.postDelayed(new Runnable() {
            @Override
            public void run() {
                adView.loadAd(adRequest);
            }
        }, 400);
        mCachedAdsViews.add(view);
        return view;
    }

    /**
     * Release ads views from the parent.
     */
    public void releaseAdsViews(ViewGroup listOfWaypoints) {
        // The views are detached but stay in this adapter's pool, where getAdsView can reuse them.
        for (View view : mCachedAdsViews) {
            listOfWaypoints.removeView(view);
        }
    }

    /**
     * Counts pooled views with no parent as available; 3 pooled with 1 attached gives "size=3,
     * availabe=2 , used=1".
     */
    public String debugAdsInfo() {
        String ret = "size=" + mCachedAdsViews.size();
        int used = 0;
        int available = 0;
        for (View view : mCachedAdsViews) {
            if (view.getParent() == null) {
                available++;
            } else {
                used++;
            }
        }
        ret = ret + ", availabe=" + available + " , used=" + used;
        return ret;
    }

    private void dumpCachedViews() {
    }
}
