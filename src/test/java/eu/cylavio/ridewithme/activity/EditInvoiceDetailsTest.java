/*
 * Drives the invoice details dialog reached through the promote-business drawer entry, then checks
 * where the entered details end up. Text fields are filled or left empty, the save button is
 * pressed, and the outcome is read from the app's shared preferences, from the invoices the server
 * replacement kept, or from the error alert. Each test gets its dialog from open(), which relies
 * on ShadowDialog returning the most recently shown dialog.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.Wait;
import stubserver.Kept;

/** Invoice details, reached from promote a local business: kept on the device and sent to users/invoicedetails. */
@RunWith(RobolectricTestRunner.class)
public class EditInvoiceDetailsTest {

    /**
     * Two dialogs open in turn: the promote window, then the details dialog opened by its invoice
     * link. Taking the latest dialog after the click therefore yields the details dialog.
     */
    private static Dialog open() throws Exception {
        PaidExtras.openFromDrawer(R.id.nav_promote_business);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtEditInvoiceData).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static EditText field(Dialog d, int id) {
        return d.findViewById(id);
    }

    @Test
    public void detailsSavedAndSent() throws Exception {
        // Signing in first gives the empty fields a profile to start from.
        PaidExtras.signIn();
        Dialog d = open();
        // empty fields start from the signed-in profile
        assertEquals("Local Rider", field(d, R.id.txtCompanyName).getText().toString());
        assertEquals(PaidExtras.EMAIL, field(d, R.id.txtContactEmail).getText().toString());
        field(d, R.id.txtTaxId).setText("PL-5260001246");
        field(d, R.id.txtInvoiceAddress).setText("Rynek 1, Kazimierz Dolny");
        d.findViewById(R.id.btnSaveInvoiceInfo).performClick();
        // Saving sends in the background, so the looper is run until the dialog closes rather than
        // being checked right after the click.
        Wait.until(() -> !d.isShowing());

        SharedPreferences saved = d.getContext().getSharedPreferences("invloce_details", 0);
        assertEquals("PL-5260001246", saved.getString("taxid", ""));
        // Only the last kept invoice is read, so earlier entries in the list do not affect the
        // checks.
        List<JSONObject> kept = Kept.invoices();
        JSONObject last = kept.get(kept.size() - 1);
        assertEquals(PaidExtras.EMAIL, last.getString("user_email"));
        assertEquals("Local Rider", last.getString("companyname"));
        assertEquals("Rynek 1, Kazimierz Dolny", last.getString("address"));
        // Details saved without a purchase go out with an empty purchases array.
        assertEquals(0, last.getJSONArray("purchases").length());
    }

    @Test
    public void refusedDetailsShowTheErrorAndStay() throws Exception {
        Dialog d = open();   // a guest: nothing to start from, the server refuses the empty company name
        d.findViewById(R.id.btnSaveInvoiceInfo).performClick();
        // The refusal comes back asynchronously, so the test waits for an alert instead of reading
        // one at once.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(d.getContext().getString(R.string.invoice_details_store_error_message),
                shadowOf(error).getMessage().toString());
        assertTrue(d.isShowing());
    }
}
