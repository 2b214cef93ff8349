package eu.cylavio.ridewithme;

import android.app.Activity;

import com.facebook.login.LoginManager;

import java.util.Arrays;

/** Facebook login for SignInActivity; the result reaches the activity's CallbackManager. */
public class FacebookHelper {

    public static void signInFacebook(Activity activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public static void signOutFacebook() {
        LoginManager.getInstance().logOut();
    }
}
