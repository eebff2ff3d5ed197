/*
 * Registers the recommendation module with the service under a fixed name, with the version and
 * build from MRGSRecommendationsVersion joined as "version:build".
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

// Класс-обертка кардинирующий работу с модулем рекомендационной системы.
class MRGSRecommendationsModule extends MRGSAdapterModule {

    @Override
    public String getName() {
        return "MRGSRecommendationsModule";
    }

    @Override
    public String getVersion() {
        return MRGSRecommendationsVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSRecommendationsVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    /**
     * Only marks the recommendation system as enabled in the integration check. Both bundles are
     * ignored, and init always reports success.
     */
    @Override
    public boolean init(MRGService service, Bundle optionsParams, Bundle sdkParams) {
        MRGSIntegrationCheck.getInstance().recSysEnabled();
        return true;
    }
}
