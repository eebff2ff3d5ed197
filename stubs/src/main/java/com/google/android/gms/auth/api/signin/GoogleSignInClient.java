/*
 * Stand-in for Google Play services' GoogleSignInClient, backed by DeviceAccounts.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ID_TOKEN_CLIENT = "stub.id_token_client";
    static final String EXTRA_AUTH_CODE_CLIENT = "stub.auth_code_client";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** Answers with the account already signed in to the app, else fails: sign-in required. */
    public Task<GoogleSignInAccount> silentSignIn() {
        String id = DeviceAccounts.signedInId();
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(GoogleSignIn.signIn(id, options));
    }

    public Task<Void> signOut() {
        DeviceAccounts.signOut();
        GoogleSignIn.lastSignedIn = null;
        return Tasks.forResult(null);
    }

    /** The sign-in screen's intent; DeviceAccounts.screenResult plays the user's answer. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_ID_TOKEN_CLIENT, options.idTokenClientId)
                .putExtra(EXTRA_AUTH_CODE_CLIENT, options.serverAuthCodeClientId);
    }
}
