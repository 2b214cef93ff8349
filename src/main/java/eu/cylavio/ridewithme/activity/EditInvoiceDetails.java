/*
 * Shows a full-screen dialog for editing invoice details, saves them on the device and posts them
 * to a backend together with the user's current Play subscription purchases. On construction it
 * fills the five fields from the "invloce_details" preferences, falls back to the profile's email
 * and display name, and starts a BillingClient connection whose callbacks refresh mPurchases.
 * Pressing save first commits the fields locally, then runs NotifyAboutInvoiceDetailsChangeTask
 * with the device ID, the current mPurchases and the field texts. The task dismisses the dialog
 * when the server replies with success, and shows an error alert otherwise.
 */
package eu.cylavio.ridewithme.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.http.HttpHelper;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditInvoiceDetails extends Dialog{
    private static final String TAG = "EditInvoiceDetails";


    private static DecimalFormat decimalFormatter = new DecimalFormat("#.##");
    /**
     * Kept for preference access, the device ID lookup and the error alert shown from the
     * background task's UI-thread callback.
     */
    Context context_;
    private final Button btnSaveInvoiceInfo;
    private final EditText txtCompanyName;
    private final EditText txtTaxId;
    private final EditText txtInvoiceAddress;
    private final EditText txtContactEmail;
    private final EditText txtContactPhone;
    private final BillingClient mBillingClient;
    /**
     * Stays null until a subscription query returns OK, and a failed query leaves the previous
     * list in place, so it can be null when the user taps save.
     */
    private List<Purchase> mPurchases;
    private Set<String> alreadyPurchasedSubscriptions = new HashSet<>();

    /**
     * The EditTexts are looked up before loadSavedDetails because it writes into them. The billing
     * connection is started last and fills mPurchases asynchronously, possibly after the dialog is
     * already showing.
     */
    public EditInvoiceDetails(Context context) {
        super(context);
        this.context_=  context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.content_invoice_info);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        btnSaveInvoiceInfo = findViewById(R.id.btnSaveInvoiceInfo);
        btnSaveInvoiceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The local save uses commit, so the values are written whether or not the network
                // request that follows succeeds.
                processSaveInvoiceDetails();

                String deviceId = LocalConfiguration.getUniqueDeviceUID(context_.getContentResolver(), context_);
                // The purchases list and the field texts are captured at click time. If billing
                // has not answered yet, null is passed and the request carries an empty purchases
                // array.
                NotifyAboutInvoiceDetailsChangeTask task = new NotifyAboutInvoiceDetailsChangeTask(deviceId, mPurchases,
                        txtCompanyName.getText().toString(),
                        txtTaxId.getText().toString(),
                        txtInvoiceAddress.getText().toString(),
                        txtContactEmail.getText().toString(),
                        txtContactPhone.getText().toString());
                // No parameters are passed because doInBackground ignores its varargs and works
                // only from the constructor fields.
                task.execute();

            }
        });
        txtCompanyName = findViewById(R.id.txtCompanyName);
        txtTaxId = findViewById(R.id.txtTaxId);
        txtInvoiceAddress = findViewById(R.id.txtInvoiceAddress);
        txtContactEmail = findViewById(R.id.txtContactEmail);
        txtContactPhone = findViewById(R.id.txtContactPhone);


        btnSaveInvoiceInfo.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/salaryma.ttf"));

        loadSavedDetails();

        mBillingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {

                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult,
                                                   List<Purchase> purchases) {

                        // The purchases handed to this callback are ignored, and the cached
                        // subscription list is queried again instead.
                        checkGooglePlayPurchases();
                    }
                })
                .enablePendingPurchases()
                .build();
        // Only an OK setup result triggers a query. A disconnect is ignored, so mPurchases keeps
        // whatever value it last had.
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
    }

    /**
     * Writes the five texts under fixed keys. loadSavedDetails reads the same file and keys, so
     * the two must be changed together.
     */
    private void processSaveInvoiceDetails(){
        SharedPreferences mPrefs = context_.getSharedPreferences("invloce_details", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("companyname", txtCompanyName.getText().toString());
        editor.putString("taxid", txtTaxId.getText().toString());
        editor.putString("address", txtInvoiceAddress.getText().toString());
        editor.putString("email", txtContactEmail.getText().toString());
        editor.putString("phone", txtContactPhone.getText().toString());
        editor.commit();
    }

    /**
     * A missing key becomes an empty string, which is what lets the profile fallbacks below apply.
     */
    private void loadSavedDetails(){
        SharedPreferences mPrefs = context_.getSharedPreferences("invloce_details", Context.MODE_PRIVATE);
        txtCompanyName.setText(mPrefs.getString("companyname", ""));
        txtTaxId.setText(mPrefs.getString("taxid", ""));
        txtInvoiceAddress.setText(mPrefs.getString("address", ""));
        txtContactEmail.setText(mPrefs.getString("email", ""));
        txtContactPhone.setText(mPrefs.getString("phone", ""));

        // This reads MapsActivityHelper.myProfile, so that profile must be set before the dialog
        // is built. Only an empty email field is prefilled, so a saved email is never replaced;
        // for example, with no saved email and a non-empty profile email, the profile email is
        // shown.
        if (txtContactEmail.getText().toString().isEmpty() && MapsActivityHelper.myProfile.getDisplayEmail() != null && !MapsActivityHelper.myProfile.getDisplayEmail().isEmpty()){
            txtContactEmail.setText(MapsActivityHelper.myProfile.getDisplayEmail());
        }

        // The profile's display name fills the company name field in the same way, but only when
        // nothing was saved there.
        if (txtCompanyName.getText().toString().isEmpty() && MapsActivityHelper.myProfile.getDisplayName() != null && !MapsActivityHelper.myProfile.getDisplayName().isEmpty()){
            txtCompanyName.setText(MapsActivityHelper.myProfile.getDisplayName());
        }

    }

    /**
     * Reads the owned subscriptions synchronously from the billing client and passes the result to
     * the overload below.
     */
    private void checkGooglePlayPurchases(){



        checkGooglePlayPurchases(mBillingClient.queryPurchases(BillingClient.SkuType.SUBS));
    }

    private void checkGooglePlayPurchases(Purchase.PurchasesResult purchasesResult){

        // On a non-OK code the failure is only logged, and mPurchases keeps its earlier value.
        if(purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Unsuccessful query. Error code: " + purchasesResult.getResponseCode());
        } else {
            mPurchases = purchasesResult.getPurchasesList();


        }

    }


    /**
     * Posts the invoice details and the purchase data off the UI thread, then closes the dialog or
     * reports an error on the UI thread.
     */
    class NotifyAboutInvoiceDetailsChangeTask extends AsyncTask<String, Void, Boolean> {
        private final String urlStr = "https://backend.example:5001/users/invoicedetails/";
        private final String android_id;
        private final List<Purchase> purchases;
        private final String companyname;
        private final String taxid;
        private final String address;
        private final String email;
        private final String phone;


        /**
         * The strings are snapshots, so edits made after the tap do not change this request.
         */
        public NotifyAboutInvoiceDetailsChangeTask(String android_id, List<Purchase> mPurchases, String companyname, String taxid, String address, String email, String phone) {
            this.android_id = android_id;
            this.purchases = mPurchases;
            this.companyname = companyname;
            this.taxid = taxid;
            this.address = address;
            this.email = email;
            this.phone = phone;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // This value is only reached when a JSONException is caught, so a parse failure yields
            // false.
            boolean result = false;

            try {

                JSONObject jsonStatus = new JSONObject();

                // The JSON keys match the preference keys except companyname, which is used in
                // both places as is.
                jsonStatus.put("companyname",companyname);
                jsonStatus.put("taxid", taxid);
                jsonStatus.put("address", address);
                jsonStatus.put("email", email);
                jsonStatus.put("phone", phone);

                JSONArray jsonPurchases = new JSONArray();

                // purchases stay unknown until the billing client has answered
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        JSONObject oPurchase = new JSONObject();
                        oPurchase.put("orderId", purchase.getOrderId());
                        oPurchase.put("packageName", purchase.getPackageName());
                        oPurchase.put("signature", purchase.getSignature());
                        oPurchase.put("purchaseTime", purchase.getPurchaseTime());
                        oPurchase.put("purchaseToken", purchase.getPurchaseToken());

                        // Only the first SKU of each purchase is sent. A purchase with an empty
                        // SKU list is sent with an empty sku string.
                        String sku = "";
                        if ( !purchase.getSkus().isEmpty()){
                            sku = purchase.getSkus().get(0);
                        }

                        oPurchase.put("sku", sku);
                        oPurchase.put("autoRenewing", purchase.isAutoRenewing());

                        jsonPurchases.put(oPurchase);
                    }
                }

                // The purchases key is always present, even when it holds an empty array.
                jsonStatus.put("purchases", jsonPurchases);

                // Sends the body as a POST through HttpHelper with a timeout argument of 10000,
                // and reads the response text from the returned connection's stream.
                String resultJson = HttpHelper.readFromHttpStandardOutput(HttpHelper.openHttpsConnection(urlStr, jsonStatus, "POST", 10000).is);
                JSONObject myjson = new JSONObject(resultJson);
                // The reply counts as success only when a boolean "success" is true. A missing key
                // gives false, and a non-boolean value makes getBoolean throw, which is caught
                // above and also gives false.
                return myjson.has("success") && myjson.getBoolean("success");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the dialog stays open with the fields intact, so the user can try saving
            // again.
            if (result){
                dismiss();
            } else {
                AlertDialogHelper.showInformationMessage(context_,
                        context_.getString(R.string.text_error),
                        context_.getString(R.string.invoice_details_store_error_message));
            }
        }
    }
}
