/*
 * Stand-in for Google Play services' GoogleSignIn entry point, backed by DeviceAccounts.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static volatile GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    /**
     * The activity argument is ignored in this stub; the client holds only the options.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * The context is unused here: the account is the one kept in memory by the last sign-in, and
     * is given only while DeviceAccounts still reports someone signed in.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return DeviceAccounts.signedInId() == null ? null : lastSignedIn;
    }

    /** Reads the sign-in screen's result: the picked account, or a cancel. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(DeviceAccounts.EXTRA_ACCOUNT_ID);
        if (id == null || DeviceAccounts.account(id) == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN_CLIENT))
                .requestServerAuthCode(data.getStringExtra(GoogleSignInClient.EXTRA_AUTH_CODE_CLIENT))
                .build();
        return Tasks.forResult(signIn(id, options));
    }

    static GoogleSignInAccount signIn(String id, GoogleSignInOptions options) {
        DeviceAccounts.signIn(id, options.idTokenClientId != null ? options.idTokenClientId : options.serverAuthCodeClientId);
        lastSignedIn = DeviceAccounts.account(id).signedInWith(options);
        return lastSignedIn;
    }
}
