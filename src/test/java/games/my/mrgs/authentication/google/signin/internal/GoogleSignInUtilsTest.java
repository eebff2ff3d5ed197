/*
 * Pins down how parseGoogleGames turns a GoogleGames JSON block into MRGSGoogleSignInParams, and
 * how findGoogleParams chooses between explicit params and JSON. A block yields params only when
 * enable is true, and an enabled block must have a clientId. Flags that are left out default to
 * token login with games sign-in.
 */
package games.my.mrgs.authentication.google.signin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams.LoginType;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams.SignInOptions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInUtilsTest {

    private static MRGSGoogleSignInParams parse(String json) throws Exception {
        return GoogleSignInUtils.parseGoogleGames(new JSONObject(json));
    }

    @Test
    public void disabledOrMissingBlockGivesNoParams() throws Exception {
        // A missing enable key counts as disabled, the same as enable false; a null object also
        // gives null.
        assertNull(parse("{\"clientId\":\"c\"}"));
        assertNull(parse("{\"enable\":false,\"clientId\":\"c\"}"));
        assertNull(GoogleSignInUtils.parseGoogleGames(null));
    }

    @Test
    public void defaultsAreTokenAndGamesSignIn() throws Exception {
        MRGSGoogleSignInParams params = parse("{\"enable\":true,\"clientId\":\"c\"}");
        assertEquals("c", params.getClientId());
        assertEquals(LoginType.TOKEN, params.getLoginType());
        assertEquals(SignInOptions.GAMES_SIGN_IN, params.getSignInOptions());
    }

    @Test
    public void requestTokenFalseAsksForServerAuthCode() throws Exception {
        // RequestToken false switches from asking for an access token to asking for a server auth
        // code.
        assertEquals(LoginType.SERVER_AUTH_CODE, parse("{\"enable\":true,\"clientId\":\"c\",\"RequestToken\":false}").getLoginType());
    }

    @Test
    public void credentialSignInOverridesOnlySignIn() throws Exception {
        // onlySignIn alone gives SIGN_IN; adding credentialSignIn gives CREDENTIALS when it is
        // true and AUTHORIZE_CLIENT when it is false, so an explicit false differs from a missing
        // key.
        assertEquals(SignInOptions.SIGN_IN, parse("{\"enable\":true,\"clientId\":\"c\",\"onlySignIn\":true}").getSignInOptions());
        assertEquals(SignInOptions.CREDENTIALS, parse("{\"enable\":true,\"clientId\":\"c\",\"onlySignIn\":true,\"credentialSignIn\":true}").getSignInOptions());
        assertEquals(SignInOptions.AUTHORIZE_CLIENT, parse("{\"enable\":true,\"clientId\":\"c\",\"onlySignIn\":true,\"credentialSignIn\":false}").getSignInOptions());
    }

    @Test(expected = IllegalArgumentException.class)
    public void enabledBlockWithoutClientIdIsRejected() throws Exception {
        // Enabled but without a clientId is an error, not null params.
        parse("{\"enable\":true}");
    }

    @Test
    public void explicitParamsWinOverJson() throws Exception {
        MRGSGoogleSignInParams params = MRGSGoogleSignInParams.init("explicit");
        // Explicit params are keyed by their class, and JSON blocks are keyed by the GoogleGames
        // name.
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams = Collections.singletonMap(MRGSGoogleSignInParams.class, params);
        Map<String, JSONObject> json = Collections.singletonMap("GoogleGames", new JSONObject("{\"enable\":true,\"clientId\":\"json\"}"));
        // Explicit params come back as the very same instance even though the JSON block names
        // another client id; without them, the JSON block is parsed.
        assertSame(params, GoogleSignInUtils.findGoogleParams(moduleParams, json));
        assertEquals("json", GoogleSignInUtils.findGoogleParams(Collections.emptyMap(), json).getClientId());
    }
}
