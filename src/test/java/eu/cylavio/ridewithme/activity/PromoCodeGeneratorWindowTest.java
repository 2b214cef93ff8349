/*
 * Drives the promo code screen from the drawer in two cases. With no session, its Send button
 * leads to sign-in. With a freshly created account, the screen shows the active promotion, fetches
 * a code from the stub server and copies that code on tap. open() looks the screen up by its
 * fragment tag, so each test needs the MapsActivity returned by openFromDrawer first.
 */
package eu.cylavio.ridewithme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.SignUpActivity;
import eu.cylavio.ridewithme.Wait;
import eu.cylavio.ridewithme.common.MapsActivityHelper;

/** The promo code screen, opened from the drawer; codes come from the server replacement's coupon/generate. */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeGeneratorWindowTest {

    /**
     * Looks the screen up by its fragment tag; if the fragment is missing, the chained getView
     * throws a NullPointerException and the test fails at once.
     */
    private static View open(MapsActivity maps) {
        return maps.getSupportFragmentManager().findFragmentByTag("promocodegenerator").getView();
    }

    @Test
    public void withoutSessionAsksForSignIn() throws Exception {
        MapsActivity maps = PaidExtras.openFromDrawer(R.id.nav_promo_code);
        // Drains every activity the launch started, so the next started activity read after the
        // click can only come from Send.
        while (shadowOf(maps).getNextStartedActivity() != null)
            ;   // the start's own sign-in offer
        open(maps).findViewById(R.id.btnSend).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
    }

    /** Creates a new account through the sign-in screen's 'Create account' and waits for its features. */
    private static void signUpNewAccount() throws Exception {
        // The stub server must be running before the sign-in screen is built, since the account is
        // created against it.
        stubserver.StubServer.ensureStarted();
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.input_email)).setText("promo-" + System.nanoTime() + "@ridewithme.local");
        // The e-mail typed above carries System.nanoTime(), so every run signs up an account the
        // stub server has not seen; the sign-up screen is then built from the intent this click
        // started.
        a.findViewById(R.id.txtCreateAccount).performClick();
        SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((EditText) s.findViewById(R.id.input_name)).setText("Promo Rider");
        ((EditText) s.findViewById(R.id.input_password)).setText("pw-1234");
        s.findViewById(R.id.btnSignUp).performClick();
        // Sign-up counts as finished once the profile's features report an active promotion, whose
        // texts the window shows below.
        Wait.until(() -> MapsActivityHelper.myProfile.getUserFeatures().getActivePromo() != null);
    }

    @Test
    public void newAccountSeesActivePromotionAndCopiesTheServersCode() throws Exception {
        signUpNewAccount();
        View v = open(PaidExtras.openFromDrawer(R.id.nav_promo_code));
        // Item 0 holds the promotion's title; item 2 is shown and item 3 is gone, so the list
        // reaches item 2 but not item 3.
        assertEquals("One month of RideWithMe premium for free", ((TextView) v.findViewById(R.id.tvItem0)).getText().toString());
        assertTrue(v.findViewById(R.id.layoutItem2).isShown());
        assertEquals(View.GONE, v.findViewById(R.id.layoutItem3).getVisibility());

        TextView code = v.findViewById(R.id.txtPromoCode);
        v.findViewById(R.id.btnSend).performClick();
        // The code view stays hidden until the server's answer arrives, so waiting for it to show
        // waits for the request.
        Wait.until(code::isShown);
        // Expected form: RWM-, six hex digits, a dash and six more, e.g. RWM-0A1B2C-3D4E5F.
        assertTrue(code.getText().toString().matches("RWM-[0-9A-F]{6}-[0-9A-F]{6}"));
        code.performClick();
        // Tapping the code puts it on the clipboard; the first item of the primary clip must equal
        // the shown text.
        ClipboardManager clipboard = v.getContext().getSystemService(ClipboardManager.class);
        assertEquals(code.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
