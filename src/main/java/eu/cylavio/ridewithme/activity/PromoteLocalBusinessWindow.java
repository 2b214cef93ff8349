/*
 * Shows a full-screen dialog that sells a ladder of Google Play subscriptions, one base tier and
 * ten follow-on tiers, and lets the user buy the next tier not yet owned. The constructor wires
 * the views and then connects the billing client. Once setup reports OK, it queries owned
 * subscriptions and tier prices. Owned tiers collect in alreadyPurchasedSubscriptions, and each
 * addition reruns invalidateCurrentSubscriptions, which derives button visibility, header text and
 * price styling from that set. Prices fill m_skuDetailsList, which processSubscribe needs before
 * it can launch a purchase flow, so the buy button does nothing until the price query has
 * succeeded.
 */
package eu.cylavio.ridewithme.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PromoteLocalBusinessWindow extends Dialog {

    private static final String TAG = "PromoLocalBusinessW";

    /**
     * Static and shared by every instance. The pattern prints at most two fraction digits and
     * drops trailing zeros, so 9.90 prints as 9.9 and 10.0 as 10, using the default locale's
     * decimal separator. The .99 adjustment in the price callback depends on that separator being
     * absent for whole amounts.
     */
    private static DecimalFormat decimalFormatter = new DecimalFormat("#.##");

    private boolean autostartnavigation = false;
    private RideWithMeRoute route;

    private SavedRoutesSpinnerAdapter mAdapter;
    private Bitmap mBmpLastMapSnapshot;

    /**
     * Filled only from Play purchase queries, with the tiers determineNextFreeSubscription offers
     * that are in PURCHASED state. It starts empty, so until the first query returns the dialog
     * looks like nothing is owned.
     */
    private Set<String> alreadyPurchasedSubscriptions = new HashSet<>();

    private final BillingClient mBillingClient;
    private final FirebaseAnalytics mFirebaseAnalytics;

    private final Button btnSend;
    private final View btnClose;
    private final TextView txtHeaderText;
    private final TextView txtContactUs;
    private final TextView txtEditInvoiceData;
    private final TextView txtDifferentPricingModels;
    private final TextView txtPricePromo;
    private final TextView txtPrice;

    /**
     * Null until a price query returns OK with at least one SKU. A later failing or empty query
     * leaves the previous list in place, and processSubscribe returns early while it is null.
     */
    private List<SkuDetails> m_skuDetailsList = null;

    Activity activity;

    public PromoteLocalBusinessWindow(Activity pActivity) {
        super(pActivity);
        activity = pActivity;

        // One analytics event per dialog constructed, with no parameters.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.logEvent("rwm_promote_business_window_open", new Bundle());

        // Must run before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.promote_local_business_layout);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processSubscribe(activity);
            }
        });

        txtHeaderText = findViewById(R.id.txtHeaderText);

        txtContactUs = findViewById(R.id.txtContactUs);
        // OR-ing the underline flag into the existing paint flags keeps the other flags and makes
        // the text look like a link.
        txtContactUs.setPaintFlags(txtContactUs.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a mail app on a mailto: URI whose address comes from a string resource.
                Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse("mailto:" + getContext().getString(R.string.premium_email));
                mailIntent.setData(data);
                getContext().startActivity(mailIntent);
            }
        });

        txtEditInvoiceData = findViewById(R.id.txtEditInvoiceData);
        txtEditInvoiceData.setPaintFlags(txtEditInvoiceData.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtEditInvoiceData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditInvoiceDialog();
            }
        });

        txtDifferentPricingModels = findViewById(R.id.txtDifferentPricingModels);
        txtDifferentPricingModels.setPaintFlags(txtDifferentPricingModels.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtDifferentPricingModels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same mail action as the contact link above.
                Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse("mailto:" + getContext().getString(R.string.premium_email));
                mailIntent.setData(data);
                getContext().startActivity(mailIntent);
            }
        });

        txtPricePromo = findViewById(R.id.txtPricePromo);
        txtPrice = findViewById(R.id.txtPrice);


        // set font for UI
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/salaryma.ttf");

        btnSend.setTypeface(typeface);

        // The listener runs after a billing flow ends, whatever its result code. It re-reads owned
        // subscriptions so the next tier gets offered, and then opens the invoice editor. The
        // library requires enablePendingPurchases before build.
        mBillingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                checkGooglePlayPurchases();

                showEditInvoiceDialog();
            }
        }).enablePendingPurchases().build();

        // Connection is asynchronous, and purchases and prices are only queried once setup reports
        // OK. A failed setup leaves the state computed from the empty purchase set, with no prices
        // loaded, so the buy button cannot start a purchase.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    checkGooglePlayPurchases();
                    checkGooglePlayPrices();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });


        // Runs before any billing callback, while the set is still empty, so the first paint
        // offers the base tier, shows the regular price alone and leaves the header as laid out.
        invalidateCurrentSubscriptions();
    }

    /**
     * Opens a new invoice editor on each call and leaves this dialog open underneath.
     */
    private void showEditInvoiceDialog() {
        EditInvoiceDetails editInvoiceDialog = new EditInvoiceDetails(getContext());
        editInvoiceDialog.show();
    }

    /**
     * Recomputes the UI from alreadyPurchasedSubscriptions and can run many times, once per owned
     * tier found. With nothing left to offer, the buy button is hidden and the contact text
     * changes. The header count is only written when at least one tier is owned, and nothing here
     * resets it. Example: owning promote_local_business and _next1 sets the header count to 2 and
     * keeps the button visible for _next2.
     */
    private void invalidateCurrentSubscriptions() {

        if (determineNextFreeSubscription() == null) {
            txtContactUs.setText(R.string.apreciate_your_busness_contact_for_personalized_offer);
            btnSend.setVisibility(View.GONE);
        } else {
            btnSend.setVisibility(View.VISIBLE);
        }

        if (!alreadyPurchasedSubscriptions.isEmpty()) {
            txtHeaderText.setText(activity.getString(R.string.you_already_own_n_subscriptions, Integer.toString(alreadyPurchasedSubscriptions.size())));
        }

        // The regular price shows alone at full size only for a user with no owned tier and no
        // premium subscription. Otherwise it shrinks, gains a strike-through, and the promo price
        // appears beside it. Clearing STRIKE_THRU in the first branch undoes an earlier pass
        // through the second branch.
        if (alreadyPurchasedSubscriptions.isEmpty() && !MyApplication.isPremiumSubscriptionPurchased()) {
            txtPrice.setVisibility(View.VISIBLE);
            txtPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.regular_price_size));
            txtPricePromo.setVisibility(View.GONE);
            txtPrice.setPaintFlags(txtPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
        } else {
            txtPrice.setVisibility(View.VISIBLE);
            txtPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.small_price_size));
            txtPricePromo.setVisibility(View.VISIBLE);
            txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }
    }

    /**
     * Starts the Play purchase for the next unowned tier. It returns silently when every tier is
     * owned or prices have not loaded. A non-OK result from launchBillingFlow shows an error
     * dialog, while the outcome of a flow that did launch arrives later in onPurchasesUpdated.
     */
    private void processSubscribe(Context context) {

        String subscriptionId = determineNextFreeSubscription();

        if (subscriptionId == null) {
            return;
        }

        if (m_skuDetailsList == null) {
            // error
            return;
        }
        // Stays null if the next tier was not among the queried SKUs; checkGooglePlayPrices asks
        // for every tier determineNextFreeSubscription can offer.
        SkuDetails skuDetails = null;
        for (SkuDetails skuDetail : m_skuDetailsList) {
            if (skuDetail.getSku().equals(subscriptionId)) {
                skuDetails = skuDetail;
                break;
            }
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);

        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {

            AlertDialogHelper.showInformationMessage(context, context.getString(R.string.text_error),
                    context.getString(R.string.cannot_start_purchase_dialog_message));
        }
    }

    /**
     * Walks the tiers in order and returns the first one not in alreadyPurchasedSubscriptions, so
     * tiers are bought one after another. Example: owning the base and _next1 returns _next2, and
     * owning base and _next2 returns _next1. Owning all 11 names returns null.
     */
    private String determineNextFreeSubscription() {
        if (!alreadyPurchasedSubscriptions.contains("promote_local_business")) {
            return "promote_local_business";
        }
        for (int i = 1; i <= 10; i++) {
            if (!alreadyPurchasedSubscriptions.contains("promote_local_business_next" + i)) {
                return "promote_local_business_next" + i;
            }
        }
        return null;
    }

    /**
     * Reads owned subscriptions from the billing client synchronously and hands the result to the
     * overload below.
     */
    private void checkGooglePlayPurchases() {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        checkGooglePlayPurchases(result);
    }

    /**
     * On a non-OK code it logs and shows an error dialog, leaving the owned set unchanged. Entries
     * are only ever added, so a tier once seen stays in the set for the life of this dialog.
     */
    private void checkGooglePlayPurchases(Purchase.PurchasesResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Unsuccessful query. Error code: " + result.getResponseCode());

            AlertDialogHelper.showInformationMessage(activity, activity.getString(R.string.text_error),
                    activity.getString(R.string.cannot_validiate_premium_subscription));

        } else {
            for (Purchase purchase : result.getPurchasesList()) {

                // Pending and other non-purchased states are skipped, so a pending subscription
                // does not count as owned.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }

                // A purchase with no SKUs keeps the empty string, and the name check then skips
                // it.
                String sku = "";

                if (!purchase.getSkus().isEmpty()) {
                    // Only the first SKU of a purchase is examined.
                    sku = purchase.getSkus().get(0);
                }

                // Only the tiers determineNextFreeSubscription offers count, matched by exact name.
                if (sku.matches("promote_local_business(_next([1-9]|10))?")) {

                    // The regex accepts exactly the base name and _next1 through _next10. For
                    // _next10, the [1-9] branch fails on the trailing 0 and the 10 branch matches.
                    // A duplicate SKU leaves the Set unchanged, but the UI is still recomputed for
                    // every match.
                    alreadyPurchasedSubscriptions.add(sku);
                    invalidateCurrentSubscriptions();

                }
            }
        }
    }

    /**
     * Asks Play for the prices of all 11 tiers in one asynchronous query. Only the base tier and
     * _next1 update the price views, and the full list is kept so processSubscribe can find any
     * tier.
     */
    private void checkGooglePlayPrices() {

        // Every tier determineNextFreeSubscription can offer; only skuList.get(0) appears in the
        // failure log.
        final List<String> skuList = new ArrayList<>();
        skuList.add("promote_local_business");
        for (int i = 1; i <= 10; i++) {
            skuList.add("promote_local_business_next" + i);
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        // The callback can arrive after the constructor has returned. It writes m_skuDetailsList
        // and the two price TextViews.
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "Unsuccessful query for type: " + skuList.get(0) + ". Error code: " + billingResult.getResponseCode());
                        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {

                            // The whole list is replaced only when the reply is non-empty, so an
                            // empty reply keeps any earlier list.
                            m_skuDetailsList = skuDetailsList;

                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                skuDetails.getPrice();

                                Log.i(TAG, "Adding sku: " + skuDetails);

                                if (sku.equals("promote_local_business")) {
                                    // Micros are converted to currency units, then divided by 12
                                    // for a per-month figure. Example: 119880000 micros gives
                                    // 119.88, divided by 12 gives 9.99, printed as 9.99.
                                    double priceMonthly = skuDetails.getPriceAmountMicros() / 1E06 / 12.0;
                                    String month = decimalFormatter.format(priceMonthly);
                                    // a whole amount is shown as a .99 price
                                    if (month.indexOf(decimalFormatter.getDecimalFormatSymbols().getDecimalSeparator()) < 0) {
                                        // Example: 120000000 micros gives exactly 10, printed as
                                        // 10 with no separator, so 9.99 is formatted instead.
                                        month = PromoteLocalBusinessWindow.decimalFormatter.format(priceMonthly - 0.01);
                                    }

                                    txtPrice.setText(month + " " + skuDetails.getPriceCurrencyCode());
                                } else if (sku.equals("promote_local_business_next1")) {
                                    // The promo price gets no .99 adjustment. Example: 59880000
                                    // micros prints as 4.99, while 60000000 prints as 5.
                                    double priceMonthly = skuDetails.getPriceAmountMicros() / 1E06 / 12.0;
                                    txtPricePromo.setText(PromoteLocalBusinessWindow.decimalFormatter.format(priceMonthly) + " " + skuDetails.getPriceCurrencyCode());
                                }
                            }
                        }
                    }
                });

    }
}
