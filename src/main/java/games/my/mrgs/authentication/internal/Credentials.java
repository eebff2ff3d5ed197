/*
 * A mutable holder filled in step by step during a login. The social id is fixed at construction.
 * The token, the user and the user id start null and are set independently.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;

/**
 * What a login gives: the token, the user and the user's id.
 */
public final class Credentials {

    @NonNull
    private final String socialId;
    @Nullable
    private MRGSAccessToken accessToken;
    @Nullable
    private MRGSUser user;
    /**
     * Kept apart from user, so it can be set without one. No setter compares it with
     * user.getUserId(), so the two can differ.
     */
    @Nullable
    private String userId;

    public Credentials(@NonNull String socialId) {
        this.socialId = socialId;
    }

    @Nullable
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(@Nullable MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @Nullable
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(@Nullable MRGSUser user) {
        this.user = user;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }
}
