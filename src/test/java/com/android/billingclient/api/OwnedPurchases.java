package com.android.billingclient.api;

import java.util.Arrays;

/** For tests alone: makes the billing stand-in report products as owned (purchased, acknowledged), or none again. */
public final class OwnedPurchases {
    private OwnedPurchases() {
    }

    public static void own(String... skus) {
        BillingClient.owned.clear();
        BillingClient.owned.addAll(Arrays.asList(skus));
    }

    public static void clear() {
        BillingClient.owned.clear();
    }
}
