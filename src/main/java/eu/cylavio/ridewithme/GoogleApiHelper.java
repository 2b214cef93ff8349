/*
 * Static helpers that callers such as MapsActivity use in order. checkPlayServices decides whether
 * a client may be built at all. buildGoogleApiClient makes the client that signInGooglePlus needs
 * for its intent. getSignInResult unpacks the Intent that comes back under RC_SIGN_IN.
 * connectApiClient and disconnectApiClient accept a null client, so they can be called even when
 * the Play Services check failed and no client exists.
 */
package eu.cylavio.ridewithme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google sign-in for SignInActivity: the API client asking for an ID token and the email, the
 * interactive sign-in (its result comes back to onActivityResult under RC_SIGN_IN).
 */
public class GoogleApiHelper {
    /**
     * Request code the caller's onActivityResult must match before handing the data to
     * getSignInResult.
     */
    public static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the Play Services error dialog; this class does not handle its result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns false whenever Play Services is not ready. A dialog appears only for errors the user
     * can resolve; any other failure returns false without a message.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode))
                availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            return false;
        }
        return true;
    }

    public static GoogleApiClient buildGoogleApiClient(FragmentActivity activity, Context context,
                                                       GoogleApiClient.ConnectionCallbacks callbacks,
                                                       GoogleApiClient.OnConnectionFailedListener failedListener) {
        // Asks for an ID token addressed to the server client id from the string resources, and
        // for the user's email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        // enableAutoManage ties connecting and disconnecting to the activity's lifecycle and sends
        // failures to failedListener, which is why a FragmentActivity is required.
        return new GoogleApiClient.Builder(context)
                .enableAutoManage(activity, failedListener)
                .addConnectionCallbacks(callbacks)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    public static void signInGooglePlus(GoogleApiClient client, Activity activity) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static GoogleSignInResult getSignInResult(Intent data) {
        return Auth.GoogleSignInApi.getSignInResultFromIntent(data);
    }

    /**
     * A null client, as left when checkPlayServices failed, is skipped.
     */
    public static void connectApiClient(GoogleApiClient client) {
        if (client != null)
            client.connect();
    }

    /**
     * An unconnected client is skipped, so a repeated call, or one before connect, does nothing.
     */
    public static void disconnectApiClient(GoogleApiClient client) {
        if (client != null && client.isConnected())
            client.disconnect();
    }
}
