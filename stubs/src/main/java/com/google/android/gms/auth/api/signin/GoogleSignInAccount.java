/*
 * Stand-in for Google Play services' GoogleSignInAccount: a Google account as the sign-in
 * stand-in hands it to the app (see DeviceAccounts).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;
    private final String serverAuthCode;

    /** An account as the device holds it, before any app signed in with it. */
    public GoogleSignInAccount(String id, String email, String displayName) {
        this(id, email, displayName, null, null);
    }

    private GoogleSignInAccount(String id, String email, String displayName, String idToken, String serverAuthCode) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    /** The account as an app signed in with these options receives it. */
    GoogleSignInAccount signedInWith(GoogleSignInOptions options) {
        return new GoogleSignInAccount(id, email, displayName,
                options.idTokenClientId != null ? DeviceAccounts.mintIdToken(this, options.idTokenClientId) : null,
                options.serverAuthCodeClientId != null ? "code-" + java.util.UUID.randomUUID() : null);
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
