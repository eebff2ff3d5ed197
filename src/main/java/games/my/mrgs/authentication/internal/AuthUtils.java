/*
 * Flattens users and tokens into Bundles under fixed string keys. Any MRGSUser or MRGSAccessToken
 * contributes its interface values; AuthUser and AuthToken also add the fields that only the same
 * package can read.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;

import java.util.Map;

/**
 * Turns users and tokens into the bundle MRGSSocial keeps.
 */
public final class AuthUtils {

    private AuthUtils() {
    }

    @NonNull
    public static Bundle toBundle(String socialId, @NonNull MRGSUser user) {
        Bundle bundle = new Bundle();
        bundle.putString("socialId", socialId);
        bundle.putString("userId", user.getUserId());
        bundle.putString("avatarUrl", user.getAvatarUrl());
        // Other MRGSUser implementations give only socialId, userId and avatarUrl.
        if (user instanceof AuthUser) {
            AuthUser authUser = (AuthUser) user;
            bundle.putString("fullName", authUser.fullName);
            bundle.putString("firstName", authUser.firstName);
            bundle.putString("lastName", authUser.lastName);
        }
        return bundle;
    }

    @NonNull
    public static Bundle toBundle(@Nullable MRGSAccessToken token) {
        Bundle bundle = new Bundle();
        // A null token gives an empty bundle rather than failing.
        if (token == null) {
            return bundle;
        }
        bundle.putString("accessToken", token.getAccessToken());
        if (token instanceof AuthToken) {
            AuthToken authToken = (AuthToken) token;
            bundle.putLong("expirationDate", authToken.expirationDate);
            for (Map.Entry<String, Object> param : authToken.optionalParams.entrySet()) {
                // Every value is stored as String.valueOf text, so 5 becomes "5" and null becomes
                // "null". A param key such as "accessToken" or "expirationDate" replaces the value
                // put above, because a Bundle keeps one value per key.
                bundle.putString(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return bundle;
    }
}
