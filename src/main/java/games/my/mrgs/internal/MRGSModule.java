package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * One SDK module, created and started by MRGService.service.
 */
public interface MRGSModule {

    /**
     * @param moduleParams     the app's module params, keyed by their class
     * @param jsonModuleParams the settings' top-level objects, keyed by name
     * @return true when the module started
     */
    boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> jsonModuleParams);

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();
}
