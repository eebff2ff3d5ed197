/*
 * Carries one social network's profile as an MRGSUser made through Builder. The interface exposes
 * only the user id and avatar URL; AuthUtils reads the three name fields directly. The constructor
 * turns a null avatar URL into an empty string, so getAvatarUrl never returns null.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSUser;

/**
 * A user of one social network.
 */
public final class AuthUser implements MRGSUser {

    /**
     * Package-private so AuthUtils.toBundle can copy them; each name field stays null when its
     * with setter was not called.
     */
    final String userId;
    final String socialId;
    final String fullName;
    final String firstName;
    final String lastName;
    @NonNull
    final String avatarUrl;

    private AuthUser(Builder builder) {
        userId = builder.userId;
        socialId = builder.socialId;
        fullName = builder.fullName;
        firstName = builder.firstName;
        lastName = builder.lastName;
        avatarUrl = builder.avatarUrl == null ? "" : builder.avatarUrl;
    }

    @NonNull
    public static Builder builder(String userId, @NonNull String socialId) {
        return new Builder(userId, socialId);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @NonNull
    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public static final class Builder {

        private final String userId;
        private final String socialId;
        private String fullName;
        private String firstName;
        private String lastName;
        /**
         * Null until withAvatarUrl is called; the AuthUser constructor maps null to an empty
         * string.
         */
        private String avatarUrl;

        private Builder(String userId, String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        @NonNull
        public Builder withFullName(@Nullable String fullName) {
            this.fullName = fullName;
            return this;
        }

        @NonNull
        public Builder withFirstName(@Nullable String firstName) {
            this.firstName = firstName;
            return this;
        }

        @NonNull
        public Builder withLastName(@Nullable String lastName) {
            this.lastName = lastName;
            return this;
        }

        @NonNull
        public Builder withAvatarUrl(@Nullable String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        @NonNull
        public MRGSUser build() {
            // Does no validation and creates a new AuthUser each time from the builder's current
            // values.
            return new AuthUser(this);
        }
    }
}
