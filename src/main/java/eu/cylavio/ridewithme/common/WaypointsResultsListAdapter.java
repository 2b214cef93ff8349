/*
 * Feeds a RecyclerView with waypoint cards. Null entries in the list stand for ad rows, which are
 * spaced through it unless the premium subscription is bought. getItemViewType gives each row a
 * layout: a waypoint card, an ad row, or a row for a waypoint the browsing activity holds in
 * mSelectedWaypoints. Binding fills a card from its RideWithMeWaypoint and attaches listeners that
 * either open a preview through a ViewModel shared with the host activity or start a vote task.
 * Depending on the host activity and whether anything is selected, the card's open button either
 * returns the waypoint to the calling screen as an activity result or selects it.
 */
package eu.cylavio.ridewithme.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.common.base.Joiner;

import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.activity.MyHistoryActivity;
import eu.cylavio.ridewithme.activity.WaypointPreviewWindow;
import eu.cylavio.ridewithme.activity.WaypointsBrowserActivity;
import eu.cylavio.ridewithme.databases.RatedWaypointsCache;
import eu.cylavio.ridewithme.tasks.VoteRouteTask;

import java.util.List;

public class WaypointsResultsListAdapter extends RecyclerView.Adapter<WaypointsResultsListAdapter.CampaignListViewHolder> {

    private final List<String> currentlySubscribed;
    private final WaypointPreviewSharedViewModel waypointSharedModel;
    /**
     * When true, each holder hides its score and thumb-up views as it is created, and the flag is
     * fixed for the adapter's lifetime.
     */
    private final boolean mHideScore;
    /**
     * The caller's own list, kept by reference and edited in place: ad slots are inserted into it,
     * so it must support adding at an index.
     */
    private List<RideWithMeWaypoint> waypoints;
    /**
     * Host activity; its concrete type decides what the open button does and whether rows can show
     * as selected.
     */
    private final FragmentActivity ctx;
    int page = 0;

    @Override
    public WaypointsResultsListAdapter.CampaignListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        CampaignListViewHolder vh = null;
        switch (viewType)
        {
            case 0:
                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.list_item_waypoint_default, parent, false);
                vh = new CampaignListViewHolder(v, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.list_item_waypoint_ads, parent, false);
                vh = new CampaignListViewHolder(v, true);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.list_item_waypoint_hidden, parent, false);
                vh = new CampaignListViewHolder(v, true);
                break;
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        if (waypoints.get(position) == null) {
            return 1;
        }
        else {
            if (ctx instanceof WaypointsBrowserActivity && ((WaypointsBrowserActivity)ctx).mSelectedWaypoints.contains(waypoints.get(position).id)) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Holds one row's views. A field whose id is missing from the inflated layout stays null, so
     * the buttons are null-checked before listeners are attached.
     */
    class CampaignListViewHolder extends RecyclerView.ViewHolder {

        {
            // The instance initializer sets -1, meaning not bound yet. The click handlers test for
            // this before indexing waypoints.
            position = -1;
        }

        public final boolean isAds;
        private final TextView txtTags;
        private final TextView txtCategories;
        private final ImageView imgBigImage;
        private final TextView txtScore;
        private final ImageView imgThumbUp;
        private final TextView txtHeadline;
        private final TextView txtDescription;
        private final View parentLayout;
        private final Button btnOpen;
        private final Button btnShare;
        private final AdView mAdView;
        private final LinearLayout layoutExtraInfo;
        private final LinearLayout layoutContactDetails;
        /**
         * Adapter index of the waypoint bound to this holder, set on each bind. Ad and hidden rows
         * never set it, so it stays -1 for them.
         */
        int position;

        public CampaignListViewHolder(View itemView, boolean isAds) {
            super(itemView);

            this.isAds = isAds;

            parentLayout = itemView.findViewById(R.id.parentLayout);
            imgBigImage = (ImageView) itemView.findViewById(R.id.imgBigImage);
            txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            txtTags = (TextView) itemView.findViewById(R.id.txtTags);
            txtCategories = (TextView) itemView.findViewById(R.id.txtCategories);
            txtScore = (TextView) itemView.findViewById(R.id.txtScore);
            imgThumbUp = (ImageView) itemView.findViewById(R.id.imgThumbUp);
            txtHeadline = (TextView) itemView.findViewById(R.id.txtHeadline);
            btnOpen = itemView.findViewById(R.id.btnOpen);
            btnShare = itemView.findViewById(R.id.btnShare);

            mAdView = itemView.findViewById(R.id.adView);

            layoutExtraInfo = itemView.findViewById(R.id.layoutExtraInfo);
            layoutContactDetails = itemView.findViewById(R.id.layoutContactDetails);

            if (btnShare != null) {
                btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            if (btnOpen != null) {
                // A WaypointsBrowserActivity with nothing selected returns this waypoint to its
                // caller. MyHistoryActivity opens the preview instead. Every other case, including
                // a browser that already has a selection, sends the tap to selection, just as a
                // long press does.
                btnOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ctx instanceof WaypointsBrowserActivity && ((WaypointsBrowserActivity)ctx).mSelectedWaypoints.isEmpty()) {
                            processButtonOpen(CampaignListViewHolder.this);
                        }
                        else {
                            if (ctx instanceof MyHistoryActivity) {
                                if (position >= 0 && position < waypoints.size()) {
                                    showWaypointPreview(waypoints.get(position));
                                }
                            }
                            else {
                                processSelectWaypoint(CampaignListViewHolder.this);
                            }
                        }
                    }
                });

                // A long press always goes to selection, whatever the host or selection state.
                // Returning true consumes the event, so no tap is handled after it.
                btnOpen.setOnLongClickListener(new View.OnLongClickListener(){

                    @Override
                    public boolean onLongClick(View v) {
                        processSelectWaypoint(CampaignListViewHolder.this);
                        return true;
                    }
                });
            }
            if (mHideScore) {
                txtScore.setVisibility(View.GONE);
                imgThumbUp.setVisibility(View.GONE);
            }
        }

        /**
         * Only a WaypointsBrowserActivity host records the selection. notifyItemChanged then
         * rebinds the row, so getItemViewType runs again and the row can move between codes 0 and
         * 2 as mSelectedWaypoints changes. The checks skip a holder that was never bound (-1), an
         * index past the end, and ad slots.
         */
        private void processSelectWaypoint(CampaignListViewHolder holder) {
            if (position >= 0 && position < waypoints.size() && waypoints.get(position) != null) {
                if (ctx instanceof WaypointsBrowserActivity) {
                    ((WaypointsBrowserActivity)ctx).selectWaypoint(waypoints.get(position), position);
                }
                notifyItemChanged(position);
            }
        }

        /**
         * Hands the chosen waypoint to the activity that started this screen. The result intent
         * carries a count of 1 and the waypoint written under the "wp0" key, and the host then
         * finishes.
         */
        private void processButtonOpen(CampaignListViewHolder holder) {
            if (position >= 0 && position < waypoints.size()) {
                Intent i = new Intent();

                i.putExtra("waypoints_count", 1);
                waypoints.get(position).toIntent("wp0", i);
                ctx.setResult(Activity.RESULT_OK, i);

                ctx.finish();
            }
        }

        private void showProgressBarWorking(boolean show)
        {
        }

    }


    /**
     * Number of waypoints between ad slots; insertAds places one slot after every ADS_MODULO
     * entries.
     */
    private static int ADS_MODULO = 8;
    /**
     * insertAds runs before anything reads the list, so item positions already include the ad
     * slots when the adapter is first attached.
     */
    public WaypointsResultsListAdapter(FragmentActivity ctx, List<RideWithMeWaypoint> waypoints, boolean hideScore) {
        this.waypoints = waypoints;
        this.ctx = ctx;
        mHideScore = hideScore;
        insertAds();

        currentlySubscribed = MapsActivityHelper.allCampaigns();

        waypointSharedModel = ViewModelProviders.of(ctx).get(WaypointPreviewSharedViewModel.class);
    }

    // null entries in the list mark the ad slots
    private void insertAds() {
        // This check runs on every call, so a user who buys premium mid-session gets no new slots.
        // Nulls already in the list stay there, and a slot that holds one gets no second.
        if (MyApplication.isPremiumSubscriptionPurchased()) return;
        // Trace for 20 waypoints: at i=8 a null is inserted (size 21), i moves to 17 and another
        // is inserted (size 22), then i=26 ends the loop. Rows 8 and 17 are ads, with eight
        // waypoints before each. With exactly 8 waypoints no slot is added, because the loop needs
        // i below the size. The ++i steps past the slot just inserted before jumping ahead.
        int i = ADS_MODULO;
        while (i < waypoints.size()) {
            if (waypoints.get(i) != null) waypoints.add(i, null);
            ++i;
            i += ADS_MODULO;
        }
    }

    /**
     * Empties the shared list, ad slots included, so a later addAll starts the spacing again from
     * index 8.
     */
    public void clear() {
        waypoints.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<RideWithMeWaypoint> list) {
        waypoints.addAll(list);
        // insertAds walks the whole list again from index 8, keeping the ad slots already there
        // and adding those the new entries reach.
        insertAds();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list is reported as empty instead of failing on size().
        if (waypoints == null) return 0;
        return waypoints.size();
    }

    public void onBindViewHolder(final CampaignListViewHolder holder, int position) {
        fillWaypointDetails(holder, position);
    }

    private void fillWaypointDetails(CampaignListViewHolder holder, int position) {

        // Ad and hidden holders stop here, and each bind issues a fresh ad request.
        if (holder.isAds) {
            if (holder.mAdView != null) {
                //Load the advert on the holder
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                holder.mAdView.loadAd(adRequest);
            }

            return;
        }
        holder.showProgressBarWorking(false);

        // Stored so that the holder's click handlers, created once in its constructor, act on the
        // waypoint bound now and not on the one a recycled view showed before.
        holder.position = position;

        RideWithMeWaypoint item = waypoints.get(position);
        holder.txtHeadline.setText(item.getNameLocal());

        holder.txtDescription.setText(item.getDescriptionLocal().desc);

        item.loadImageIntoImageView(holder.imgBigImage, ctx, RideWithMeWaypoint.ThumbsSize.th200, null);

        // A null or zero score is not shown as a number; the text becomes a string resource
        // instead.
        if (item.currentscore != null && item.currentscore > 0) {
            holder.txtScore.setText(item.currentscore.toString());
        }
        else {
            holder.txtScore.setText(R.string.badz_pierwszy_i_polub);
        }

        if (item.hasTags())  {
            // Tags a and b give "#a #b". With no tags the text is cleared, since a recycled holder
            // would otherwise keep the previous card's text.
            holder.txtTags.setText("#" + Joiner.on(" #").join(item.getTags()));
        }
        else {
            holder.txtTags.setText("");
        }
        if (item.hasCategories())  {
            // Categories x and y give "x ,y".
            holder.txtCategories.setText(Joiner.on(" ,").join(item.getCategories()));
            // The first category picks one color for both the category text and a multiply filter
            // over the image. The else branch removes the filter so a recycled image is not tinted
            // by an earlier card.
            final int color = ctx.getResources().getColor(CategoryHelper.colorForCategory(item.getCategories().get(0)));
            holder.txtCategories.setTextColor(color);
            holder.imgBigImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        else {
            holder.txtCategories.setText("");
            holder.imgBigImage.clearColorFilter();
        }


        item.fillContactsLayout(ctx, holder.layoutContactDetails);

        // New listeners are made on every bind so that they capture this item; the listeners of a
        // recycled view would open the wrong waypoint.
        View.OnClickListener previewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaypointPreview(item);
            }
        };

        holder.imgBigImage.setOnClickListener(previewListener);
        holder.txtHeadline.setOnClickListener(previewListener);
        holder.txtDescription.setOnClickListener(previewListener);
        holder.parentLayout.setOnClickListener(previewListener);

        View.OnClickListener voteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Voting needs a valid backend session. Without one the user is sent to sign-in,
                // started from this screen (the application context would need a new task).
                if (!MapsActivityHelper.myProfile.backedSessionValid()) {
                    Intent i = new Intent(ctx, SignInActivity.class);
                    ctx.startActivity(i);
                    return;
                }

                // A local cache says whether the signed-in profile's email has already voted on
                // this waypoint. A first vote runs the task at once; an earlier vote leads to a
                // dialog asking whether to take it out.
                final boolean alreadyVoted =
                        new RatedWaypointsCache(ctx).
                                isAlreadyVoted(MapsActivityHelper.myProfile.getDisplayEmail(), item.id);

                if (!alreadyVoted)
                {
                    String deviceUID = LocalConfiguration.getUniqueDeviceUID(ctx.getContentResolver(), ctx);
                    // The third argument is !alreadyVoted, so it is true here when casting a vote
                    // and false in the dialog branch when taking one out.
                    VoteRouteTask votingTask = new VoteRouteTask(ctx, deviceUID, !alreadyVoted, item.id, true, null);
                    votingTask.execute();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(R.string.take_out_vote);
                    builder.setMessage(R.string.take_out_vote_message);
                    builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String deviceUID = LocalConfiguration.getUniqueDeviceUID(ctx.getContentResolver(), ctx);
                            VoteRouteTask votingTask = new VoteRouteTask(ctx, deviceUID, !alreadyVoted, item.id, true, null);
                            votingTask.execute();

                        }
                    });
                    builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        };

        holder.imgThumbUp.setOnClickListener(voteListener);
        holder.txtScore.setOnClickListener(voteListener);
    }

    private void showWaypointPreview(RideWithMeWaypoint w) {
        WaypointPreviewWindow fragment = new WaypointPreviewWindow();
        // The waypoint goes into the activity-scoped ViewModel before the fragment is shown, which
        // is how the preview window receives it; the fragment itself is created with no arguments.
        waypointSharedModel.setWaypoint(w);
        AlertDialogHelper.showDialogFragmentWindow(ctx, fragment, "waypointpreview");
    }

    public void unregisterListeners() {
    }

    public RideWithMeWaypoint getWaypointById(String id) {
        // Ad slots are null and skipped, so an id only matches real waypoints. The first match is
        // returned, and null means no waypoint has that id.
        for (RideWithMeWaypoint w : waypoints) {
            if (w != null && w.id.equals(id)) return w;
        }
        return null;
    }
}
