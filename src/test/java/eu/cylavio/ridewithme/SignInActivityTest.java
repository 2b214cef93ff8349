/*
 * Robolectric tests of the account screens: email sign-in, saved-credential sign-in, Google and
 * Facebook sign-in, password reset, sign-up, guest use and the privacy policy, all against the
 * stub server. Each test builds a fresh screen, acts on its views and then waits for the screen to
 * finish or for a dialog to appear, because replies arrive asynchronously. Results are read from
 * the static MapsActivityHelper.myProfile, which keeps the session and saved credentials between
 * steps of a test and across tests.
 */
package eu.cylavio.ridewithme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.cylavio.ridewithme.activity.PrivacyPolicyActivity;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import stubserver.StubServer;

/** The account jobs of the sign-in screen, against the server replacement and the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    /**
     * The provider sign-ins also end with this address, so each path lands on the same account.
     */
    private static final String EMAIL = "rider@ridewithme.local";

    @Before
    public void setUp() {
        StubServer.ensureStarted();
    }

    private static SignInActivity start() {
        // No intent extras are passed, which is how the screen starts when opened on its own.
        return Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void signIn(SignInActivity a, String email, String password) {
        type(a, R.id.input_email, email);
        type(a, R.id.input_password, password);
        a.findViewById(R.id.btnSignIn).performClick();
    }

    @Test
    public void signInByEmailAndPassword() throws Exception {
        SignInActivity a = start();
        signIn(a, EMAIL, "secret1");
        // On success the screen finishes itself, and the profile then holds the email and display
        // name the server returned.
        Wait.until(a::isFinishing);
        assertTrue(MapsActivityHelper.myProfile.backedSessionValid());
        assertEquals(EMAIL, MapsActivityHelper.myProfile.getDisplayEmail());
        assertEquals("Local Rider", MapsActivityHelper.myProfile.getDisplayName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        SignInActivity a = start();
        signIn(a, EMAIL, "not-the-password");
        // A refused login shows an alert dialog and leaves the screen open without a session.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(a.isFinishing());
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());
    }

    @Test
    public void emptyEmailIsNotSent() {
        SignInActivity a = start();
        signIn(a, "", "secret1");
        // An empty email is caught on the field itself: the error is set and no dialog appears,
        // which shows that no request went out.
        assertNotNull(((EditText) a.findViewById(R.id.input_email)).getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.isFinishing());
    }

    @Test
    public void savedCredentialsSignInAutomatically() throws Exception {
        SignInActivity first = start();
        signIn(first, EMAIL, "secret1");
        Wait.until(first::isFinishing);
        // clearSession drops only the server session; the saved email and password remain for the
        // next screen to use.
        MapsActivityHelper.myProfile.clearSession(first);   // session gone, credentials kept
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());

        SignInActivity again = start();
        // The fresh screen signs in with the saved credentials and finishes without any typing.
        Wait.until(again::isFinishing);
        assertTrue(MapsActivityHelper.myProfile.backedSessionValid());
    }

    @Test
    public void failedSavedLoginIsNotResentWhenTheScreenComesBack() throws Exception {
        SignInActivity first = start();
        signIn(first, EMAIL, "secret1");
        Wait.until(first::isFinishing);
        MapsActivityHelper.myProfile.clearSession(first);
        MapsActivityHelper.myProfile.setSavedPassword(first, "changed-elsewhere");   // the saved password no longer holds

        ActivityController<SignInActivity> c = Robolectric.buildActivity(SignInActivity.class).setup();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A retried login would show another toast, so the count taken after the first failure
        // serves as the baseline.
        int failures = ShadowToast.shownToastCount();
        // This lifecycle round trip is what the screen sees when it comes back after another
        // screen finishes.
        c.pause().stop().restart().resume();   // back from the sign-up screen the failure offered
        Wait.until(Wait::tasksDone);
        // An unchanged toast count shows that the resume did not resend the failed saved login.
        assertEquals(failures, ShadowToast.shownToastCount());
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());
    }

    @Test
    public void googleSignIn() throws Exception {
        SignInActivity a = start();
        a.findViewById(R.id.btnSignInGooglePlus).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // The request intent is handed back as the OK result, completing the Google flow; the same
        // is done for Facebook below.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
        Wait.until(a::isFinishing);
        assertEquals(EMAIL, MapsActivityHelper.myProfile.getDisplayEmail());
        // A Google sign-in is flagged in the profile, unlike one made by email.
        assertTrue(MapsActivityHelper.myProfile.signedInByGooglePlus);
    }

    @Test
    public void facebookSignIn() throws Exception {
        SignInActivity a = start();
        a.findViewById(R.id.btnSignInFacebook).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
        Wait.until(a::isFinishing);
        assertEquals(EMAIL, MapsActivityHelper.myProfile.getDisplayEmail());
    }

    @Test
    public void passwordReset() throws Exception {
        SignInActivity a = start();
        type(a, R.id.input_email, EMAIL);
        // The reset is requested for the email typed into the field, and the confirming dialog
        // names that address.
        a.findViewById(R.id.txtPasswordReset).performClick();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(EMAIL));
    }

    @Test
    public void createAccount() throws Exception {
        SignInActivity a = start();
        // A nanoTime-based address keeps reruns against the same server from meeting an account
        // that already exists.
        String email = "new-" + System.nanoTime() + "@ridewithme.local";
        type(a, R.id.input_email, email);
        a.findViewById(R.id.txtCreateAccount).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
        // The sign-up screen receives the email typed on the sign-in screen.
        assertEquals(email, ((TextView) signUp.findViewById(R.id.input_email)).getText().toString());
        type(signUp, R.id.input_name, "New Rider");
        type(signUp, R.id.input_password, "pw-1234");
        signUp.findViewById(R.id.btnSignUp).performClick();
        Wait.until(signUp::isFinishing);
        assertEquals(email, MapsActivityHelper.myProfile.getDisplayEmail());
        // A successful sign-up signs the user in directly, without another pass through the
        // sign-in screen.
        assertTrue(MapsActivityHelper.myProfile.backedSessionValid());
    }

    @Test
    public void continueAsGuest() {
        SignInActivity a = start();
        a.findViewById(R.id.txtContinueAsGuest).performClick();
        // Guest use finishes the screen at once, with no wait and no session.
        assertTrue(a.isFinishing());
        assertFalse(MapsActivityHelper.myProfile.backedSessionValid());
    }

    @Test
    public void privacyPolicyFromServerAgreeAndDontAgree() throws Exception {
        ActivityController<PrivacyPolicyActivity> c = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();
        PrivacyPolicyActivity a = c.get();
        TextView text = a.findViewById(R.id.txtPrivacyPolicy);
        // The policy text loads from the server, so the test waits for it before pressing either
        // button.
        Wait.until(() -> text.getText().toString().contains("Privacy policy"));

        a.findViewById(R.id.btnDontAgree).performClick();
        // Disagreeing starts an ACTION_DELETE intent, the platform's uninstall request, and leaves
        // the policy screen open; agreeing finishes it.
        assertEquals(Intent.ACTION_DELETE, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btnAgree).performClick();
        assertTrue(a.isFinishing());
    }
}
