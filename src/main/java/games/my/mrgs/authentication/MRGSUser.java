package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

public interface MRGSUser {

    String getUserId();

    /**
     * "" when the user has no avatar.
     */
    @NonNull
    String getAvatarUrl();
}
