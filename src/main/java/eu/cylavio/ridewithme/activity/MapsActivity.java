package eu.cylavio.ridewithme.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import eu.cylavio.ridewithme.R;

/**
 * The main screen, the launcher.
 */
public class MapsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
    }

    public void loadNavHeaderIcons() {
    }
}
