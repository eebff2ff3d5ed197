package games.my.mrgs.internal;

/**
 * The modules MRGService.service starts, by name and class. A module whose class the app doesn't
 * include is skipped.
 */
public enum MRGSModules {
    AUTHENTICATION_GOOGLE_SIGN_IN("MRGSGoogleSignIn", "games.my.mrgs.authentication.google.signin.internal.MRGSGoogleSignInModule"),
    DIDOMI("MRGSDidomi", "games.my.mrgs.didomi.internal.MRGSDidomiModule");

    public final String moduleName;
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
