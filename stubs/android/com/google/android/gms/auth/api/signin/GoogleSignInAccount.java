// Stand-in for Google Play services' GoogleSignInAccount: the signed-in Google account (here
// always the LocalAccount), with what the sign-in options asked for.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    /** The local account, with the ID token and email only if the options asked for them. */
    static GoogleSignInAccount local(GoogleSignInOptions options) {
        return new GoogleSignInAccount(LocalAccount.GOOGLE_ID,
                options.isIdTokenRequested() ? LocalAccount.GOOGLE_ID_TOKEN : null,
                options.isEmailRequested() ? LocalAccount.EMAIL : null,
                LocalAccount.DISPLAY_NAME);
    }

    public String getIdToken() {
        return idToken;
    }
}
