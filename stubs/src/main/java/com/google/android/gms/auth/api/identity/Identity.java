/*
 * Stand-in for Google Play services' Identity entry point.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {

    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
