/*
 * Holds one social network's access token as an MRGSAccessToken made through Builder. Only the
 * token string is reachable through the interface. AuthUtils, in the same package, reads the
 * expiration date and extra params straight from the package-private fields.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An access token of one social network, with its expiration date (0 when unknown) and extra
 * params.
 */
public final class AuthToken implements MRGSAccessToken {

    final String socialId;
    final String accessToken;
    final long expirationDate;
    /**
     * Never null: Builder starts with an empty map and turns a null argument into one, so
     * AuthUtils can iterate it without a check.
     */
    final Map<String, Object> optionalParams;

    private AuthToken(Builder builder) {
        socialId = builder.socialId;
        accessToken = builder.accessToken;
        expirationDate = builder.expirationDate;
        optionalParams = builder.optionalParams;
    }

    @NonNull
    public static Builder builder(@NonNull String socialId) {
        return new Builder(socialId);
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    public static final class Builder {

        private final String socialId;
        /**
         * Stays null unless withAccessToken is called; build does not check it.
         */
        private String accessToken;
        private long expirationDate;
        private Map<String, Object> optionalParams = Collections.emptyMap();

        private Builder(String socialId) {
            this.socialId = socialId;
        }

        @NonNull
        public Builder withAccessToken(@Nullable String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        @NonNull
        public Builder withExpirationDate(long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        @NonNull
        public Builder withOptionalParams(@Nullable Map<String, Object> optionalParams) {
            // Copying the map means later changes to the caller's map don't reach the token.
            this.optionalParams = optionalParams == null ? Collections.<String, Object>emptyMap() : new HashMap<>(optionalParams);
            return this;
        }

        @NonNull
        public MRGSAccessToken build() {
            // Each call makes a new token from the builder's current values, so one builder can
            // produce several tokens.
            return new AuthToken(this);
        }
    }
}
