package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Drives one web dialog shown by a WebViewInterface.
 */
public interface WebViewController {

    /**
     * @return true when the controller handled the URL, which the screen then doesn't load
     */
    boolean shouldOverrideUrlLoading(@NonNull String url);

    @NonNull
    String getUrl();

    /**
     * The screen was closed before the dialog finished.
     */
    void dismiss();

    /**
     * The browser package to open the dialog in, or null to pick one.
     */
    @Nullable
    String getCustomTabPackage();

    void saveStateToBundle(@NonNull Bundle bundle);
}
