/*
 * Shows a full-screen premium subscription offer, logs an analytics event when it opens, and wires
 * buttons to close, postpone, subscribe, open the local-business promotion or send an email. Once
 * billing setup succeeds, checkGooglePlayPurchases looks for a purchased premium_subscription,
 * records it through MyApplication, and then checkPrices loads the SKU details asynchronously into
 * m_skuDetailsList. processSubscribe depends on that list: until it is filled, both buttons wired
 * to it do nothing. invalidatePremiumSubscription switches the layout to the premium state; it is
 * called at construction and again each time a purchased subscription is found.
 */
package eu.cylavio.ridewithme.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.SavedRoutesSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GoPremiumWindow extends Dialog {

    private SavedRoutesSpinnerAdapter mAdapter;
    private RideWithMeRoute route;
    private Bitmap mBmpLastMapSnapshot;
    private boolean autostartnavigation = false;
    /**
     * Null until checkPrices gets an OK answer with at least one entry; processSubscribe returns
     * early while it is null.
     */
    private List<SkuDetails> m_skuDetailsList = null;
    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Held as an Activity because launchBillingFlow needs one to show the purchase screen.
     */
    Activity context_;
    private final View btnClose;
    private final Button btnSend;
    private final Button btnLater;
    private final Button btnUnsubscribe;
    private final TextView txtLocalBusinessPromo;
    private final TextView txtContactUs;
    private final BillingClient mBillingClient;

    private static final String TAG = "GoPremiumWindow";

    public GoPremiumWindow(Activity context) {
        super(context);
        this.context_= context;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();

        // The event is logged with an empty bundle each time a window is constructed.
        mFirebaseAnalytics.logEvent("rwm_gopremium_window_open", params);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.go_premium_layout);


        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        btnUnsubscribe = findViewById(R.id.btnUnsubscribe);
        // This button starts the same purchase flow as btnSend; it becomes visible only in the
        // premium state.
        btnUnsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                processSubscribe(context_);
            }
        });

        btnLater = findViewById(R.id.btnLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Mode 0 is Context.MODE_PRIVATE. The time the user postponed is stored under
                // "lastInterestedPremiumTimestamp" before the dialog closes.
                SharedPreferences mPrefs = context_.getSharedPreferences("user_local_preferences", 0);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putLong("lastInterestedPremiumTimestamp", System.currentTimeMillis());
                editor.commit();

                dismiss();
            }
        });

        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processSubscribe(context_);
            }
        });


        txtLocalBusinessPromo = findViewById(R.id.txtLocalBusinessPromo);
        txtLocalBusinessPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The promotion window is shown first and this dialog is dismissed afterwards, so
                // the user moves directly from one window to the other.
                PromoteLocalBusinessWindow promoteLocalBusinessWindow = new PromoteLocalBusinessWindow(context_);
                promoteLocalBusinessWindow.show();

                dismiss();
            }
        });

        txtContactUs = findViewById(R.id.txtContactUs);
        // The underline flag is OR-ed in so the text view's existing paint flags are kept.
        txtContactUs.setPaintFlags(txtContactUs.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the mail app addressed to the premium_email string resource.
                i.setData(Uri.parse("mailto:"+getContext().getString(R.string.premium_email)));

                getContext().startActivity(i);
            }
        });

        btnSend.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/salaryma.ttf"));
        btnLater.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/adventpromedium.ttf"));

        mBillingClient = BillingClient.newBuilder(context)
                                      .setListener(new PurchasesUpdatedListener() {
                                          @Override
                                          public void onPurchasesUpdated(BillingResult billingResult,
                                                                         List<Purchase> purchases) {

                                              // Purchase results are only logged here. The premium
                                              // state changes only in checkGooglePlayPurchases,
                                              // which runs after billing setup.
                                              Log.v("EEEEE", Integer.toString(billingResult.getResponseCode()));
                                          }
                                      })
                                      .enablePendingPurchases()
                                      .build();

        // Only an OK setup result continues to the purchase check and the price loading. Without
        // it, m_skuDetailsList stays null and subscribing does nothing.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    checkGooglePlayPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Applies the premium flag already known to MyApplication right away, before billing
        // answers.
        invalidatePremiumSubscription();

    }

    /**
     * Only switches the view into the premium state; nothing here switches it back.
     */
    private void invalidatePremiumSubscription(){
        if (MyApplication.isPremiumSubscriptionPurchased()) {
            txtContactUs.setText(R.string.welcome_premium_user);
            btnSend.setVisibility(View.GONE);
            btnUnsubscribe.setVisibility(View.VISIBLE);
        }
    }

    private void processSubscribe(Context context) {

        // Returns silently while the prices have not been loaded, so a tap before checkPrices
        // answers has no effect.
        if (m_skuDetailsList == null) {
            return;
        }

        SkuDetails subscriptionSkuDetails=null;

        // Takes the first entry whose SKU is premium_subscription.
        for (SkuDetails skuDetails : m_skuDetailsList) {
            if (skuDetails.getSku().equals("premium_subscription")){
               subscriptionSkuDetails = skuDetails;
               break;
            }
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(subscriptionSkuDetails)
                .build();
        // Starts the store's purchase screen. Its outcome arrives later in the
        // PurchasesUpdatedListener, not here.
        int responseCode = mBillingClient.launchBillingFlow(context_, billingFlowParams).getResponseCode();

        // 0 is BillingResponseCode.OK; any other code shows the error dialog.
        if (responseCode != 0){
            AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_error), context_.getString(R.string.cannot_start_purchase_dialog_message));
        }
    }


    private void checkGooglePlayPurchases() {



        // Here the list is used only to name the SKU in the log message.
        List<String> skuList = new ArrayList<>();
        skuList.add("premium_subscription");

        // Reads the owned subscriptions synchronously from the billing client.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if(purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Unsuccessful query for type: " + skuList.get(0) + ". Error code: " + purchasesResult.getResponseCode());
            // Unlike a failed price query, a failed purchase query is reported to the user with an
            // alert.
            AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_error), context_.getString(R.string.cannot_validiate_premium_subscription));

        } else {
            for (Purchase purchase: purchasesResult.getPurchasesList()) {
                String sku = "";

                if ( !purchase.getSkus().isEmpty()){
                    sku = purchase.getSkus().get(0);
                }

                // Only the first SKU of each purchase is compared, and pending purchases do not
                // count; only the PURCHASED state marks the user as premium.
                if (sku.equals("premium_subscription")
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    MyApplication.setPremiumSubscriptionPurchased(true);

                    invalidatePremiumSubscription();

                    // The toast is shown once for each matching purchase.
                    Toast.makeText(context_, R.string.welcome_in_premium, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Prices are loaded whether or not the purchase query succeeded.
        checkPrices();
    }

    /**
     * Asks for details of the premium_subscription SKU and stores them asynchronously for
     * processSubscribe.
     */
    private void checkPrices(){

        List<String> skuList = new ArrayList<>();
        skuList.add("premium_subscription");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {

                        // On failure the result is only logged, and m_skuDetailsList keeps its
                        // earlier value.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "Unsuccessful query for type: " + skuList.get(0) + ". Error code: " + billingResult.getResponseCode());
                        } else {
                            // A null or empty list is ignored, so an answer with no details never
                            // replaces a list that was loaded earlier.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {

                                m_skuDetailsList = skuDetailsList;
                            }
                        }
                    }
                });

    }
}
