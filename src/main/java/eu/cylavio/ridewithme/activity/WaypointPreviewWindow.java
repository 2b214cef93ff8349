/*
 * Shows one waypoint in a full-screen dialog: image, texts, tags, categories, contacts, a map
 * marker, visit history, an audio player and an in-app purchase button. The waypoint arrives later
 * through an activity-scoped view model observed in onCreate, while the views, map and billing
 * client are set up in onCreateView. The map or the billing connection may be ready before the
 * waypoint, so two flags defer their work until the waypoint is known. invalidateCommercialPart
 * picks which of the audio player, the locked-audio panel and the purchase panel are visible,
 * based on visit history, the partner category and mPurchased. Audio loads on first play, then
 * runs under audio focus with a one-second timer driving the seek bar and time label.
 */
package eu.cylavio.ridewithme.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Joiner;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.CategoryHelper;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.common.WaypointPreviewSharedViewModel;
import eu.cylavio.ridewithme.databases.MyWaypointsHistoryDatabase;
import eu.cylavio.ridewithme.helpers.AudioHelper;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.helpers.UIUtils;
import eu.cylavio.ridewithme.tasks.NavigationStartTask;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The dialog itself holds the view references, the waypoint, the lazily created MediaPlayer and
 * the billing state, and shares them across its lifecycle callbacks, listeners and async
 * callbacks.
 */
public class WaypointPreviewWindow extends DialogFragment {
    private static final String TAG = "WaypointPreviewWindow";
    /**
     * View references are bound once in onCreateView and read by FillMe, invalidateCommercialPart
     * and the audio callbacks.
     */
    private ImageView imgBigImage, imgPlayInvitation, imgPlayInvitationBg, imgPlayLocked, imgPlayLockedBg, imgNavigation, imgNavigationBg;
    private TextView txtHeadline, txtDescription, txtCategories, txtTags, txtDescriptionReference, txtInvitationAudioDuration, txtNotVisitedYet, txtDescriptionPurchaseInfo, txtVisitedStatus, txtDriveCloserOrPurchaseToPlay;
    private LinearLayout layoutExtraInfo, layoutContactDetails;
    private View layoutInvitationAudio, layoutInvitationUnlockAudio, frameProgressPlay, frameButtonPlay, layoutPurchase;
    private SeekBar seekInvitationAudio;
    private Button btnClose, btnPurchase;


    /**
     * Null until the shared view model delivers a value; FillMe and CheckPurchasesAndFetchPrices
     * do nothing while it is null.
     */
    private RideWithMeWaypoint mWaypoint;
    /**
     * Created only in createWaypointAudioPlayer and set back to null by releaseAudioPlayer, so
     * most audio paths check it for null first.
     */
    private MediaPlayer mLocalMediaPlayer;
    /**
     * Replaced by a new Timer on each start of playback, because a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer mTimerInvitation;
    /**
     * Saved state kept from onCreate so onCreateView can pass it to MapView.onCreate.
     */
    private Bundle mBundle;
    private AudioManager mAudioManager;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * mPurchased is only ever set to true, by checkPurchases or by the purchase listener.
     * mPlayOnAudioFocus records that a transient focus loss paused playback, so the next gain
     * resumes it.
     */
    private boolean mPurchased = false, mPlayOnAudioFocus = false;
    /**
     * A permanent loss pauses playback with no resume. A transient loss pauses it and marks it for
     * resume. A duckable loss lowers the volume through AudioHelper. A gain either resumes or
     * restores the volume.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.v(TAG, "onAudioFocusChange: " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                // No gain follows a permanent loss, so focus is released and the resume flag is
                // cleared, leaving playback paused until the user presses play.
                mAudioManager.abandonAudioFocus(afChangeListener);

                mPlayOnAudioFocus = false;
                mediaPlayerPause();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // The flag is set only if audio was actually playing, so a player the user had
                // paused is not started by the next gain.
                if (isPlaying()) {
                    mPlayOnAudioFocus = true;
                    mediaPlayerPause();
                }
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                AudioHelper.setVolumeDuck(mLocalMediaPlayer, mAudioManager);
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Example: a phone call causes a transient loss while playing, so the flag becomes
                // true and playback pauses; when the call ends, the gain restarts playback. If
                // only ducking happened, the player is still playing and just gets its normal
                // volume back.
                if (mPlayOnAudioFocus && !isPlaying()) {
                    mediaPlayerPlay();
                }
                else if (isPlaying()) {
                    AudioHelper.setVolumeNormal(mLocalMediaPlayer);
                }
                // Cleared on every gain so that a later gain cannot resume playback that the user
                // stopped.
                mPlayOnAudioFocus = false;
            }
        }
    };
    /**
     * Null-safe pause, used by the focus listener.
     */
    private void mediaPlayerPause() {
        if(mLocalMediaPlayer != null) {
            mLocalMediaPlayer.pause();
        }
    }
    public boolean isPlaying() {
        return mLocalMediaPlayer != null && mLocalMediaPlayer.isPlaying();
    }
    /**
     * Reached only from the gain branch, after a transient loss set the flag while the player
     * existed and was playing.
     */
    private void mediaPlayerPlay() {
        mLocalMediaPlayer.start();
    }


    /**
     * Set in onMapReady; FillMe uses it when the map became ready before the waypoint.
     */
    private GoogleMap mGoogleMap;
    /**
     * True when onMapReady ran with no waypoint yet, so FillMe adds the marker and moves the
     * camera later.
     */
    private boolean mInitMapOnceDataIsReady = false;
    /**
     * True when billing connected before the waypoint arrived, so the view model observer runs the
     * purchase and price checks.
     */
    private boolean mCheckPricesOnceWaypointsIsSet = false;

    /**
     * Scoped to the hosting activity, so a waypoint posted there reaches this dialog.
     */
    private WaypointPreviewSharedViewModel waypointSharedModel;
    private BillingClient mBillingClient;
    /**
     * Null until fetchInAppPrices gets a successful, non-empty reply; processPurchase returns
     * early while it is null.
     */
    private List<SkuDetails> m_skuDetailsList = null;


    /**
     * Formats the last-visit time as year-month-day hour:minute next to the relative "ago" text.
     */
    static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained from the application context rather than the dialog's activity.
        mAudioManager = (AudioManager) MyApplication.context.getSystemService(Context.AUDIO_SERVICE);

        waypointSharedModel = ViewModelProviders.of(getActivity()).get(WaypointPreviewSharedViewModel.class);

        // Bound to this fragment's lifecycle, so each new waypoint refills the views while the
        // dialog is active. The purchase and price checks run here only if the billing connection
        // finished first.
        waypointSharedModel.getWaypoint().observe(this, new Observer<RideWithMeWaypoint>() {
            @Override
            public void onChanged(RideWithMeWaypoint waypoint) {
                mWaypoint = waypoint;
                FillMe();

                if(mCheckPricesOnceWaypointsIsSet) {
                    CheckPurchasesAndFetchPrices();
                }
            }
        });

        // Only stored here; the MapView is created in onCreateView.
        mBundle = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume so the dialog window fills the screen in both dimensions. The
        // cast holds because a window's attributes are WindowManager.LayoutParams.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.preview_waypoint_layout, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Window features must be requested before content is added, which is why this happens
        // here, before the dialog installs the returned view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        imgBigImage = (ImageView) v.findViewById(R.id.imgBigImage);

        txtHeadline = (TextView) v.findViewById(R.id.txtHeadline);
        txtDescription = (TextView) v.findViewById(R.id.txtDescription);
        txtDescriptionReference = (TextView) v.findViewById(R.id.txtDescriptionReference);

        txtCategories = (TextView) v.findViewById(R.id.txtCategories);
        txtTags = (TextView) v.findViewById(R.id.txtTags);

        layoutExtraInfo = (LinearLayout) v.findViewById(R.id.layoutExtraInfo);
        layoutContactDetails = (LinearLayout) v.findViewById(R.id.layoutContactDetails);

        txtNotVisitedYet = (TextView) v.findViewById(R.id.txtNotVisitedYet);
        txtDescriptionPurchaseInfo = (TextView) v.findViewById(R.id.txtDescriptionPurchaseInfo);
        layoutInvitationAudio =  v.findViewById(R.id.layoutInvitationAudio);
        layoutInvitationUnlockAudio =  v.findViewById(R.id.layoutInvitationUnlockAudio);
        seekInvitationAudio = (SeekBar) v.findViewById(R.id.seekInvitationAudio);
        txtInvitationAudioDuration = (TextView) v.findViewById(R.id.txtInvitationAudioDuration);
        imgPlayInvitationBg = (ImageView) v.findViewById(R.id.imgPlayInvitationBg);
        imgPlayInvitation = (ImageView) v.findViewById(R.id.imgPlayInvitation);
        btnPurchase = (Button) v.findViewById(R.id.btnPurchase);
        layoutPurchase = (View) v.findViewById(R.id.layoutPurchase);
        txtVisitedStatus = (TextView) v.findViewById(R.id.txtVisitedStatus);
        frameProgressPlay = v.findViewById(R.id.frameProgressPlay);
        frameButtonPlay = v.findViewById(R.id.frameButtonPlay);

        imgPlayLockedBg = (ImageView) v.findViewById(R.id.imgPlayLockedBg);
        imgPlayLocked = (ImageView) v.findViewById(R.id.imgPlayLocked);
        txtDriveCloserOrPurchaseToPlay = (TextView) v.findViewById(R.id.txtDriveCloserOrPurchaseToPlay);

        // Starts the billing flow; the result arrives through the PurchasesUpdatedListener built
        // below.
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processPurchase();
            }
        });

        // Tapping the locked audio icon explains why it is locked: an unpurchased commercial
        // waypoint asks for a purchase, and every other case asks the user to get closer.
        imgPlayLockedBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mWaypoint.isCommercial()) {
                    if(mPurchased) {
                        Toast.makeText(getContext(), R.string.get_closer_to_waypoint, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getContext(), R.string.purchase_to_play_waypoint, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getContext(), R.string.get_closer_to_waypoint, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The foreground icon shows the same messages as its background, so taps on either part
        // behave the same.
        imgPlayLocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mWaypoint.isCommercial()) {
                    if(mPurchased) {
                        Toast.makeText(getContext(), R.string.get_closer_to_waypoint, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getContext(), R.string.purchase_to_play_waypoint, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getContext(), R.string.get_closer_to_waypoint, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Logs an analytics event with the waypoint id and local name, then hands the waypoint's
        // maps URI to whichever app handles ACTION_VIEW for it.
        View.OnClickListener navigationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("id", mWaypoint.id);
                bundle.putString("name", mWaypoint.getNameLocal());
                mFirebaseAnalytics.logEvent("google_navigation_wpoint_started", bundle);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWaypoint.generateGoogleMapsUri()));
                startActivity(intent);
            }
        };

        imgNavigationBg = (ImageView) v.findViewById(R.id.imgNavigationBg);
        imgNavigation = (ImageView) v.findViewById(R.id.imgNavigation);
        imgNavigationBg.setOnClickListener(navigationClickListener);
        imgNavigation.setOnClickListener(navigationClickListener);

        // Gets the MapView from the XML layout and creates it
        MapView mapView = (MapView) v.findViewById(R.id.mapView);
        // The Maps SDK is initialised before the MapView is created, and the MapView gets its
        // create and resume lifecycle calls here by hand.
        MapsInitializer.initialize(getContext());
        mapView.onCreate(mBundle);

        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.onResume();
        // The map arrives asynchronously; without a waypoint there is nothing to mark yet, so the
        // flag defers that work to FillMe.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                if(mWaypoint == null) {
                    mInitMapOnceDataIsReady = true;
                }
                else {
                    ZoomMapToLocation(googleMap);
                }

            }
        });

        btnClose = (Button) v.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The title font is loaded from the app's assets each time the view is created.
        Typeface typefaceTitle = Typeface.createFromAsset(getContext().getAssets(), "fonts/salaryma.ttf");
        btnClose.setTypeface(typefaceTitle);

        // Purchase results from a billing flow land here. Only items in the PURCHASED state count,
        // so pending ones are skipped. For each remaining item, its first SKU is compared with
        // both waypoint identifiers, and a match unlocks the commercial content.
        mBillingClient = BillingClient.newBuilder(getContext())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                // An item with no SKUs is compared as an empty string.
                                String podductId = "";
                                if(!purchase.getSkus().isEmpty()) {
                                    podductId = purchase.getSkus().get(0);
                                }

                                // Elsewhere the identifier takes
                                // MyApplication.isPremiumSubscriptionPurchased(), so both variants
                                // are checked and a purchase made under either premium status
                                // unlocks the waypoint.
                                if (podductId.equals(mWaypoint.getenerateInAppIdentifier(false))) {
                                    mPurchased = true;
                                    invalidateCommercialPart();
                                }
                                if (podductId.equals(mWaypoint.getenerateInAppIdentifier(true))) {
                                    mPurchased = true;
                                    invalidateCommercialPart();
                                }
                            }
                        }
                    }
                }).enablePendingPurchases().build();
        // The connection completes asynchronously. If the waypoint is still missing, the checks
        // are deferred to the view model observer.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    if(mWaypoint == null) {
                        mCheckPricesOnceWaypointsIsSet = true;
                    }
                    else {
                        CheckPurchasesAndFetchPrices();
                    }


                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Returns at once while no waypoint has arrived; otherwise fills the newly inflated views
        // from the current one.
        FillMe();

        return v;
    }

    /**
     * Ownership matters only for commercial waypoints, but prices are fetched for any waypoint
     * that is set.
     */
    private void CheckPurchasesAndFetchPrices() {
        if(mWaypoint != null && mWaypoint.isCommercial()) {
            checkPurchases();
        }

        if(mWaypoint != null) {
            fetchInAppPrices();
        }
    }

    /**
     * Adds a marker titled with the local name and enables zoom controls. It then jumps, without
     * animation, to a top-down camera at zoom 16 centred on the waypoint.
     */
    private void ZoomMapToLocation(GoogleMap googleMap) {
        LatLng waypointLocation = mWaypoint.location;
        googleMap.addMarker(new MarkerOptions().position(waypointLocation).title(mWaypoint.getNameLocal()));
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(waypointLocation)      // Sets the center of the map to the waypoint location
                .zoom(16)                   // Sets the zoom
                .tilt(0)                   // Sets the tilt of the camera
                .build();                   // Creates a CameraPosition from the builder
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Copies the current waypoint into every view, refreshes the commercial and audio panels, and
     * finishes map setup if the map was waiting for data.
     */
    private void FillMe() {
        if(mWaypoint == null) {
            return;
        }

        // Logged on every fill of a commercial waypoint, so each new value from the view model
        // counts as another open.
        if(mWaypoint.isCommercial()) {
            Bundle bundle = new Bundle();
            bundle.putString("id", mWaypoint.id);
            bundle.putString("name", mWaypoint.getNameLocal());
            mFirebaseAnalytics.logEvent("rwm_commrcl_wp_open", bundle);
        }

        mWaypoint.loadImageIntoImageView(imgBigImage, getContext(), RideWithMeWaypoint.ThumbsSize.FULL, null);

        txtHeadline.setText(mWaypoint.getNameLocal());
        RideWithMeWaypoint.DescriptionElements descriptionLocal = mWaypoint.getDescriptionLocal();
        // The reference line is shown only when the description carries one, so a plain
        // description leaves no empty gap.
        if (descriptionLocal.ref != null) {
            txtDescriptionReference.setVisibility(View.VISIBLE);
            txtDescriptionReference.setText(descriptionLocal.ref);
        }
        else {
            txtDescriptionReference.setVisibility(View.GONE);
        }
        txtDescription.setText(descriptionLocal.desc);
        if(mWaypoint.hasTags()) {
            // Example: tags ["bike", "lake"] become "#bike #lake".
            txtTags.setText("#" + Joiner.on(" #").join(mWaypoint.getTags()));
        }
        else {
            txtTags.setText("");
        }

        if(mWaypoint.hasCategories()) {
            // Example: categories ["food", "view"] become "food ,view"; the text colour comes from
            // the first category only.
            txtCategories.setText(Joiner.on(" ,").join(mWaypoint.getCategories()));
            txtCategories.setTextColor(getContext().getResources().getColor(CategoryHelper.colorForCategory(mWaypoint.getCategories().get(0))));
        }
        else {
            txtCategories.setText("");
        }
        mWaypoint.fillContactsLayout(getContext(), layoutContactDetails);

        // The panels depend on the waypoint's audio, commercial flag and visit history, so they
        // are recomputed with every new waypoint.
        invalidateCommercialPart();

        if(mInitMapOnceDataIsReady) {
            ZoomMapToLocation(mGoogleMap);
        }
    }


    /**
     * purge drops the cancelled tasks from the timer's queue; after cancel the Timer cannot
     * schedule again.
     */
    private void invitationMediaProgressCancelTimer() {
        if (mTimerInvitation != null) {
            mTimerInvitation.cancel();
            mTimerInvitation.purge();
        }
    }
    /**
     * The seek bar counts whole seconds. For example, a duration of 95,400 ms gives a max of 95,
     * and a 400 ms clip gives 0, which is raised to 1 so the bar keeps a usable range.
     */
    private void prepareInvitationMediaProgressListener(SeekBar seekBar) {
        if (mLocalMediaPlayer == null)
            return;

        int duration = mLocalMediaPlayer.getDuration() / 1000;
        duration = Math.max(1, duration);

        seekBar.setMax(duration);
        invitationMediaProgressCancelTimer();
        mTimerInvitation = new Timer();
        // Ticks start immediately and repeat every 1000 ms on the timer's own thread, so each view
        // update is posted to the UI thread.
        mTimerInvitation.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (mLocalMediaPlayer != null) {
                            int currentPosition = mLocalMediaPlayer.getCurrentPosition();
                            // Example: a position of 12,750 ms puts the bar at 12; the label is
                            // redrawn from the player's own position.
                            seekBar.setProgress(currentPosition / 1000);
                            invalidateInvitationDurationLabel(null);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Shows the visit status and decides which audio and purchase panels are visible. Visit
     * history is checked first, and the commercial rules then override it. Example: a visited,
     * unpurchased commercial waypoint with audio first gets the player, then has it hidden and the
     * locked panel shown.
     */
    private void invalidateCommercialPart() {
        MyWaypointsHistoryDatabase db = new MyWaypointsHistoryDatabase(getContext());
        List<MyWaypointsHistoryDatabase.HistoryRecord> historyItems = db.getAllByWaypointId(mWaypoint.id, -1);
        if(!historyItems.isEmpty()) {
            // lasttime is treated as seconds; multiplying by 1000L makes the product a long
            // millisecond value, so large timestamps do not overflow int.
            String ago = GeoHelper.generateAgo(getContext(), historyItems.get(0).lasttime*1000L);
            txtNotVisitedYet.setText(ago + " (" + df.format(new Date(historyItems.get(0).lasttime *1000L)) + ")");

            txtVisitedStatus.setText(R.string.text_visited);

            // Once visited, a waypoint with audio gets a working player, and one without audio
            // hides both audio panels.
            if(mWaypoint.hasAudioPl()) {
                showAudioPlayer();
            }
            else {
                layoutInvitationAudio.setVisibility(View.GONE);
                layoutInvitationUnlockAudio.setVisibility(View.GONE);
            }
        }
        else {
            txtVisitedStatus.setText(R.string.text_not_visited);

            // An unvisited waypoint keeps its audio locked unless it is a partner waypoint.
            if (mWaypoint.hasAudioPl()) {
                if(isPartnerWaypoint()) {
                    showAudioPlayer();
                }
                else {
                    layoutInvitationAudio.setVisibility(View.GONE);
                    layoutInvitationUnlockAudio.setVisibility(View.VISIBLE);
                }
            }
            else {
                layoutInvitationAudio.setVisibility(View.GONE);
                layoutInvitationUnlockAudio.setVisibility(View.GONE);
            }
        }


        // These settings run last, so they override the visibilities set above for commercial
        // waypoints.
        if(mWaypoint.isCommercial()) {
            if(mPurchased) {
                // A purchase restores the full local description in place of the teaser set for
                // unpurchased waypoints.
                txtDescription.setText(mWaypoint.getDescriptionLocal().desc);
                layoutPurchase.setVisibility(View.GONE);

                if(mWaypoint.hasAudioPl()) {
                    layoutInvitationAudio.setVisibility(View.VISIBLE);
                    layoutInvitationUnlockAudio.setVisibility(View.GONE);
                }
            }
            else {
                // Until purchased, the teaser description, the purchase panel and the locked-audio
                // panel are shown, and the player is hidden even after a visit.
                txtDescription.setText(mWaypoint.getDescriptionNotPurchasedLocal());
                layoutPurchase.setVisibility(View.VISIBLE);
                txtDriveCloserOrPurchaseToPlay.setText(R.string.purchase_to_play);

                layoutInvitationAudio.setVisibility(View.GONE);
                layoutInvitationUnlockAudio.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Non-commercial waypoints never show the purchase panel.
            layoutPurchase.setVisibility(View.GONE);
        }
    }

    /**
     * Partner waypoints, those whose categorycodes contains "partner", get the player before any
     * visit.
     */
    private boolean isPartnerWaypoint() {
        return mWaypoint.categorycodes.contains("partner");
    }

    /**
     * Makes the player panel visible and wires the shared player controls from UIUtils to this
     * dialog's MediaPlayer, focus handling and timer.
     */
    private void showAudioPlayer() {

        layoutInvitationAudio.setVisibility(View.VISIBLE);
        layoutInvitationUnlockAudio.setVisibility(View.GONE);

        UIUtils.setupAudioPlayer(getContext(), seekInvitationAudio, txtInvitationAudioDuration, imgPlayInvitationBg, imgPlayInvitation, false, new UIUtils.AudioPlayerBasicInterface() {
            @Override
            public void invalidateInvitationDurationLabel(Integer mediaPlayerPosition) {
                WaypointPreviewWindow.this.invalidateInvitationDurationLabel(mediaPlayerPosition);
            }

            @Override
            public void pauseInvitationAudio() {
                // Pausing releases audio focus, stops the progress timer and switches the icon
                // back to play, so it is a no-op when nothing is playing.
                if(mLocalMediaPlayer != null && mLocalMediaPlayer.isPlaying()) {
                    mAudioManager.abandonAudioFocus(afChangeListener);
                    mLocalMediaPlayer.pause();
                    invitationMediaProgressCancelTimer();
                    imgPlayInvitation.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
            }
            @Override
            public void playStopInvitationAudio() {
                if(mLocalMediaPlayer != null) {
                    if(mLocalMediaPlayer != null && mLocalMediaPlayer.isPlaying()) {
                        pauseInvitationAudio();
                    }
                    else {
                        playInvitationAudio(null);
                    }
                }
                else {
                    RideWithMeRoute mRoute = new RideWithMeRoute();
                    mRoute.id = "preview";

                    RideWithMeWaypointOrdered wpo = new RideWithMeWaypointOrdered();
                    wpo.updateBy(mWaypoint);
                    mRoute.addWaypoint(wpo, null);

                    frameProgressPlay.setVisibility(View.VISIBLE);
                    frameButtonPlay.setVisibility(View.GONE);

                    new NavigationStartTask(getActivity(), getContext(), mRoute, false, RouteNavigationService.RouteMode.bicycling, false, new NavigationStartTask.NavigationStartTaskListener() {
                        @Override
                        public void manageButtonsVisibility(boolean afterLoaded) {
                            frameProgressPlay.setVisibility(View.GONE);
                            frameButtonPlay.setVisibility(View.VISIBLE);

                            // The file is looked up under the cache directory in a folder named
                            // after the route id, here "preview". If it is missing, only an error
                            // is logged and no player exists, so playInvitationAudio does nothing.
                            createWaypointAudioPlayer(mRoute.id, mWaypoint.id, mWaypoint.audio_pl);
                            // Position 0 is passed explicitly so the label reads from the start
                            // before the player reports a position.
                            invalidateInvitationDurationLabel(0);
                            playInvitationAudio(0);
                        }

                        @Override
                        public void showCacheDownloadProgress(boolean show) {
                        }

                        @Override
                        public void setPreparationProgress(int action, String extraData) {}
                    }).execute();
                }
            }

            @Override
            public void playInvitationAudio(Integer mediaPlayerPosition) {
                if(mLocalMediaPlayer != null) {
                    if(mediaPlayerPosition != null) {
                        mLocalMediaPlayer.seekTo(mediaPlayerPosition);
                    }

                    // Request audio focus for playback
                    int result = mAudioManager.requestAudioFocus(afChangeListener,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request transient focus.
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    Log.v(TAG, "mediaPlayerStartWithFocus: focusResult=" + result);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        prepareInvitationMediaProgressListener(seekInvitationAudio);
                        mLocalMediaPlayer.start();
                        imgPlayInvitation.setImageResource(R.drawable.ic_pause_black_24dp);
                    }
                }
            }
        });
    }

    /**
     * Logs the start for commercial waypoints, then returns if prices have not been fetched yet.
     * Otherwise it picks the SKU matching the current premium status and launches the billing
     * flow; the purchase result itself comes back through the PurchasesUpdatedListener.
     */
    private void processPurchase() {
        if(mWaypoint.isCommercial()) {
            Bundle bundle = new Bundle();
            bundle.putString("id", mWaypoint.id);
            bundle.putString("name", mWaypoint.getNameLocal());
            mFirebaseAnalytics.logEvent("rwm_commrcl_wp_purchase_start", bundle);
        }

        if(m_skuDetailsList == null) {
            return;
        }
        SkuDetails skuDetails = null;
        for(SkuDetails details : m_skuDetailsList) {
            if(details.getSku().equals(mWaypoint.getenerateInAppIdentifier(MyApplication.isPremiumSubscriptionPurchased()))) {
                skuDetails = details;
                break;
            }
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingResult responseCode = mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
        if(responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // OK
        }
        else {
            // A launch that does not return OK shows an error dialog and, for commercial
            // waypoints, logs a failure event.
            AlertDialogHelper.showInformationMessage(getContext(), getContext().getString(R.string.text_error), getContext().getString(R.string.cannot_start_purchase_dialog_message));
            if(mWaypoint.isCommercial()) {
                Bundle bundle = new Bundle();
                bundle.putString("id", mWaypoint.id);
                bundle.putString("name", mWaypoint.getNameLocal());
                mFirebaseAnalytics.logEvent("rwm_commrcl_wp_purchase_failed", bundle);
            }
        }
    }

    /**
     * Opens the file at cacheDir/routeId/filename as a MediaPlayer on the music stream. Any older
     * player is released before the field is replaced. Completion releases the player, so the next
     * play tap reloads it through NavigationStartTask.
     */
    private void createWaypointAudioPlayer(String routeId, String waypointId, String filename) {
        // Returns when the fragment is detached, since both the cache directory and
        // MediaPlayer.create need a context.
        if(getContext() == null) return;

        File waypointFile = new File(getContext().getCacheDir() + "/" + routeId + "/", filename);
        if(waypointFile.exists()) {
            Uri audio_uri = Uri.fromFile(waypointFile);
            if(mLocalMediaPlayer != null) mLocalMediaPlayer.release();
            mLocalMediaPlayer = MediaPlayer.create(getContext(), audio_uri);
            // MediaPlayer.create returns null for a file it cannot decode, and the field then
            // stays null.
            if(mLocalMediaPlayer == null) return; // a file that cannot be decoded
            mLocalMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mLocalMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    releaseAudioPlayer();
                }
            });
        }
        else {
            Log.e(TAG, "file doesn't exist: " + waypointFile.getPath());
        }


        // Prepare errors are only printed; the player stays assigned.
        try {
            if(mLocalMediaPlayer != null) mLocalMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseAudioPlayer();
    }

    /**
     * Releases focus first, then cancels the timer so no tick reads the player while it is torn
     * down. It then resets the icon and seek bar, stops and frees the player, nulls the field, and
     * resets the label to zeros.
     */
    private void releaseAudioPlayer() {
        mAudioManager.abandonAudioFocus(afChangeListener);
        invitationMediaProgressCancelTimer();
        imgPlayInvitation.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        seekInvitationAudio.setProgress(0);

        if(mLocalMediaPlayer != null) {
            mLocalMediaPlayer.stop();
            mLocalMediaPlayer.release();
        }
        mLocalMediaPlayer = null;

        invalidateInvitationDurationLabel(null);
    }

    /**
     * Formats "mm:ss - mm:ss" as position and total. An explicit position overrides the player's
     * own, which covers seeks and the start at 0. Example: position 75,300 ms and duration 200,000
     * ms give "01:15 - 03:20".
     */
    private void invalidateInvitationDurationLabel(Integer mediaPlayerPosition) {

        if(mLocalMediaPlayer == null) {
            txtInvitationAudioDuration.setText("00:00 - 00:00");
            return;
        }

        int duration = mLocalMediaPlayer.getDuration();
        int curPos = mLocalMediaPlayer.getCurrentPosition();
        if(mediaPlayerPosition != null) curPos = mediaPlayerPosition;

        // A duration of zero or less, such as an unknown length, shows zeros instead of a
        // misleading total.
        if (duration <= 0) {
            txtInvitationAudioDuration.setText("00:00 - 00:00");
        }
        else {
            txtInvitationAudioDuration.setText(
                String.format("%02d:%02d - %02d:%02d",
                        (curPos/1000)/60,
                        (curPos/1000) % 60,
                        (duration/1000)/60,
                        (duration/1000) % 60
                )
            );
        }
    }

    /**
     * Asks the billing client synchronously for owned in-app items and matches each PURCHASED one
     * by its first SKU against both waypoint identifiers, just as the purchase listener does. A
     * query that does not return OK shows an error dialog.
     */
    private void checkPurchases() {
        List<String> skuList = new ArrayList<>();
        skuList.add(mWaypoint.getenerateInAppIdentifier(true));
        skuList.add(mWaypoint.getenerateInAppIdentifier(false));

        Purchase.PurchasesResult queryPurchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(queryPurchases.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for(Purchase purchase : queryPurchases.getPurchasesList()) {
                if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                String productId = "";
                if(!purchase.getSkus().isEmpty()) {
                    productId = purchase.getSkus().get(0);
                }

                if(productId.equals(mWaypoint.getenerateInAppIdentifier(true))) {
                    mPurchased = true;
                    invalidateCommercialPart();
                }
                if(productId.equals(mWaypoint.getenerateInAppIdentifier(false))) {
                    mPurchased = true;
                    invalidateCommercialPart();
                }
            }
        }
        else {
            AlertDialogHelper.showInformationMessage(getContext(), getContext().getString(R.string.text_error), getContext().getString(R.string.cannot_validiate_previous_purchases));
        }
    }

    /**
     * Requests details only for the identifier that matches the current premium status, and does
     * so asynchronously. A successful, non-empty reply is stored for processPurchase, and the
     * matching localized price becomes the purchase button's text.
     */
    private void fetchInAppPrices() {
        List<String> skuList = new ArrayList<>();
        skuList.add(mWaypoint.getenerateInAppIdentifier(MyApplication.isPremiumSubscriptionPurchased()));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {
                    // An error, null or empty reply leaves m_skuDetailsList unchanged, so while it
                    // is still null the purchase button does nothing.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                        m_skuDetailsList = skuDetailsList;
                        for(SkuDetails det : m_skuDetailsList) {
                            String sku = det.getSku();
                            String price = det.getPrice();
                            if(sku.equals(mWaypoint.getenerateInAppIdentifier(MyApplication.isPremiumSubscriptionPurchased()))) {
                                btnPurchase.setText(price);
                            }
                        }
                    }
                }
            }
        );
    }
}
