// Stand-in for Firebase Authentication's FirebaseAuth. The app only declares a field of this type
// and never calls it, so nothing is here.
package com.google.firebase.auth;

public final class FirebaseAuth {
    private FirebaseAuth() {
    }
}
