/*
 * Stand-in for Google Play services' GoogleSignInOptions: what an app asks of a sign-in.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true);

    final boolean games;
    boolean requestId;
    String idTokenClientId;
    String serverAuthCodeClientId;
    final List<Scope> scopes = new ArrayList<>();

    private GoogleSignInOptions(boolean games) {
        this.games = games;
    }

    public static final class Builder {

        private final GoogleSignInOptions options;

        public Builder(GoogleSignInOptions base) {
            options = new GoogleSignInOptions(base.games);
            options.requestId = base.requestId;
            options.idTokenClientId = base.idTokenClientId;
            options.serverAuthCodeClientId = base.serverAuthCodeClientId;
            options.scopes.addAll(base.scopes);
        }

        public Builder requestId() {
            options.requestId = true;
            return this;
        }

        /**
         * This stub stores any value, null included, unlike the library, which rejects an empty
         * ID.
         */
        public Builder requestIdToken(String serverClientId) {
            options.idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            options.serverAuthCodeClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            options.scopes.add(scope);
            options.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        /**
         * Hands back the builder's own object, unlike the library's build, which makes a new one.
         * Builder calls made after build still change these options.
         */
        public GoogleSignInOptions build() {
            return options;
        }
    }
}
