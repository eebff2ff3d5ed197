/*
 * Checks that the sign-in params setters reject null with NullPointerException, and that init
 * rejects an empty client id with IllegalArgumentException.
 */
package games.my.mrgs.authentication.google.signin;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MRGSGoogleSignInParamsTest {

    @Test
    public void nullSettingsAreRejected() {
        MRGSGoogleSignInParams params = MRGSGoogleSignInParams.init("c");
        assertThrows(NullPointerException.class, () -> params.setLoginType(null));
        assertThrows(NullPointerException.class, () -> params.setSignInOptions(null));
        assertThrows(IllegalArgumentException.class, () -> MRGSGoogleSignInParams.init(""));
    }
}
