package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;

/**
 * What the SDK is started with: the app id and secret, and optionally the MRGS server host.
 */
public final class MRGServiceParams {

    @NonNull
    private final String appId;
    @NonNull
    private final String secret;
    @Nullable
    private String host;

    private MRGServiceParams(@NonNull String appId, @NonNull String secret) {
        this.appId = appId;
        this.secret = secret;
    }

    @NonNull
    public static MRGServiceParams init(@NonNull String appId, @NonNull String secret) {
        Preconditions.checkStringNotEmpty(appId, "appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(secret, "secret cannot be null or empty");
        return new MRGServiceParams(appId, secret);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getSecret() {
        return secret;
    }

    @Nullable
    public String getHost() {
        return host;
    }

    /**
     * Points the SDK at another MRGS server, for example "http://127.0.0.1:8080/".
     */
    public void setHost(@Nullable String host) {
        this.host = host;
    }
}
