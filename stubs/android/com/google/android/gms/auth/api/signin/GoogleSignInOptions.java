// Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for. The stand-in
// sign-in honours it: the account has an ID token only if requestIdToken was called, an email
// only if requestEmail was.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();

    private final String serverClientId;
    private final boolean idTokenRequested;
    private final boolean emailRequested;

    private GoogleSignInOptions(Builder builder) {
        this.serverClientId = builder.serverClientId;
        this.idTokenRequested = builder.idTokenRequested;
        this.emailRequested = builder.emailRequested;
    }

    public boolean isIdTokenRequested() {
        return idTokenRequested;
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean idTokenRequested;
        private boolean emailRequested;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.idTokenRequested = options.idTokenRequested;
            this.emailRequested = options.emailRequested;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            this.idTokenRequested = true;
            return this;
        }

        public Builder requestEmail() {
            this.emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
