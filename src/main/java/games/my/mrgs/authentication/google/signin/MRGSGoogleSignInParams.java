/*
 * Holds the settings for the Google sign-in module: a required client id plus a login type and
 * sign-in options. The constructors are package-private, so outside code starts from init, which
 * rejects a null or empty client id, then changes the defaults through setters that reject null.
 * copy builds a new object with the same three values.
 */
package games.my.mrgs.authentication.google.signin;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public class MRGSGoogleSignInParams implements MRGSModuleParams {

    @Deprecated
    public enum LoginType {
        TOKEN,
        SERVER_AUTH_CODE
    }

    public enum SignInOptions {
        @Deprecated SIGN_IN,
        @Deprecated GAMES_SIGN_IN,
        CREDENTIALS,
        AUTHORIZE_CLIENT
    }

    /**
     * Defaults to TOKEN until setLoginType is called.
     */
    private LoginType loginType = LoginType.TOKEN;
    /**
     * Defaults to the deprecated GAMES_SIGN_IN; callers wanting CREDENTIALS or AUTHORIZE_CLIENT
     * must set it explicitly.
     */
    private SignInOptions signInOptions = SignInOptions.GAMES_SIGN_IN;

    @NonNull
    private final String clientId;

    /**
     * Copies all three fields, so later setter calls on one object do not change the other.
     */
    MRGSGoogleSignInParams(@NonNull MRGSGoogleSignInParams params) {
        this.clientId = params.clientId;
        this.loginType = params.loginType;
        this.signInOptions = params.signInOptions;
    }

    /**
     * Does no validation itself; init checks the client id before calling this.
     */
    MRGSGoogleSignInParams(@NonNull String clientId) {
        this.clientId = clientId;
    }

    @NonNull
    @SuppressWarnings("unused")
    public static MRGSGoogleSignInParams init(@NonNull String clientId) {
        Preconditions.checkStringNotEmpty(clientId, "GoogleSignIn clientId cannot be null or empty");
        return new MRGSGoogleSignInParams(clientId);
    }

    @NonNull
    public String getClientId() {
        return clientId;
    }

    @NonNull
    public LoginType getLoginType() {
        return loginType;
    }

    public void setLoginType(@NonNull LoginType loginType) {
        Preconditions.checkNotNull(loginType, "LoginType cannot be null");
        this.loginType = loginType;
    }

    @NonNull
    public SignInOptions getSignInOptions() {
        return signInOptions;
    }

    @SuppressWarnings("unused")
    public void setSignInOptions(@NonNull SignInOptions signInOptions) {
        Preconditions.checkNotNull(signInOptions, "SignInOptions cannot be null");
        this.signInOptions = signInOptions;
    }

    @Override
    public MRGSGoogleSignInParams copy() {
        return new MRGSGoogleSignInParams(this);
    }

    @Override
    public String toString() {
        return "MRGSGoogleSignInParams{" +
                "clientId='" + clientId + '\'' +
                ", loginType=" + loginType +
                ", signInOptions=" + signInOptions +
                '}';
    }
}
