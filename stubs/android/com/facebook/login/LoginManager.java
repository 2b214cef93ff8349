// Stand-in for the Facebook SDK's LoginManager: logs in the one LocalAccount (no Facebook here).
// logInWithReadPermissions starts, for a result, an Intent that stands for the Facebook login
// screen (request code REQUEST_CODE). The outcome reaches the FacebookCallback registered with
// registerCallback when the activity forwards its onActivityResult to the CallbackManager:
// RESULT_OK with that Intent handed back (e.g. by a test through Robolectric's
// ShadowActivity.receiveResult) signs in, with access token "local-fb-token:rider@ridewithme.local"
// made current; RESULT_CANCELED cancels; anything else is an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.google.android.gms.auth.api.signin.LocalAccount;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_ACCOUNT_EMAIL = "localAccountEmail";
    public static final String EXTRA_PERMISSIONS = "permissions";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null
                        || !LocalAccount.EMAIL.equals(data.getStringExtra(EXTRA_ACCOUNT_EMAIL))) {
                    callback.onError(new FacebookException("Facebook login did not complete"));
                } else {
                    String[] permissions = data.getStringArrayExtra(EXTRA_PERMISSIONS);
                    HashSet<String> granted = new HashSet<>(permissions == null ? Arrays.<String>asList() : Arrays.asList(permissions));
                    AccessToken token = new AccessToken(LocalAccount.FACEBOOK_TOKEN, LocalAccount.FACEBOOK_USER_ID, granted);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token, granted));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra(EXTRA_ACCOUNT_EMAIL, LocalAccount.EMAIL)
                .putExtra(EXTRA_PERMISSIONS, permissions == null ? new String[0] : permissions.toArray(new String[0]));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
