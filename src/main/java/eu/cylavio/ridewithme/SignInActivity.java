/*
 * Sign-in screen that authenticates by email and password, Google or Facebook, and can request a
 * password reset. Each route that obtains credentials starts a RegisterUserTask whose reply comes
 * back through registerUserTaskResponseReceived, which dispatches on the returned action and
 * finishes the activity on loginok. onStart connects the Google API client and tries an automatic
 * sign-in, first with saved email and password, otherwise by silent Google sign-in, using two
 * fields so a failed attempt is not repeated on every start. startProcessingRequest and
 * hideProgressDialog share the progress dialog, and btnSignIn is disabled while a request runs and
 * re-enabled by each outcome handler.
 */
package eu.cylavio.ridewithme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import eu.cylavio.ridewithme.common.AlertDialogHelper;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.RegisterAction;
import eu.cylavio.ridewithme.common.RegisterResult;
import eu.cylavio.ridewithme.common.VersionInformation;
import eu.cylavio.ridewithme.http.RegisterUserTask;

/**
 * Acts as its own listener for RegisterUserTask replies and for GoogleApiClient connection events.
 */
public class SignInActivity extends AppCompatActivity implements RegisterUserTask.RegisterUserTaskResponseListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private EditText input_password, input_email;
    private Button btnSignIn;
    private FirebaseAuth mAuth;
    TextInputLayout textInputLayout;
    private TextView txtCreateAccount, txtContinueAsGuest, txtPasswordReset;
    ProgressDialog progressDialog;
    private Button btnSignInFacebook, btnSignInGooglePlus;
    /**
     * Created with the activity; Facebook login outcomes reach the registered callback only
     * because onActivityResult forwards to it.
     */
    CallbackManager callbackManager = CallbackManager.Factory.create();
    private GoogleApiClient mGoogleApiClient;
    /**
     * Email used by the last automatic password sign-in; together with triedOnceWithGplus it lets
     * onStart skip an attempt already made.
     */
    private String triedOnceWithEmail = "";
    /**
     * Set when an automatic attempt is made and reset to false only after Google returns an
     * account.
     */
    private boolean triedOnceWithGplus=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        input_email = findViewById(R.id.input_email);
        input_password = findViewById(R.id.input_password);
        txtPasswordReset = findViewById(R.id.txtPasswordReset);
        txtCreateAccount = findViewById(R.id.txtCreateAccount);
        txtContinueAsGuest = findViewById(R.id.txtContinueAsGuest);
        btnSignInFacebook = findViewById(R.id.btnSignInFacebook);
        btnSignInGooglePlus = findViewById(R.id.btnSignInGooglePlus);
        btnSignIn = findViewById(R.id.btnSignIn);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/salaryma.ttf");
        btnSignIn.setTypeface(typeface);

        txtCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSignUpActivity();
            }
        });

        // Continuing as guest is the way out of this screen without signing in, because back only
        // moves the task to the background.
        txtContinueAsGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        txtPasswordReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reset needs only a valid email; the task carries the reset action with blank
                // other fields, and its reply is handled by the sendpassreset case.
                if (!validateForm4Passreset()) {
                    onPassresetFailed();
                    return;
                }
                startProcessingRequest(getString(R.string.resetting_password));
                String email = input_email.getText().toString();

                String build = VersionInformation.GetAppVersion(SignInActivity.this);
                new RegisterUserTask("", email, "", "", "", "", build, SignInActivity.this, RegisterAction.PASSWORD_RESET).execute();
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!validateForm()) {
                    onLoginFailed(true);
                    return;
                }
                final String email = input_email.getText().toString();
                String password = input_password.getText().toString();

                processSignInByLoginAndPassword(email, password);
            }
        });

        btnSignInFacebook.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                //in case FB was not signed out.
                FacebookHelper.signOutFacebook();
                facebookRegisterCallbackManager();
                try {
                    FacebookHelper.signInFacebook(SignInActivity.this);
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                    AlertDialogHelper.showInformationMessage(SignInActivity.this, getString(R.string.text_error), "Cannot use SignIn via Facebook on this device.");
                }
            }
        });

        btnSignInGooglePlus.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                //sign out before trying to sign in.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result)
                            {
                                GoogleApiHelper.signInGooglePlus(mGoogleApiClient, SignInActivity.this);
                            }
                        });
            }
        });

        // Without Play services the client stays null and the Google button is disabled, so its
        // click listener never runs with a null client.
        if (GoogleApiHelper.checkPlayServices(SignInActivity.this)) {
            mGoogleApiClient = GoogleApiHelper.buildGoogleApiClient(this, this, this, this);
        } else {
            Toast.makeText(SignInActivity.this, R.string.gplay_services_are_not_available, Toast.LENGTH_LONG).show();
            btnSignInGooglePlus.setEnabled(false);
        }

    }

    private void startSignUpActivity() {
        Intent intent = new Intent(SignInActivity.this,
                SignUpActivity.class);
        intent.putExtra("user_email", input_email.getText().toString());
        startActivity(intent);
    }

    /**
     * Shows the progress dialog and sends a login request with the device UID and app version; the
     * reply arrives in registerUserTaskResponseReceived.
     */
    private void processSignInByLoginAndPassword(String email, String password) {
        startProcessingRequest(getString(R.string.text_authenticating));
        String build = VersionInformation.GetAppVersion(SignInActivity.this);

        String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);

        new RegisterUserTask("", email, password, "","",uniqueDeviceUID,build, this, RegisterAction.DO_LOGIN).execute();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Show a localized error dialog.
        GoogleApiAvailability.getInstance().getErrorDialog(
                this, connectionResult.getErrorCode(), 0).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once so later silent or interactive Google sign-in still has a connected
        // client.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //GooglePlus
        GoogleApiHelper.connectApiClient(mGoogleApiClient);
        // Skips only when Google was tried, an email was tried and it still equals the saved
        // email. Example: after a Google-only attempt triedOnceWithEmail is empty, so the call
        // proceeds, finds no saved password and skips Google because the flag is set, so nothing
        // is resent.
        if (!triedOnceWithGplus || triedOnceWithEmail.isEmpty() ||  !triedOnceWithEmail.equals(MapsActivityHelper.myProfile.getSavedDisplayEmail(this))) {  //do not let this loop several times..
            tryToSignInUsingPreviousCredentials();
        }
    }

    private void tryToSignInUsingPreviousCredentials() {
        String savedEmail = MapsActivityHelper.myProfile.getSavedDisplayEmail(this);
        // Saved credentials are used only when both email and password are non-empty; Google
        // sign-in stores an empty password, so afterwards this branch is skipped.
        if (!savedEmail.isEmpty() && !MapsActivityHelper.myProfile.getSavedPassword(this).isEmpty() ) {
            triedOnceWithEmail = savedEmail;
            // saved credentials stand in for the Google attempt too, so a failed login is not resent on every start
            triedOnceWithGplus = true;
            processSignInByLoginAndPassword(savedEmail, MapsActivityHelper.myProfile.getSavedPassword(this));
            return;
        }

        //lets sign in by Google+ if possible
        if (!triedOnceWithGplus) {
            triedOnceWithGplus = true;
            if (mGoogleApiClient != null)
            {
                OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                if (opr.isDone()) {
                    // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                    // and the GoogleSignInResult will be available instantly.
                    GoogleSignInResult result = opr.get();
                    if (!handleGoogleSilentSignInResult(result))
                        tryToSignSilentlyByFB();
                } else {
                    // Otherwise wait for the asynchronous silent sign-in attempt.
                    startProcessingRequest(getString(R.string.text_authenticating));
                    opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                        @Override
                        public void onResult(GoogleSignInResult googleSignInResult) {
                            if (!handleGoogleSilentSignInResult(googleSignInResult))
                                tryToSignSilentlyByFB();
                        }
                    });
                }
            }
        }
    }

    private void tryToSignSilentlyByFB() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleApiHelper.disconnectApiClient(mGoogleApiClient);
    }

    private void facebookRegisterCallbackManager() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();

                        String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), SignInActivity.this);
                        String build = VersionInformation.GetAppVersion(SignInActivity.this);
                        new RegisterUserTask("", "","",accessToken.getToken(),"",uniqueDeviceUID,build, SignInActivity.this, RegisterAction.DO_FB_LOGIN).execute();
                    }

                    @Override
                    public void onCancel() {
                        onLoginFailed(true);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        onLoginFailed(true);
                    }

                }
        );
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is what delivers Facebook login outcomes to the callback registered in
        // facebookRegisterCallbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Results with RC_SIGN_IN are handled as interactive Google sign-in, so failures
        // show a toast.
        if (requestCode == GoogleApiHelper.RC_SIGN_IN) {
            GoogleSignInResult result = GoogleApiHelper.getSignInResult(data);
            handleGooglesignInResult(result, true);
        }
    }

    /**
     * Silent attempts pass false so a failure shows no toast the user did not ask for.
     */
    private boolean handleGoogleSilentSignInResult(GoogleSignInResult result) {
        return handleGooglesignInResult(result, false);
    }

    private boolean handleGooglesignInResult(GoogleSignInResult result, boolean fromUserInterfaceContext) {

        // An account carries the id token sent to the server; the progress dialog is left showing
        // until the task replies.
        if (result != null && result.getSignInAccount() != null) {
            // Clearing the flag lets a later onStart try silent Google sign-in again.
            triedOnceWithGplus = false;
            String idToken = result.getSignInAccount().getIdToken();

            String password = "";

            MapsActivityHelper.myProfile.signedInByGooglePlus = true;
            // The empty saved password keeps the automatic email login from replaying for a Google
            // account.
            MapsActivityHelper.myProfile.setSavedPassword(this, password);
            String build = VersionInformation.GetAppVersion(SignInActivity.this);
            String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), SignInActivity.this);

            new RegisterUserTask("","","",idToken, "",uniqueDeviceUID,build, this, RegisterAction.DO_GPLUS_LOGIN).execute();
            return true;
        } else {
            hideProgressDialog();
            // A null result gives the plain failure toast, while a result without an account adds
            // the communication-error text.
            if (result == null) {
                onLoginFailed(fromUserInterfaceContext);
            } else
                onLoginFailedWithMessage(fromUserInterfaceContext, getString(R.string.unknown_comminication_error));
        }
        // False tells the silent caller to fall back to tryToSignSilentlyByFB.
        return false;
    }

    /**
     * Each call builds a new dialog and overwrites the field, so hideProgressDialog dismisses only
     * the latest one.
     */
    private void startProcessingRequest(String inputMessage)
    {
        btnSignIn.setEnabled(false);
        progressDialog = new ProgressDialog(SignInActivity.this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(inputMessage);
        progressDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the caller is not
        // resumed without a sign-in.
        moveTaskToBack(true);
    }

    public void onPassresetFailed() {
        Toast.makeText(getBaseContext(), R.string.text_passreset_failed, Toast.LENGTH_LONG).show();
        btnSignIn.setEnabled(true);
    }

    public void onLoginFailed(boolean showToast) {
        if (showToast)
            Toast.makeText(getBaseContext(), R.string.text_login_failed, Toast.LENGTH_LONG).show();

        btnSignIn.setEnabled(true);
    }

    public void onLoginFailedWithMessage(boolean showToast, String message) {
        if (showToast)
            Toast.makeText(getBaseContext(), getString(R.string.text_login_failed) + "." + message, Toast.LENGTH_LONG).show();

        btnSignIn.setEnabled(true);
    }

    public void onLoginSuccess() {
        btnSignIn.setEnabled(true);
        finish();
    }

    private boolean validateForm4Passreset() {
        // Only the email is checked, so the reset uses the same rule as sign-in.
        return validateForm();
    }

    private boolean validateForm() {

        boolean valid = true;

        String email = input_email.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            input_email.setError("enter a valid email address");
            valid = false;
        } else {
            input_email.setError(null);
        }

        return valid;
    }

    @Override
    public void registerUserTaskResponseReceived(RegisterResult result) {
        hideProgressDialog();

        // A null result is treated as a communication failure: toast plus error dialog.
        if (result == null)
        {
            onLoginFailed(true);
            AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error), getString(R.string.unknown_comminication_error));
            return;
        }

        // A failed reply with a message offers to open sign-up; a failure without a message falls
        // through to the Action checks.
        if (!result.Success && result.Message != null) {
            onLoginFailed(true);

            // The dialog is shown only while the activity is not finishing, since a dialog on a
            // finishing activity has no window to attach to.
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.text_error);
                builder.setMessage(result.Message + "\n" + getString(R.string.no_account_yet_create_one2))
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startSignUpActivity();
                            }
                        })
                        .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            return;
        }

        if (result.Action == null)
        {
            onLoginFailed(true);
            // Any server message is appended directly after the generic text, with no separator.
            AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error), getString(R.string.unknown_error_try_again) + (result.Message != null ? result.Message : ""));
            return;
        }

       switch (result.Action) {
                       case "loginok":
                           // The full result goes to myProfile before the activity finishes and
                           // returns to its caller.
                           MapsActivityHelper.myProfile.ProcessLoginOk(this, result);
                           onLoginSuccess();
                           break;

           case "sendpassreset":
               // The typed email is inserted into the success text, so the field must not change
               // between request and reply.
               AlertDialogHelper.showInformationMessage(this, getString(R.string.text_success), getString(R.string.password_reset_sent, input_email.getText().toString()));
               btnSignIn.setEnabled(true);
               break;

           // Any other action counts as a failure, and the server message is preferred over the
           // generic unknown-action text.
           default:
               onLoginFailed(true);
               if (result.Message != null)
                   AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error), result.Message);
               else
                   AlertDialogHelper.showInformationMessage(this, getString(R.string.text_error), getString(R.string.unknown_action_received));
               break;
       }

    }

    private void hideProgressDialog() {
        // dismiss can throw IllegalArgumentException when the dialog's window is no longer
        // attached; that case is logged and ignored.
        try {
            if (progressDialog != null && !isFinishing())
                progressDialog.dismiss();

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        // Clearing the field makes repeated calls no-ops.
        progressDialog = null;
    }
 }
