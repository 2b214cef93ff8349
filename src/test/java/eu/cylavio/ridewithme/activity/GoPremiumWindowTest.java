/*
 * Checks the go-premium window opened from the drawer against the test billing client, whose owned
 * purchases a test sets through OwnedPurchases before opening the window. The tests press the
 * window's buttons, then read back the premium flag in MyApplication, the dialog's views, a toast,
 * a log tag or a shared preference. Purchases are cleared after every test, so each test starts
 * unpaid unless it owns something itself.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.OwnedPurchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.R;

/** Go premium, opened from the drawer, against the billing stand-in (unpaid unless a test says). */
@RunWith(RobolectricTestRunner.class)
public class GoPremiumWindowTest {

    /**
     * Runs after each test so that a subscription owned in one test does not make the next one
     * premium.
     */
    @After
    public void unpaid() {
        OwnedPurchases.clear();
    }

    private static Dialog open() throws Exception {
        PaidExtras.openFromDrawer(R.id.nav_go_premium);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void offerShownAndPurchaseEndsUnpaid() throws Exception {
        Dialog w = open();
        assertTrue(w.isShowing());
        assertTrue(w.findViewById(R.id.btnSend).isShown());

        w.findViewById(R.id.btnSend).performClick();
        // The purchase flow answers through posted work, and idling the main looper lets that
        // answer arrive before the checks.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // the flow started with the queried details
        // The billing response code is logged under the tag EEEEE. A first entry of USER_CANCELED
        // shows the flow ended without a purchase.
        assertEquals(String.valueOf(BillingClient.BillingResponseCode.USER_CANCELED),
                ShadowLog.getLogsForTag("EEEEE").get(0).msg);
        assertFalse(MyApplication.isPremiumSubscriptionPurchased());
        // Nothing was bought, so the buy button is still offered.
        assertTrue(w.findViewById(R.id.btnSend).isShown());
    }

    @Test
    public void laterIsRemembered() throws Exception {
        Dialog w = open();
        long before = System.currentTimeMillis();
        w.findViewById(R.id.btnLater).performClick();
        // Later closes the window at once and stores when it was pressed. Comparing with a time
        // read just before the click shows the stored value comes from this press.
        assertFalse(w.isShowing());
        assertTrue(w.getContext().getSharedPreferences("user_local_preferences", 0)
                .getLong("lastInterestedPremiumTimestamp", 0) >= before);
    }

    @Test
    public void ownedSubscriptionIsRecognisedAsPremium() throws Exception {
        // The subscription is owned before the window opens, so the window finds it when it opens.
        OwnedPurchases.own("premium_subscription");
        Dialog w = open();
        assertTrue(MyApplication.isPremiumSubscriptionPurchased());
        assertEquals(w.getContext().getString(R.string.welcome_premium_user),
                ((TextView) w.findViewById(R.id.txtContactUs)).getText().toString());
        // A premium user sees no buy button but does see an unsubscribe one.
        assertEquals(View.GONE, w.findViewById(R.id.btnSend).getVisibility());
        assertTrue(w.findViewById(R.id.btnUnsubscribe).isShown());
        assertEquals(w.getContext().getString(R.string.welcome_in_premium), ShadowToast.getTextOfLatestToast());
    }
}
