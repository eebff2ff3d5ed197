package games.my.mrgs.internal;

import android.content.Context;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * Ids the SDK keeps on the device.
 */
public final class MRGSIDCache {

    private MRGSIDCache() {
    }

    /**
     * The hash of the user's GDPR state, kept in the "mrgsgdpr" preferences under "gdprHash".
     */
    public static Optional<String> getGDPRHash() {
        Context context = MRGService.getAppContext();
        String hash = context == null ? null
                : context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).getString("gdprHash", null);
        return MRGSStringUtils.isEmpty(hash) ? Optional.<String>empty() : Optional.of(hash);
    }
}
