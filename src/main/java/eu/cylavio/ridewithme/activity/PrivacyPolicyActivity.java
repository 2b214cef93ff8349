/*
 * Shows a privacy policy text downloaded over HTTPS and lets the user either accept it or start
 * uninstalling the app. onCreate binds the views, sets up both buttons and then starts
 * LoadPrivacyPolicyRequestAsync. The task shows the progress bar on the UI thread, reads the whole
 * response body on a background thread, then hides the bar and puts the text into the text view.
 * Agreeing just closes the screen; disagreeing opens the system uninstall prompt for this package.
 */
package eu.cylavio.ridewithme.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

public class PrivacyPolicyActivity extends AppCompatActivity {
    /**
     * Visible only while the policy download runs; updateUI switches it on and off.
     */
    private ProgressBar progressBarWorking;
    private TextView txtPrivacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBarWorking = findViewById(R.id.progressBarWorking);
        txtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy);

        Button btnAgree = findViewById(R.id.btnAgree);
        Button btnDontAgree = findViewById(R.id.btnDontAgree);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/salaryma.ttf");

        btnAgree.setTypeface(font);
        btnDontAgree.setTypeface(font);

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing only closes this screen; nothing is stored or sent here.
                PrivacyPolicyActivity.this.finish();
            }
        });

        btnDontAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DELETE with a "package:" URI asks the system to uninstall the named app,
                // here this app's own package.
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivity(intent);
            }
        });

        // Started last so both fields used by the task's callbacks are already bound.
        new LoadPrivacyPolicyRequestAsync().execute();
    }

    /**
     * GONE, not INVISIBLE, so the hidden bar takes no space in the layout.
     */
    private void updateUI(boolean isWorking) {
        if (isWorking) {
            progressBarWorking.setVisibility(View.VISIBLE);
        } else {
            progressBarWorking.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's Up arrow, enabled in onCreate, behaves like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Declared as an inner, non-static class so its callbacks can call updateUI and reach
     * txtPrivacyPolicy.
     */
    class LoadPrivacyPolicyRequestAsync extends AsyncTask<String, Void, String> {
        private final String urlStr = "https://carpool.example/privacypolicy.txt";

        public LoadPrivacyPolicyRequestAsync() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            updateUI(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; the params are ignored and the full response body becomes
            // the result.
            HttpConnectionResult conn = HttpHelper.openHttpsConnection(urlStr);
            return HttpHelper.readFromHttpStandardOutput(conn.is);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so it can touch views; the text is shown
            // exactly as received.
            updateUI(false);

            txtPrivacyPolicy.setText(result);
        }
    }
}
