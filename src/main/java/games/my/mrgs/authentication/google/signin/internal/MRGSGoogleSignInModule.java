/*
 * Module entry point that resolves Google sign-in settings at service start and installs the
 * matching implementation as the base of the MRGSGoogleSignIn singleton. The settings are recorded
 * on the integration diagnostic before the null check, so a disabled module is still recorded
 * there.
 */
package games.my.mrgs.authentication.google.signin.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.authentication.google.signin.internal.client.GoogleAuthorizationClientImpl;
import games.my.mrgs.authentication.google.signin.internal.credentials.GoogleCredentialsImpl;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGoogleSignInModule implements MRGSModule {

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> jsonModuleParams) {
        MRGSGoogleSignInParams googleParams = GoogleSignInUtils.findGoogleParams(moduleParams, jsonModuleParams);
        GoogleSignInDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(GoogleSignInDiagnostic.class);
        diagnostic.setGoogleSignInParams(googleParams);
        // With no settings, init returns false and the singleton's base is left unchanged.
        if(googleParams == null) {
            return false;
        }

        MRGSGoogleSignIn base = getBase(googleParams);
        // getInstance is cast to GoogleSignInWrapper, which delegates to the base chosen here.
        GoogleSignInWrapper singleton = (GoogleSignInWrapper) MRGSGoogleSignIn.getInstance();
        singleton.setBase(base);
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_GOOGLE_SIGN_IN.moduleName;
    }
    @Override
    public String getVersion() {
        return "6.23.0";
    }
    @Override
    public String getBuild() {
        return String.valueOf(11417);
    }
    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.23.0:11417".
        return getVersion() + ':' + getBuild();
    }

    /**
     * CREDENTIALS needs the app context and the params, and AUTHORIZE_CLIENT takes neither.
     * GAMES_SIGN_IN and SIGN_IN share GoogleSignInImpl, which reads the option again to choose
     * between games and plain sign-in options.
     */
    private MRGSGoogleSignIn getBase(MRGSGoogleSignInParams googleParams) {
        switch (googleParams.getSignInOptions()) {
            case CREDENTIALS: return new GoogleCredentialsImpl(MRGService.getAppContext(), googleParams);
            case AUTHORIZE_CLIENT: return new GoogleAuthorizationClientImpl();
            case GAMES_SIGN_IN:
            case SIGN_IN: return new GoogleSignInImpl(googleParams);
            default: return new GoogleSignInImpl(googleParams);
        }
    }

}
