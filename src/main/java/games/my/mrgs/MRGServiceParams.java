package games.my.mrgs;

import androidx.annotation.Nullable;

/**
 * What the SDK is started with: optionally the MRGS server host.
 */
public final class MRGServiceParams {

    @Nullable
    private String host;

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
