/*
 * Opens the promote-a-local-business dialog from the drawer and checks the price it takes from the
 * billing catalogue, and what owned subscriptions change. OwnedPurchases holds owned products
 * across calls, so a test seeds it before open() and the @After clears it. Each purchase click is
 * made with no payment, and the dialog must stay in its offer state afterwards.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.OwnedPurchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.cylavio.ridewithme.R;

/**
 * Promote a local business, opened from the drawer: the next tier's price from the billing
 * catalogue (promote_local_business 2399.88 PLN a year, further tiers 1799.88 PLN).
 */
@RunWith(RobolectricTestRunner.class)
public class PromoteLocalBusinessWindowTest {

    /**
     * Owned products are static state; clearing them keeps one test's ownership from reaching the
     * next.
     */
    @After
    public void unpaid() {
        OwnedPurchases.clear();
    }

    private static Dialog open() throws Exception {
        PaidExtras.openFromDrawer(R.id.nav_promote_business);
        // openFromDrawer has idled the main looper, so the latest dialog is the one the drawer
        // entry opened.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    @Test
    public void firstTierPriceShownAndPurchaseEndsUnpaid() throws Exception {
        Dialog w = open();
        // 199.99 equals the yearly 2399.88 PLN over 12 months; with nothing owned, no promo price
        // is shown.
        assertEquals("199.99 PLN", text(w, R.id.txtPrice));
        assertEquals(View.GONE, w.findViewById(R.id.txtPricePromo).getVisibility());

        w.findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();
        // With no alert raised, the purchase flow started; with no payment, the header returns to
        // the offer text and Send stays available.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // the flow started
        assertEquals(w.getContext().getString(R.string.promote_local_business_offer), text(w, R.id.txtHeaderText));
        assertTrue(w.findViewById(R.id.btnSend).isShown());
    }

    @Test
    public void ownedTiersCountedByExactNameAndTheNextOneOffered() throws Exception {
        // Only promote_local_business and promote_local_business_next1 are counted, so the header
        // reads 2 and promote_local_business2 is ignored.
        OwnedPurchases.own(
                "promote_local_business", "promote_local_business_next1", "promote_local_business2");
        Dialog w = open();
        assertEquals(w.getContext().getString(R.string.you_already_own_n_subscriptions, "2"), text(w, R.id.txtHeaderText));
        // 149.99 equals the further tiers' 1799.88 PLN over 12 months.
        assertEquals("149.99 PLN", text(w, R.id.txtPricePromo));
        assertTrue(w.findViewById(R.id.txtPricePromo).isShown());

        w.findViewById(R.id.btnSend).performClick();   // the third tier, promote_local_business_next2
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
