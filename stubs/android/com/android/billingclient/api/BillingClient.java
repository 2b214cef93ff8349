// Stand-in for Play Billing 4.x's BillingClient. It answers "unpaid": no purchases are owned and
// every purchase flow ends without a purchase (the PurchasesUpdatedListener gets USER_CANCELED
// and no list). Product details come from the catalogue file (see Catalogue). Answers come on the
// main looper. Nothing here makes it paid: only the tests fill its package-private list of owned
// products (through a helper among the tests).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {

    /**
     * Only some of Play Billing's response codes are defined here; the ones present have the same
     * values as in the library.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** SKUs reported as owned until consumed: empty, unless a test filled it. */
    static final List<String> owned = new CopyOnWriteArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * Setup always succeeds on the next main-looper turn without binding to any service, whereas
     * the real client connects to Google Play and can fail. onBillingServiceDisconnected is never
     * called by this stub.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onSkuDetailsResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = Catalogue.details(sku, params.getSkuType());
            if (details != null) found.add(details);
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** The owned purchases of that type: none, unless a test made some owned. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : owned) {
            String type = Catalogue.typeOf(sku);
            if (type == null || type.equals(skuType)) purchases.add(ownedPurchase(sku, skuType));
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), purchases);
    }

    private Purchase ownedPurchase(String sku, String skuType) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STAND-IN-" + Math.abs(sku.hashCode()))
                    .put("packageName", context.getPackageName())
                    .put("productIds", new JSONArray().put(sku))
                    .put("purchaseTime", 0L)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", tokenOf(sku))
                    .put("autoRenewing", SkuType.SUBS.equals(skuType))
                    .put("acknowledged", true);
            // The signature is an empty string, whereas real purchases carry Google Play's
            // signature of the purchase JSON.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tokenOf(String sku) {
        return "stand-in-token-" + sku;
    }

    /**
     * Returns OK and then reports to the PurchasesUpdatedListener that the user cancelled; an
     * owned product gives ITEM_ALREADY_OWNED and no flow, missing SKU details DEVELOPER_ERROR.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        SkuDetails details = params.getSkuDetails();
        if (details == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "no SKU details given");
        }
        if (owned.contains(details.getSku())) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "item already owned");
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "purchase cancelled"), null));
        return result(BillingResponseCode.OK, "");
    }

    /** Consuming an owned product makes it no longer owned; anything else is ITEM_NOT_OWNED. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            for (String sku : owned) {
                if (tokenOf(sku).equals(params.getPurchaseToken())) {
                    owned.remove(sku);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final BillingResult consumed = result(code, "");
        mainHandler.post(() -> responseListener.onConsumeResponse(consumed, params.getPurchaseToken()));
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("please provide a valid Context");
            }
            if (listener == null) {
                throw new IllegalArgumentException("please provide a valid listener for purchases updates");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("support for pending purchases must be enabled");
            }
            return new BillingClient(context, listener);
        }
    }
}
