/*
 * Public entry point for Google sign-in, combining the authentication and games interfaces.
 * getInstance lazily creates a single GoogleSignInWrapper, with double-checked locking on the
 * class so concurrent first calls share one object. The achievements and leaderboards accessors
 * are deprecated and left abstract for the subclass.
 */
package games.my.mrgs.authentication.google.signin;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSGames;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.google.signin.internal.GoogleSignInWrapper;

public abstract class MRGSGoogleSignIn implements MRGSAuthentication, MRGSGames {

    public static final String SOCIAL_ID = "google_sign_in";

    /**
     * Volatile so a thread reading it outside the lock sees a fully built instance.
     */
    private static volatile MRGSGoogleSignIn instance = null;

    protected MRGSGoogleSignIn() {
    }

    @NonNull
    @SuppressWarnings("unused")
    public static MRGSGoogleSignIn getInstance() {
        // The first check skips the lock once the instance exists; the second stops two threads
        // that both passed it from each creating one.
        if (instance == null) {
            synchronized (MRGSGoogleSignIn.class) {
                if (instance == null) {
                    instance = new GoogleSignInWrapper();
                }
            }
        }

        return instance;
    }

    @NonNull
    @Override
    @Deprecated
    public abstract MRGSAchievements getAchievements();

    @NonNull
    @Override
    @Deprecated
    public abstract MRGSLeaderBoards getLeaderBoards();
}
