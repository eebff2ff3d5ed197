/*
 * Resolves Google sign-in settings and converts Play Games players into MRGSUser. findGoogleParams
 * prefers typed module params and otherwise parses the GoogleGames JSON section. parseGoogleGames
 * returns null when that section is missing or not enabled, which MRGSGoogleSignInModule treats as
 * the module being off.
 */
package games.my.mrgs.authentication.google.signin.internal;

import com.google.android.gms.games.Player;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class GoogleSignInUtils {

    private final static String J_GOOGLE_GAMES = "GoogleGames";
    private final static String J_ENABLE = "enable";
    private final static String J_GOOGLE_GAMES_CLIENT_ID = "clientId";
    private final static String J_GOOGLE_GAMES_REQUEST_TOKEN = "RequestToken";
    private final static String J_GOOGLE_GAMES_ONLY_SIGN_IN = "onlySignIn";
    private final static String J_GOOGLE_CREDENTIAL_SIGN_IN = "credentialSignIn";

    /**
     * A typed MRGSGoogleSignInParams entry wins even when JSON for the module also exists.
     */
    static MRGSGoogleSignInParams findGoogleParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> map) {
        if (moduleParams.containsKey(MRGSGoogleSignInParams.class)) {
            return (MRGSGoogleSignInParams) moduleParams.get(MRGSGoogleSignInParams.class);
        } else {
            JSONObject jsonSettings = map.get(J_GOOGLE_GAMES);
            return parseGoogleGames(jsonSettings);
        }
    }

    static MRGSGoogleSignInParams parseGoogleGames(JSONObject jsonSettings) {

        // A missing section, or an enable flag that is false or absent, gives null.
        if (jsonSettings != null && jsonSettings.optBoolean(J_ENABLE, false)) {

            MRGSGoogleSignInParams settings = MRGSGoogleSignInParams.init(
                    jsonSettings.optString(J_GOOGLE_GAMES_CLIENT_ID)
            );

            // RequestToken defaults to true, which selects the TOKEN login type; false selects
            // server auth codes.
            boolean token = jsonSettings.optBoolean(J_GOOGLE_GAMES_REQUEST_TOKEN, true);
            settings.setLoginType(
                    token ? MRGSGoogleSignInParams.LoginType.TOKEN : MRGSGoogleSignInParams.LoginType.SERVER_AUTH_CODE
            );
            // credentialSignIn takes priority whenever present: true picks CREDENTIALS, false
            // picks AUTHORIZE_CLIENT. For example,
            // {"enable":true,"credentialSignIn":false,"onlySignIn":true} gives AUTHORIZE_CLIENT,
            // and onlySignIn is ignored.
            if(jsonSettings.has(J_GOOGLE_CREDENTIAL_SIGN_IN)) {
                settings.setSignInOptions(
                        jsonSettings.optBoolean(J_GOOGLE_CREDENTIAL_SIGN_IN) ?
                                MRGSGoogleSignInParams.SignInOptions.CREDENTIALS : MRGSGoogleSignInParams.SignInOptions.AUTHORIZE_CLIENT);
            } else {
                // Only without credentialSignIn does onlySignIn decide, giving SIGN_IN, or
                // GAMES_SIGN_IN by default.
                boolean onlySignIn = jsonSettings.optBoolean(J_GOOGLE_GAMES_ONLY_SIGN_IN, false);
                settings.setSignInOptions(
                        onlySignIn ? MRGSGoogleSignInParams.SignInOptions.SIGN_IN : MRGSGoogleSignInParams.SignInOptions.GAMES_SIGN_IN
                );
            }
            return settings;

        } else {
            return null;
        }
    }

    /**
     * The avatar is the hi-res image URI when present, otherwise the icon URI, and an empty string
     * when the player has neither.
     */
    public static MRGSUser toMRGSUser(Player googleUser){

        String iconUrl = "";
        if (googleUser.getIconImageUri() != null) {
            iconUrl = googleUser.getIconImageUri().toString();
        }

        String hiResUrl = "";
        if (googleUser.getHiResImageUri() != null) {
            hiResUrl = googleUser.getHiResImageUri().toString();
        }

        String avatarUrl = iconUrl;
        if (MRGSStringUtils.isNotEmpty(hiResUrl)) {
            avatarUrl = hiResUrl;
        }

        return AuthUser.builder(googleUser.getPlayerId(), "google_sign_in")
                .withFullName(googleUser.getDisplayName())
                .withAvatarUrl(avatarUrl)
                .build();
    }
}
