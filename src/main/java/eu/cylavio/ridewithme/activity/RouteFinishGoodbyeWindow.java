/*
 * Shows a full-screen goodbye dialog after a route ends, and the back key and outside taps cannot
 * close it. It waits for a route record posted through an activity-scoped shared view model, then
 * fills a summary card, headline, banner and optional farewell audio player. The user can vote,
 * leave a comment, or buy one of three donation items through Google Play Billing. onCreate
 * subscribes to the shared data and onCreateView binds views and connects the billing client; data
 * arrival runs FillMe, which sets up the audio controls. The media player, its progress timer and
 * the billing client are fields shared by many callbacks, and onStop releases the audio and sends
 * any typed comment.
 */
package eu.cylavio.ridewithme.activity;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.GoodbyeWindowSharedViewModel;
import eu.cylavio.ridewithme.common.GoodbyeWindowSharedViewModelObject;
import eu.cylavio.ridewithme.common.HistoricalRoutesResultsListAdapter;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.RideWithMeHistoryRecord;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyWaypointsHistoryDatabase;
import eu.cylavio.ridewithme.helpers.GeoHelper;
import eu.cylavio.ridewithme.helpers.UIUtils;
import eu.cylavio.ridewithme.tasks.CommentRouteTask;
import eu.cylavio.ridewithme.tasks.NavigationStartTask;
import eu.cylavio.ridewithme.tasks.VoteRouteTask;
import eu.cylavio.ridewithme.tasks.VoteRouteTaskResult;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RouteFinishGoodbyeWindow extends DialogFragment  {

    private static final String TAG = "RouteFinishGoodbye";
    /**
     * Latest object delivered by the shared view model; it is null until the first delivery, so
     * each click handler checks it before reading the history record.
     */
    GoodbyeWindowSharedViewModelObject mBundleDetails;
    private GoodbyeWindowSharedViewModel dataSharedModel;
    private ImageView imgBigImage;
    private TextView txtHeadline;
    private TextView txtHeadlineAgo;
    private EditText txtComments;
    private View frameThumbDown;
    private View frameThumbUp;
    private TextView txtThumbUp;
    private View layerThumbUpThanks;
    private boolean mPurchased = false;
    /**
     * Set only by hideThumbDown; once true, later thumb-up taps just re-hide the vote buttons and
     * start no new vote task.
     */
    private boolean mVoted=false;
    private Button btnDonateWhiskey;
    private Button btnDonatePizza;
    private Button btnDonateCoffee;
    private CheckBox chkAgreePublish;
    private TextView txtDescriptionPurchaseInfo;
    private View layoutInvitationAudio;
    private View layoutTxtComments;
    private SeekBar seekInvitationAudio;
    private TextView txtInvitationAudioDuration;
    private ImageView imgPlayInvitationBg;
    private ImageView imgPlayInvitation;
    private View layoutPurchase;
    private TextView txtVisitedStatus;
    private View frameProgressPlay;
    private View frameButtonPlay;
    private TextView txtPlayInvitation;
    private View layoutDonationOptions;
    private TextView txtDonateProject;
    private Button btnClose;
    private ImageView imgPlayLockedBg;
    private ImageView imgPlayLocked;
    /**
     * Built from the bundle details on every delivery; FillMe, the autoplay check and the audio
     * callbacks read its route.
     */
    private RideWithMeHistoryRecord mRecordFromData;
    /**
     * A Timer cannot be restarted after cancel, so a new one is created each time playback starts
     * and the old one is cancelled first.
     */
    private Timer mTimerInvitation;
    /**
     * Null means no clip is loaded: it starts null, is set by createGoodbyeAudioPlayer and is set
     * back to null by releaseAudioPlayer, and the play button branches on this.
     */
    private MediaPlayer mMediaPlayer;
    private HistoricalRoutesResultsListAdapter mAdapter;
    static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private BillingClient mBillingClient;
    /**
     * Stays null until the SKU query returns OK with a non-empty list; processDonation does
     * nothing while it is null.
     */
    private List<SkuDetails> m_skuDetailsList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the hosting activity, so the code that opens this dialog can post the record
        // into the same view model instance.
        dataSharedModel = ViewModelProviders.of(getActivity()).get(GoodbyeWindowSharedViewModel.class);
        // Each delivered value rebuilds the record and refills the whole screen; the observer is
        // tied to this fragment's lifecycle.
        dataSharedModel.getData().observe(this, new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                mBundleDetails = (GoodbyeWindowSharedViewModelObject) o;
                mRecordFromData = new RideWithMeHistoryRecord(mBundleDetails.getHistoryRecord(),mBundleDetails.getHistoryRecordDetails());
                // Derived values are computed from the history points before FillMe binds them to
                // the views.
                mRecordFromData.calculateVariablesFromHistoryPoints(getContext());
                FillMe();
            }
        });

        // Back presses and outside taps no longer close the dialog; only the close and thumb-down
        // buttons call dismiss.
        setCancelable(false);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.route_goodbye_layout,container, false);
        // The title feature is dropped and the window stretched to match the parent in both
        // directions, so the layout fills the screen.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //noinspection ConstantConditions
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        imgBigImage = (ImageView) view.findViewById(R.id.imgBigImage);
        txtHeadline = (TextView) view.findViewById(R.id.txtHeadline);
        txtHeadlineAgo = (TextView) view.findViewById(R.id.txtHeadlineAgo);
        layoutTxtComments = view.findViewById(R.id.layoutTxtComments);
        txtComments = (EditText) view.findViewById(R.id.txtComments);
        chkAgreePublish = (CheckBox) view.findViewById(R.id.chkAgreePublish);
        frameThumbDown = view.findViewById(R.id.frameThumbDown);
        frameThumbUp = view.findViewById(R.id.frameThumbUp);
        txtThumbUp = (TextView)  view.findViewById(R.id.txtThumbUp);
        layerThumbUpThanks = view.findViewById(R.id.layerThumbUpThanks);

        frameThumbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user without a valid backend session is sent to sign-in and no vote is sent;
                // the dialog stays open for a later tap.
                if (!MapsActivityHelper.myProfile.backedSessionValid()) {
                    Intent intent = new Intent(MyApplication.context,SignInActivity.class);
                    getActivity().startActivity(intent);
                    return;
                }
                if (mBundleDetails == null) {return;}
                if (mVoted) {
                    hideThumbDown();
                    return;
                }
                // The buttons are hidden before the request is sent, so a second tap while the
                // task runs cannot start another vote.
                hideThumbDown();
                String androidUUID = LocalConfiguration.getUniqueDeviceUID(MyApplication.context.getContentResolver(),MyApplication.context);
                // The vote is sent as positive (true) for the route reference together with the
                // device identifier.
                VoteRouteTask task = new VoteRouteTask(MyApplication.context,androidUUID,true,mBundleDetails.getHistoryRecord().routeref,false,new VoteRouteTask.VoteRouteTaskCallback() {
                    @Override
                    public void onResult(VoteRouteTaskResult result) {
                        // Only an HTTP 200 reply marks the record so the rating prompt is not
                        // shown again; on any other result the record is left unmarked, though the
                        // thanks layer stays visible.
                        if (result.httpresult == HttpURLConnection.HTTP_OK) {
                            MyRoutesHistoryDatabase db = new MyRoutesHistoryDatabase(getContext());
                            db.markDontAsk4Rating(mBundleDetails.getHistoryRecord()._id);
                            hideThumbDown();
                        }

                    }
                });
                task.execute();
            }
        });

        // Thumb-down sends no vote: it marks the record as not to be asked again, sends any
        // comment and closes the dialog.
        frameThumbDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBundleDetails == null) {return;}
                MyRoutesHistoryDatabase db = new MyRoutesHistoryDatabase(getContext());
                db.markDontAsk4Rating(mBundleDetails.getHistoryRecord()._id);
                sendCommentsIfProvided();
                dismiss();
            }
        });

        btnDonateWhiskey = (Button) view.findViewById(R.id.btnDonateWhiskey);
        btnDonatePizza = (Button) view.findViewById(R.id.btnDonatePizza);
        btnDonateCoffee = (Button) view.findViewById(R.id.btnDonateCoffee);
        // Each button passes a SKU id that must match one queried in checkGooglePlayPrices, or
        // processDonation finds no details for it.
        btnDonateWhiskey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processDonation("donate_whiskey");
            }
        });
        btnDonatePizza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processDonation("donate_pizza");
            }
        });
        btnDonateCoffee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processDonation("donate_coffee");
            }
        });

        txtDescriptionPurchaseInfo = view.findViewById(R.id.txtDescriptionPurchaseInfo);
        layoutInvitationAudio = view.findViewById(R.id.layoutInvitationAudio);
        seekInvitationAudio = (SeekBar)view.findViewById(R.id.seekInvitationAudio);
        txtInvitationAudioDuration = (TextView) view.findViewById(R.id.txtInvitationAudioDuration);
        imgPlayInvitationBg = (ImageView) view.findViewById(R.id.imgPlayInvitationBg);
        imgPlayInvitation = (ImageView) view.findViewById(R.id.imgPlayInvitation);
        layoutPurchase = view.findViewById(R.id.layoutPurchase);
        txtVisitedStatus = (TextView) view.findViewById(R.id.txtVisitedStatus);
        frameProgressPlay = view.findViewById(R.id.frameProgressPlay);
        frameButtonPlay = view.findViewById(R.id.frameButtonPlay);
        txtPlayInvitation = (TextView) view.findViewById(R.id.txtPlayInvitation);
        layoutDonationOptions = view.findViewById(R.id.layoutDonationOptions);
        txtDonateProject = view.findViewById(R.id.txtDonateProject);
        imgPlayLockedBg = (ImageView) view.findViewById(R.id.imgPlayLockedBg);
        imgPlayLocked = view.findViewById(R.id.imgPlayLocked);

        Typeface font = Typeface.createFromAsset( getContext().getAssets(), "fonts/adventpromedium.ttf");
        btnDonateCoffee.setTypeface(font);
        btnDonatePizza.setTypeface(font);
        btnDonateWhiskey.setTypeface(font);

        btnClose = (Button) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close marks the record to be asked again later, unlike thumb-down; if no data
                // has arrived it only dismisses.
                if (mBundleDetails != null) {
                    MyRoutesHistoryDatabase db = new MyRoutesHistoryDatabase(getContext());
                    db.markAsk4RatingLater(mBundleDetails.getHistoryRecord()._id);
                    sendCommentsIfProvided();
                }
                dismiss();
            }
        });
        btnClose.setTypeface(font);

        // The billing library requires enablePendingPurchases before build. Purchase results from
        // launchBillingFlow arrive in this listener, not as the launch call's return value.
        mBillingClient = BillingClient.newBuilder(getContext()).enablePendingPurchases().setListener(  new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable final List<Purchase> purchases) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // A purchase with no SKUs keeps the empty string and matches none of the
                        // three ids, so nothing changes on screen.
                        String sku = "";
                        if (!purchase.getSkus().isEmpty()) {
                            sku = purchase.getSkus().get(0);
                        }
                        if (sku.equals("donate_whiskey")) {

                            // After a matching purchase the donation buttons and their heading are
                            // hidden and a thanks message for that item is shown.
                            layoutDonationOptions.setVisibility(View.GONE);
                            txtDonateProject.setVisibility(View.GONE);
                            AlertDialogHelper.showInformationMessage(getContext(), getString(R.string.thanks_for_donation), getString(R.string.thanks_for_donation_whiskey));
                        }
                        if (sku.equals("donate_pizza")) {
                            layoutDonationOptions.setVisibility(View.GONE);
                            txtDonateProject.setVisibility(View.GONE);
                            AlertDialogHelper.showInformationMessage(getContext(), getString(R.string.thanks_for_donation), getString(R.string.thanks_for_donation_pizza));

                        }
                        if (sku.equals("donate_coffee")) {

                            layoutDonationOptions.setVisibility(View.GONE);
                            txtDonateProject.setVisibility(View.GONE);
                            AlertDialogHelper.showInformationMessage(getContext(), getString(R.string.thanks_for_donation), getString(R.string.thanks_for_donation_coffee));

                        }

                    }
                }
            }
        }).build();

        // Prices are queried only once setup reports OK; on failure or disconnect the buttons keep
        // their layout text and m_skuDetailsList stays null.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    checkGooglePlayPrices();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        return view;
    }

    private void sendCommentsIfProvided() {
        String comments = txtComments.getText().toString().trim();
        // Whitespace-only comments are not sent. The field is cleared after the task is started,
        // so the later call from onStop does not send the same text twice.
        // Before the shared data has arrived (the call from onStop) the text is kept in the field.
        if (comments.isEmpty() || mBundleDetails == null) {return;}
        // The publish checkbox is read at send time, so its state when the dialog closes decides
        // whether the comment may be published.
        CommentRouteTask task = new CommentRouteTask(MyApplication.context,comments,mBundleDetails.getHistoryRecord().routeref,chkAgreePublish.isChecked());
        task.execute();
        txtComments.setText("");
    }

    /**
     * Replaces both vote buttons and their label with the thanks layer and records that a vote was
     * given.
     */
    private void hideThumbDown() {
        frameThumbDown.setVisibility(View.GONE);
        frameThumbUp.setVisibility(View.GONE);
        txtThumbUp.setVisibility(View.GONE);
        layerThumbUpThanks.setVisibility(View.VISIBLE);
        mVoted=true;
    }

    private void FillMe() {
        // Guards against a call before any record has been built from the shared data.
        if (mRecordFromData == null) {return;}

        List<RideWithMeHistoryRecord> records = new ArrayList<RideWithMeHistoryRecord>();
        records.add(mRecordFromData);


        // A one-item adapter is used only to reuse its binding code: the holder is created over
        // this dialog's root view and bound to position 0, the single record.
        mAdapter = new HistoricalRoutesResultsListAdapter(getActivity());
        mAdapter.addAll(records, true);
        View containerView = getView();

        HistoricalRoutesResultsListAdapter.HistoricalRoutesResultsListViewHolder holder = mAdapter.createViewHolder(containerView, false);
        mAdapter.onBindViewHolder(holder, 0);

        // The start time is stored in seconds; casting to long before multiplying by 1000 avoids
        // int overflow, since any value above 2,147,483 seconds would exceed the int range in
        // milliseconds.
        String ago = GeoHelper.generateAgo(getContext(), (long)mRecordFromData.record.started*1000);
        txtHeadline.setText(mRecordFromData.route.getNameLocal());
        txtHeadline.setVisibility(View.VISIBLE);
        txtHeadlineAgo.setText(ago);

        txtPlayInvitation.setText(R.string.play_farewell);
        mRecordFromData.route.loadTheBanner(getContext(),null,imgBigImage);

        // Hidden here and shown again by prepareAudioPlayer only when the route has goodbye audio.
        layoutInvitationAudio.setVisibility(View.GONE);

        prepareAudioPlayer();
    }


    /**
     * Cancel stops further ticks and purge drops the cancelled task from the queue; a null timer
     * means playback never started.
     */
    private void invitationMediaProgressCancelTimer()
    {
        if (mTimerInvitation != null) {
            mTimerInvitation.cancel();
            mTimerInvitation.purge();
        }
    }

    private void prepareInvitationMediaProgressListener(final SeekBar seekBar) {
        if (mMediaPlayer == null) {
            return;
        }

        // Whole seconds are used so that the seek bar and the one-second timer tick agree; a 2,500
        // ms clip gives a maximum of 2, and a clip shorter than one second a maximum of 1.
        int toSec = mMediaPlayer.getDuration() / 1000;
        toSec = Math.max(1,toSec);
        seekBar.setMax(toSec);
        // The previous timer is cancelled first so only one task updates the seek bar.
        invitationMediaProgressCancelTimer();
        mTimerInvitation = new Timer();
        // Runs on the Timer's own background thread every 1000 ms, starting immediately, so the
        // view updates are posted to the UI thread.
        mTimerInvitation.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The player can be released between the tick and this UI run, hence the
                        // null check.
                        if (mMediaPlayer != null) {
                            int currPos  = mMediaPlayer.getCurrentPosition();
                            // Progress is in whole seconds to match the maximum set above; 2,500
                            // ms shows as 2.
                            seekBar.setProgress(currPos /1000);
                            // Passing null makes the label use the player's current position.
                            invalidateInvitationDurationLabel(null);  // when timer use natural position of the audio file

                        }
                    }
                });

            }
        }, 0,1000);
    }

    /**
     * UIUtils.setupAudioPlayer wires the seek bar, duration label and play images to the callbacks
     * defined here; this class owns the actual MediaPlayer.
     */
    private void prepareAudioPlayer() {
        if (mRecordFromData.route.hasGoodbyeAudio()) {
            layoutInvitationAudio.setVisibility(View.VISIBLE);
            // Computed once per fill; the value is captured by the callbacks below and decides
            // whether playback is allowed at all.
            final boolean autoplay = determineAutoplayFeature();
            UIUtils.setupAudioPlayer(getContext(), seekInvitationAudio, txtInvitationAudioDuration,imgPlayInvitationBg,imgPlayInvitation,autoplay, new UIUtils.AudioPlayerBasicInterface() {
                @Override
                public void invalidateInvitationDurationLabel(Integer mediaPlayerPosition) {
                    RouteFinishGoodbyeWindow.this.invalidateInvitationDurationLabel(mediaPlayerPosition);
                }

                @Override
                public void pauseInvitationAudio() {
                    // Pausing also stops the timer so the seek bar and label freeze at the paused
                    // position.
                    if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        invitationMediaProgressCancelTimer();
                        imgPlayInvitation.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    }
                }

                @Override
                public void playStopInvitationAudio() {

                    // When not every waypoint has been visited, a toast explains why and nothing
                    // plays.
                    if (!autoplay) {
                        Toast.makeText(getContext(), R.string.visit_all_to_play, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // With a player already loaded, the button toggles between pause and resume.
                    if (mMediaPlayer != null) {
                        if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
                            pauseInvitationAudio();
                        } else {
                            playInvitationAudio(null);
                        }
                    }
                    else {  // we should load it and play ... even if we are not navigating
                        // With no player yet, a progress view replaces the play button while
                        // NavigationStartTask runs for this route in bicycling mode; its listener
                        // callback then loads the clip from the cache directory.
                        frameProgressPlay.setVisibility(View.VISIBLE);
                        frameButtonPlay.setVisibility(View.GONE);

                        NavigationStartTask task = new NavigationStartTask(getActivity(),getContext(),mRecordFromData.route,false,RouteNavigationService.RouteMode.bicycling,false, new NavigationStartTask.NavigationStartTaskListener() {
                            @Override
                            public void manageButtonsVisibility(boolean isnavigationMode) {
                                // the window may have been closed or replaced while the audio loaded
                                if (!isAdded()) {return;}
                                frameProgressPlay.setVisibility(View.GONE);
                                frameButtonPlay.setVisibility(View.VISIBLE);
                                // ensure the audio player ready
                                createGoodbyeAudioPlayer(mRecordFromData.route.id,mRecordFromData.route.goodbye_audio_pl);
                                // Playback starts from 0 ms and the label is set to that position
                                // before the player starts.
                                Integer startPosition = 0;
                                invalidateInvitationDurationLabel(startPosition);
                                playInvitationAudio(startPosition);
                            }

                            // Preparation and cache progress reports are ignored; the progress
                            // view is the only feedback.
                            @Override
                            public void setPreparationProgress(int progress, String progretext) {


                            }

                            @Override
                            public void showCacheDownloadProgress(boolean isEnabledStatus) {

                            }
                        });
                        task.execute();
                    }
                }

                @Override
                public void playInvitationAudio(Integer mediaPlayerPosition) {
                    // If the file was missing or could not be decoded, the player is still null
                    // and play does nothing.
                    if (mMediaPlayer != null) {
                        if (mediaPlayerPosition != null) {
                            // mediaPlayerPosition is a position in milliseconds to seek to.
                            mMediaPlayer.seekTo(mediaPlayerPosition);
                        }
                        // The progress timer is started just before playback so the first tick
                        // shows the new position.
                        prepareInvitationMediaProgressListener(seekInvitationAudio);
                        mMediaPlayer.start();
                        imgPlayInvitation.setImageResource(R.drawable.ic_pause_black_24dp);

                    }
                }
            });
        }
        else {
            layoutInvitationAudio.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only if each waypoint of the route has at least one entry in the waypoint
     * history; the loop stops at the first waypoint with none, so three waypoints with the second
     * unvisited give false. A route with no waypoints gives true.
     */
    private boolean determineAutoplayFeature() {
        boolean autoplay = false;
        MyWaypointsHistoryDatabase waypointsHistory = new MyWaypointsHistoryDatabase(getContext());
        boolean allFound=true;
        for(RideWithMeWaypointOrdered wpt : mRecordFromData.route.getWaypoints()) {
            // The second argument, -1, is passed to the history lookup as it stands.
            if (waypointsHistory.getAllByWaypointId(wpt.id,-1).isEmpty()) {allFound = false; break;}
        }

        if (allFound) {autoplay=true;}
        return autoplay;
    }

    private void processDonation(String donationId) {

        // Taps before the SKU details arrive do nothing.
        if (m_skuDetailsList == null) {return;}
        SkuDetails skuSelected=null;
        // Picks the details whose SKU equals the requested id; the first match wins.
        for (SkuDetails sd : m_skuDetailsList) {
            if (sd.getSku().equals(donationId)) {
                skuSelected = sd;
                break;
            }
        }

        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuSelected)
                .build();
        // The call opens the Play purchase screen and returns a launch result; the final purchase
        // outcome is delivered to the PurchasesUpdatedListener.
        BillingResult result = mBillingClient.launchBillingFlow(getActivity(), flowParams);
        // An in-app item that is still owned cannot be bought again, so the owned purchase with
        // the same SKU is consumed and the same flow is launched again from the consume callback.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Reads the in-app purchases the billing client already knows about, without opening
            // any screen.
            Purchase.PurchasesResult res=  mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purch : res.getPurchasesList()) {
                    String sku = "";
                    if (!purch.getSkus().isEmpty()) {
                        sku =  purch.getSkus().get(0);
                    }
                    if (sku.equals(donationId)) {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purch.getPurchaseToken())
                                        .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        mBillingClient.launchBillingFlow(getActivity(),flowParams);
                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
                    }
                }
            }
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            AlertDialogHelper.showInformationMessage(getContext(), getString(R.string.text_error),getString(R.string.cannot_start_purchase_dialog_message));

        }

    }

    /**
     * Loads the clip from cacheDir/routeId/fileName, replacing any earlier player; a missing file
     * is only logged.
     */
    private void createGoodbyeAudioPlayer(String routeId,String fileName) {
        File audioFile = new File(getContext().getCacheDir() + "/" + routeId + "/",fileName);
        if (audioFile.exists()) {

            Uri uri = Uri.fromFile(audioFile);
            // MediaPlayer.create already prepares the player
            if (mMediaPlayer != null) {mMediaPlayer.release();}

            mMediaPlayer = MediaPlayer.create(getContext(), uri);
            if (mMediaPlayer == null) {return;} // a file that cannot be decoded
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // On completion the player is fully released and set to null, so the next tap takes
            // the NavigationStartTask path and reloads the clip.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    releaseAudioPlayer();
                }
            });
        }
        else {
            Log.e(TAG,"file doesn't exist: " + audioFile.getPath());
        }

        // IOException and IllegalStateException from prepare are caught and printed, so this
        // method always returns normally.
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onStop() {
        // Leaving the screen stops and frees the audio, then sends any comment still in the field;
        // the field is cleared after sending, so text already sent by a button is not sent twice.
        super.onStop();
        releaseAudioPlayer();
        sendCommentsIfProvided();
    }

    /**
     * Resets the controls to the stopped state: play icon, progress 0, timer cancelled and a
     * zeroed label once the player is null.
     */
    private void releaseAudioPlayer() {
        invitationMediaProgressCancelTimer();
        imgPlayInvitation.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        seekInvitationAudio.setProgress(0);

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        mMediaPlayer=null;
        invalidateInvitationDurationLabel(null);
    }

    /**
     * Formats "mm:ss - mm:ss" from position and duration in milliseconds; position 75,300 and
     * duration 185,000 give "01:15 - 03:05". A non-null argument overrides the player's own
     * position.
     */
    private void invalidateInvitationDurationLabel(@Nullable Integer mediaPlayerPosition) {

        if (mMediaPlayer == null) {
            txtInvitationAudioDuration.setText("00:00 - 00:00");
        }
        else {
            int duration = mMediaPlayer.getDuration();
            int currentPosition = mMediaPlayer.getCurrentPosition();
            if (mediaPlayerPosition != null) {currentPosition = mediaPlayerPosition;}
            // A duration of zero or less, for example when the length is unknown, shows the zeroed
            // label rather than a negative time.
            if (duration <= 0) {
                txtInvitationAudioDuration.setText("00:00 - 00:00");
            }
            else {
                txtInvitationAudioDuration.setText(String.format("%02d:%02d - %02d:%02d", ((currentPosition/1000) / 60), ((currentPosition/1000) % 60), ((duration/1000) / 60), ((duration/1000) % 60)));
            }
        }
    }

    /**
     * Asks Play for the three donation SKUs as in-app products and puts each localized price on
     * its button once the list returns.
     */
    private void checkGooglePlayPrices() {
    List<String> skuList = new ArrayList<>();
    skuList.add("donate_coffee");
    skuList.add("donate_pizza");
    skuList.add("donate_whiskey");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // Only the first id of the list appears in this warning.
                            Log.w(TAG, "Unsuccessful query for type: " + skuList.get(0) +
                                    ". Error code: " + billingResult.getResponseCode());
                        }
                        else {
                            // A null or empty list leaves m_skuDetailsList null, so the donation
                            // buttons stay inactive.
                            if(skuDetailsList != null && skuDetailsList.size() > 0) {

                                // Stored before the loop so processDonation can find the details
                                // of any returned SKU.
                                m_skuDetailsList = skuDetailsList;
                                for (SkuDetails sd : skuDetailsList) {
                                    String sku = sd.getSku();
                                    String price = sd.getPrice();
                                    Log.i(TAG, "Adding sku: " + sd);

                                    if (sku.equals("donate_coffee")) {
                                        btnDonateCoffee.setText(price);
                                    }
                                    else if (sku.equals("donate_pizza")) {
                                        btnDonatePizza.setText(price);

                                    }
                                    else if (sku.equals("donate_whiskey")) {
                                        btnDonateWhiskey.setText(price);

                                    }
                                }
                            }
                        }
                    }
                });
    }
}
