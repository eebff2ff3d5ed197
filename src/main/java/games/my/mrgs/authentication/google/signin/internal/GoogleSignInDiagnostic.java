package games.my.mrgs.authentication.google.signin.internal;

import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;

/**
 * What the integration check knows of Google sign-in: its params and whether an implementation
 * started.
 */
final class GoogleSignInDiagnostic {

    private volatile MRGSGoogleSignInParams params;
    private volatile boolean initialized;

    void setGoogleSignInParams(MRGSGoogleSignInParams params) {
        this.params = params;
    }

    void initialized() {
        initialized = true;
    }
}
