/*
 * Stores and reads string sets in the private SharedPreferences file mrgs_user_defaults of the
 * context that MRGService.service saved; both methods throw IllegalStateException before the SDK
 * has started.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's user defaults, kept in the app's SharedPreferences.
 */
public final class MRGS {

    private static final String USER_DEFAULTS = "mrgs_user_defaults";

    private MRGS() {
    }

    @Nullable
    public static Set<String> getUserDefaultsStrings(String key, @Nullable Set<String> defaultValue) {
        // The set from getStringSet must not be modified, so it is copied into a new HashSet; a
        // missing key yields defaultValue unchanged.
        Set<String> value = preferences().getStringSet(key, null);
        return value == null ? defaultValue : new HashSet<>(value);
    }

    public static void setUserDefaultsStrings(String key, @Nullable Set<String> value) {
        // apply() writes in the background; a null value removes the key.
        preferences().edit().putStringSet(key, value).apply();
    }

    private static SharedPreferences preferences() {
        Context context = MRGService.getAppContext();
        if (context == null) {
            throw new IllegalStateException("MRGService is not started");
        }
        return context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }
}
