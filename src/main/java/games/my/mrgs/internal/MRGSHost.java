/*
 * Resolves the MRGS server base URL on every call. It falls back to DEFAULT_HOST when the params
 * or their host are missing or empty.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The MRGS server's base URL. MRGServiceParams.setHost replaces the default.
 */
public final class MRGSHost {

    static final String DEFAULT_HOST = "https://mrgs.my.games/";

    public String getMRGSHost() {
        MRGServiceParams params = MRGService.getInstance().getServiceParams();
        String host = params != null ? params.getHost() : null;
        if (MRGSStringUtils.isEmpty(host)) {
            return DEFAULT_HOST;
        }
        // Adds a trailing slash so callers can append a path directly; "api" becomes "api/".
        return host.endsWith("/") ? host : host + "/";
    }
}
