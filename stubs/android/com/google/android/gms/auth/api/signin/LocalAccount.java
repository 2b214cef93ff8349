// Part of the stand-ins for Google sign-in and Facebook login (no such class in either SDK): the
// one local account they sign in (no Google or Facebook service here), and the tokens they hand
// the app, which the server replacement accepts:
//   Google ID token:       "local-google-idtoken:" + EMAIL
//   Facebook access token: "local-fb-token:" + EMAIL
package com.google.android.gms.auth.api.signin;

public final class LocalAccount {
    public static final String EMAIL = "rider@ridewithme.local";
    public static final String DISPLAY_NAME = "Local Rider";

    public static final String GOOGLE_ID = "local-rider-google";
    public static final String GOOGLE_ID_TOKEN_PREFIX = "local-google-idtoken:";
    public static final String GOOGLE_ID_TOKEN = GOOGLE_ID_TOKEN_PREFIX + EMAIL;

    public static final String FACEBOOK_USER_ID = "local-rider-facebook";
    public static final String FACEBOOK_TOKEN_PREFIX = "local-fb-token:";
    public static final String FACEBOOK_TOKEN = FACEBOOK_TOKEN_PREFIX + EMAIL;

    private LocalAccount() {
    }
}
