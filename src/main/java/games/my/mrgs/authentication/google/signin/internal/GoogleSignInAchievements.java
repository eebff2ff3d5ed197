package games.my.mrgs.authentication.google.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.utils.optional.Optional;

/**
 * The achievements of the signed-in Google account and player at the time it was made.
 */
final class GoogleSignInAchievements implements MRGSAchievements {

    private final Optional<GoogleSignInAccount> account;
    private final Optional<Player> player;

    GoogleSignInAchievements(Optional<GoogleSignInAccount> account, Optional<Player> player) {
        this.account = account;
        this.player = player;
    }
}
