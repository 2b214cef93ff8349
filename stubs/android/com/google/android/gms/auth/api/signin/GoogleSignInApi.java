// Stand-in for Google Play services' GoogleSignInApi (Auth.GoogleSignInApi): signs in the one
// LocalAccount.
// - getSignInIntent gives an Intent for startActivityForResult that stands for the account
//   picker; handed back to the app (e.g. by a test through Robolectric's
//   ShadowActivity.receiveResult), getSignInResultFromIntent reads it as a successful sign-in of
//   the local account. A null Intent (the user backed out) gives null, any other a result without
//   an account.
// - Like the real service, the sign-in is remembered (in the app's preferences) until signOut, and
//   only then does silentSignIn succeed; otherwise its result has no account.
// Results are ready at once.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_EMAIL = "localAccountEmail";
    private static final String EXTRA_ID_TOKEN_REQUESTED = "idTokenRequested";
    private static final String EXTRA_EMAIL_REQUESTED = "emailRequested";

    private static final String PREFS = "google_signin_standin";
    private static final String KEY_SIGNED_IN = "signed_in";

    /** The application context of the last client seen, where the sign-in is remembered. */
    private static Context lastContext;

    public Intent getSignInIntent(GoogleApiClient client) {
        lastContext = client.getContext();
        GoogleSignInOptions options = optionsOf(client);
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_ACCOUNT_EMAIL, LocalAccount.EMAIL)
                .putExtra(EXTRA_ID_TOKEN_REQUESTED, options.isIdTokenRequested())
                .putExtra(EXTRA_EMAIL_REQUESTED, options.isEmailRequested());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        if (!LocalAccount.EMAIL.equals(data.getStringExtra(EXTRA_ACCOUNT_EMAIL))) {
            return new GoogleSignInResult(null);
        }
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder();
        if (data.getBooleanExtra(EXTRA_ID_TOKEN_REQUESTED, false)) builder.requestIdToken(null);
        if (data.getBooleanExtra(EXTRA_EMAIL_REQUESTED, false)) builder.requestEmail();
        setSignedIn(lastContext, true);
        return new GoogleSignInResult(GoogleSignInAccount.local(builder.build()));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        lastContext = client.getContext();
        GoogleSignInResult result = isSignedIn(client.getContext())
                ? new GoogleSignInResult(GoogleSignInAccount.local(optionsOf(client)))
                : new GoogleSignInResult(null);
        return new OptionalPendingResult<>(result);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        lastContext = client.getContext();
        setSignedIn(client.getContext(), false);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private static GoogleSignInOptions optionsOf(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return options != null ? options : GoogleSignInOptions.DEFAULT_SIGN_IN;
    }

    private static boolean isSignedIn(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SIGNED_IN, false);
    }

    private static void setSignedIn(Context context, boolean signedIn) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_SIGNED_IN, signedIn).apply();
    }
}
