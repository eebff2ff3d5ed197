package games.my.mrgs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps what the social modules report: the social network of the latest login and the user info
 * of the signed-in user.
 */
public final class MRGSSocial {

    private static volatile String loginSocialId;
    private static volatile Bundle userInfo = new Bundle();

    private MRGSSocial() {
    }

    public static void onLogin(String socialId) {
        MRGSLog.d("MRGSSocial login with " + socialId);
        loginSocialId = socialId;
    }

    public static void setUserInfo(@NonNull Bundle info) {
        userInfo = new Bundle(info);
    }

    @Nullable
    public static String getLoginSocialId() {
        return loginSocialId;
    }

    @NonNull
    public static Bundle getUserInfo() {
        return new Bundle(userInfo);
    }
}
