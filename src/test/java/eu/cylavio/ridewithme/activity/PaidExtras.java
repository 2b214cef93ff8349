package eu.cylavio.ridewithme.activity;

import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import eu.cylavio.ridewithme.AppStart;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.MapsActivityHelper;

/** How a user reaches the paid extras: the app's start, then an entry of MapsActivity's drawer. */
final class PaidExtras {
    static final String EMAIL = "rider@ridewithme.local";

    private PaidExtras() {
    }

    /** Starts the app and picks the drawer entry; billing's answers (main looper) have arrived on return. */
    static MapsActivity openFromDrawer(int item) throws Exception {
        MapsActivity maps = (MapsActivity) AppStart.launch();
        ((NavigationView) maps.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
        return maps;
    }

    /** Signs the seeded account in through the sign-in screen and waits for its features. */
    static void signIn() throws Exception {
        stubserver.StubServer.ensureStarted();
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.input_email)).setText(EMAIL);
        ((EditText) a.findViewById(R.id.input_password)).setText("secret1");
        a.findViewById(R.id.btnSignIn).performClick();
        Wait.until(() -> MapsActivityHelper.myProfile.getUserFeatures().getActivePromo() != null);
    }
}
