package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;

public final class FacebookUtils {

    private FacebookUtils() {
    }

    /**
     * Where Facebook's dialogs send the browser back to the app: the host app declares the scheme
     * "fb" + its app id for CustomTabMainActivity (see README).
     */
    @NonNull
    public static String getRedirectUrl(String appId) {
        return "fb" + appId + "://authorize";
    }
}
