/*
 * Dialog that lists the items of the user's active promotion and asks a server to generate a promo
 * code. onCreateView binds the views, connects the shop and contact links, and fills up to four
 * item rows from the profile held in MapsActivityHelper.myProfile. Pressing send first checks the
 * backend session: if it is not valid, sign-in is opened; otherwise GeneratePromoCodeTask runs.
 * The task swaps the send button for a progress bar and POSTs to the coupon endpoint. It then
 * parses the coupon from the JSON reply into a GeneratePromoCodeResult and, back on the UI thread,
 * shows the code, calls the unauthorized handler or shows an error message. The code shown can be
 * tapped to copy it to the clipboard.
 */
package eu.cylavio.ridewithme.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;
import eu.cylavio.ridewithme.tasks.UserFeaturePromotion;
import eu.cylavio.ridewithme.tasks.UserFeaturePromotionItem;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeGeneratorWindow extends DialogFragment {
    private ProgressBar progressReporting;
    private View btnClose;
    private TextView txtShop;
    private TextView txtContactUs;
    private TextView txtPromoCode;
    private Button btnSend;

    private View layoutItem0;
    private View layoutItem1;
    private View layoutItem2;
    private View layoutItem3;

    /**
     * These lists are parallel: index i in layoutItems is the row that holds tvItems index i. Both
     * are filled in onCreateView in the same order, and fillView depends on that.
     */
    private List<View> layoutItems = new ArrayList<View>();
    private List<TextView> tvItems = new ArrayList<TextView>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_promo_code_generator_window, container, false);

        // Drops the dialog title and stretches the window to fill the screen.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        txtPromoCode = (TextView) view.findViewById(R.id.txtPromoCode);

        // Stays hidden until showPromoCode receives a code from the server.
        txtPromoCode.setVisibility(View.GONE);
        txtPromoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClipboard(getContext(), txtPromoCode.getText().toString());
                Toast.makeText(getContext(), getString(R.string.text_clipboard_copy), Toast.LENGTH_SHORT).show();
            }
        });

        txtShop = (TextView) view.findViewById(R.id.txtShop);
        // OR-ing in the underline flag keeps the existing paint flags and makes the text look like
        // a link.
        txtShop.setPaintFlags(txtShop.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.link_shop)));
                getContext().startActivity(browserIntent);
            }
        });

        txtContactUs = (TextView) view.findViewById(R.id.txtContactUs);
        txtContactUs.setPaintFlags(txtContactUs.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mailto URI opens an email app addressed to the premium_email string.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + getContext().getString(R.string.premium_email)));
                getContext().startActivity(browserIntent);
            }
        });

        btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView secondLineText = (TextView) view.findViewById(R.id.txtPromoSecondLineText);
        // Html.fromHtml turns HTML tags in the string resource into styled text.
        secondLineText.setText(Html.fromHtml(getString(R.string.promocode_second_line)));

        progressReporting = (ProgressBar) view.findViewById(R.id.progressReporting);

        btnSend = (Button) view.findViewById(R.id.btnSend);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processGeneratePromoCode();
            }
        });

        layoutItem0 = view.findViewById(R.id.layoutItem0);
        layoutItem1 = view.findViewById(R.id.layoutItem1);
        layoutItem2 = view.findViewById(R.id.layoutItem2);
        layoutItem3 = view.findViewById(R.id.layoutItem3);

        layoutItems.add(layoutItem0);
        layoutItems.add(layoutItem1);
        layoutItems.add(layoutItem2);
        layoutItems.add(layoutItem3);

        TextView tvItem0 = (TextView)view.findViewById(R.id.tvItem0);
        TextView tvItem1 = (TextView)view.findViewById(R.id.tvItem1);
        TextView tvItem2 = (TextView)view.findViewById(R.id.tvItem2);
        TextView tvItem3 = (TextView)view.findViewById(R.id.tvItem3);

        tvItems.add(tvItem0);
        tvItems.add(tvItem1);
        tvItems.add(tvItem2);
        tvItems.add(tvItem3);

        // Must come after both lists are filled, because fillView reads them by index.
        fillView();

        return view;
    }

    /**
     * If there is no active promotion, the rows keep their layout visibility. Otherwise all four
     * rows are hidden, and each item with a non-null description fills the next row in order. For
     * example, descriptions A, null, B show A in row 0 and B in row 1, and rows 2 and 3 stay
     * hidden.
     */
    private void fillView() {
        UserFeaturePromotion promotion = MapsActivityHelper.myProfile.getUserFeatures().getActivePromo();

        if (promotion != null) {
            int index = 0;

            layoutItem0.setVisibility(View.GONE);
            layoutItem1.setVisibility(View.GONE);
            layoutItem2.setVisibility(View.GONE);
            layoutItem3.setVisibility(View.GONE);

            for(UserFeaturePromotionItem item : promotion.items) {
                // index only moves on when a row is filled, so the rows shown stay contiguous;
                // items past the fourth filled row are dropped.
                if (index < layoutItems.size() && item.description != null) {
                    layoutItems.get(index).setVisibility(View.VISIBLE);
                    tvItems.get(index).setText(item.description);
                    index++;
                }
            }
        }
    }

    private void processGeneratePromoCode() {
        // With no valid session the user goes to sign-in instead of calling the server, and the
        // dialog stays open.
        if(!MapsActivityHelper.myProfile.backedSessionValid()) {
            Intent intent = new Intent(getContext(), SignInActivity.class);

            getActivity().startActivity(intent);
        } else {
            new GeneratePromoCodeTask().execute();
        }
    }

    /**
     * Carries the outcome from the background thread to onPostExecute; the coupon fields stay null
     * when the reply leaves them out.
     */
    public class GeneratePromoCodeResult {
        public Boolean apiresult;
        public Integer httpresult;
        public String coupontype;
        public String coupon;
        public String description;
    }

    /**
     * Inner, non-static class so its callbacks can reach the fragment's views and getContext.
     */
    public class GeneratePromoCodeTask extends AsyncTask<String, Void, GeneratePromoCodeResult> {
        private String urlStr = "https://api.carpool.example:5001/coupon/generate";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);
        }

        @Override
        protected GeneratePromoCodeResult doInBackground(String... params) {
            GeneratePromoCodeResult result = new GeneratePromoCodeResult();
            // Starts false, so any reply without success:true ends in the error branch.
            result.apiresult = false;

            try {
                // The request body is an empty JSON object.
                JSONObject postDataParams = new JSONObject();

                HttpConnectionResult conn = HttpHelper.openHttpsConnection(urlStr, postDataParams, "POST", 10000);
                result.httpresult = conn.code;

                String jsonResp = HttpHelper.readFromHttpStandardOutput(conn.is);

                JSONObject jObj = new JSONObject(jsonResp);

                // Expected shape is success:true with hits.result.doc holding coupon, coupontype
                // and description. Each level is checked with has, so a missing key leaves fields
                // null instead of throwing. For example, a reply of success true with doc
                // {coupon:"X"} gives apiresult true and coupon "X".
                if(jObj.has("success")) {
                    if(jObj.getBoolean("success")){
                        // success alone decides apiresult, so a successful reply with no doc still
                        // reaches showPromoCode, with a null coupon.
                        result.apiresult = true;

                        if(jObj.has("hits")) {
                            JSONObject jHits = jObj.getJSONObject("hits");

                            if(jHits.has("result")) {
                               JSONObject jResult = jHits.getJSONObject("result");

                               if(jResult.has("doc")) {
                                   JSONObject jSrc = jResult.getJSONObject("doc");

                                   if(jSrc.has("coupon")) {
                                       result.coupon = jSrc.getString("coupon");
                                   }

                                   if(jSrc.has("coupontype")) {
                                       result.coupontype = jSrc.getString("coupontype");
                                   }

                                   if(jSrc.has("description")) {
                                       result.description = jSrc.getString("description");
                                   }
                               }
                            }
                        }
                    }
                }


            } catch (JSONException e) {
                // A malformed body or a wrong value type ends here. The partly filled result is
                // still returned, and apiresult is already true if the failure came after success
                // was read.
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(GeneratePromoCodeResult result) {
            super.onPostExecute(result);

            // The send button comes back whatever the outcome, before the context check.
            showProgress(false);

            // getContext returns null once the fragment is detached from its activity.
            Context ctx = getContext();
            // the dialog may have been closed while the request ran
            if (ctx == null) return;

            if(result.apiresult) {
                showPromoCode(result.coupon);
            } else {
                // A 401 goes to the shared unauthorized handler. Any other failure, including a
                // 200 reply with success false, shows the generic error.
                if(result.httpresult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    HttpConnectionResult.processUnauthorizedByContext(result.httpresult, ctx);
                }else{
                    AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.text_error), ctx.getString(R.string.somethign_went_wrong_message));
                }
            }
        }
    }

    private void setClipboard(Context context, String text) {
        // Below Honeycomb, the older android.text.ClipboardManager takes the text directly. Newer
        // versions need a ClipData with the label "Copied Text".
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Only one of the send button and the progress bar is visible at a time; hiding send while a
     * request runs keeps a second request from starting.
     */
    private void showProgress(boolean show) {
        if(show) {
            btnSend.setVisibility(View.GONE);
            progressReporting.setVisibility(View.VISIBLE);
        }else{
            btnSend.setVisibility(View.VISIBLE);
            progressReporting.setVisibility(View.GONE);
        }
    }

    private void showPromoCode(String promoCode) {
        // promoCode can be null when the reply had no coupon field, which leaves the view empty
        // but visible.
        txtPromoCode.setText(promoCode);
        txtPromoCode.setVisibility(View.VISIBLE);
    }
}
