/*
 * Reads the host app's version name and version code from PackageManager on each getInstance call,
 * using the context MRGService.service stored; each returned object keeps the values it read.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host app's version, read from its package info.
 */
public final class MRGSApplication {

    private final String version;
    private final String build;

    private MRGSApplication(Context context) {
        // These defaults remain when the lookup fails or versionName is null, so version becomes
        // "" and build becomes "0".
        String versionName = "";
        long versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName == null ? "" : info.versionName;
            versionCode = info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.error("MRGSApplication can't read package info: " + e);
        }
        version = versionName;
        // build is the decimal text of the long code; for example, a code of 1042 gives "1042".
        build = String.valueOf(versionCode);
    }

    /**
     * Throws IllegalStateException before MRGService.service has run. Every call creates a new
     * instance and reads the package info again.
     */
    public static MRGSApplication getInstance() {
        Context context = MRGService.getAppContext();
        if (context == null) {
            throw new IllegalStateException("MRGService is not started");
        }
        return new MRGSApplication(context);
    }

    public String getApplicationVersion() {
        return version;
    }

    public String getApplicationBuild() {
        return build;
    }
}
