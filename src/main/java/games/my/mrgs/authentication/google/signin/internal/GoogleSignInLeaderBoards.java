/*
 * Holds the MRGSGoogleSignIn it came from, together with the Google account and player captured
 * when it was created. It keeps them exactly as given and adds no behaviour of its own.
 */
package games.my.mrgs.authentication.google.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;

import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.utils.optional.Optional;

/**
 * The leaderboards of the signed-in Google account and player at the time it was made.
 */
final class GoogleSignInLeaderBoards implements MRGSLeaderBoards {

    private final MRGSGoogleSignIn googleSignIn;
    /**
     * Optional, so an instance can exist when no account or player is present.
     */
    private final Optional<GoogleSignInAccount> account;
    private final Optional<Player> player;

    GoogleSignInLeaderBoards(MRGSGoogleSignIn googleSignIn, Optional<GoogleSignInAccount> account, Optional<Player> player) {
        this.googleSignIn = googleSignIn;
        this.account = account;
        this.player = player;
    }
}
