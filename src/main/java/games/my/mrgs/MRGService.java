/*
 * Starts the SDK in one synchronized call. It stores the application context and params, records
 * the calling activity, and registers a lifecycle tracker that follows the latest activity. It
 * then creates and initializes each module class named in MRGSModules that can be loaded. Modules
 * get their settings two ways: MRGSModuleParams copies keyed by runtime class, and JSON objects
 * keyed by their top-level name. getAppContext stays null until service runs, which is why MRGS
 * and MRGSApplication throw before that.
 */
package games.my.mrgs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.utils.Preconditions;

import java.lang.reflect.Constructor;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's start. It keeps the application context, tracks the current activity and starts every
 * module listed in MRGSModules that the app includes.
 */
public final class MRGService {

    /**
     * Created eagerly; the state that service sets lives on this instance and in appContext.
     */
    private static final MRGService instance = new MRGService();
    /**
     * Static and volatile, so other threads see the context once service has set it.
     */
    private static volatile Context appContext;

    /**
     * Weak, so the SDK does not keep a destroyed activity alive. It starts empty, so
     * getCurrentActivity returns null until an activity is seen.
     */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private MRGServiceParams params;

    private MRGService() {
    }

    public static MRGService getInstance() {
        return instance;
    }

    @Nullable
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Starts the SDK. Call it once, from Application.onCreate or the first activity.
     *
     * @param settings the SDK settings; each top-level object configures one module by name,
     *                 for example "GoogleGames".
     */
    public static synchronized void service(@NonNull Context context,
                                            @NonNull MRGServiceParams params,
                                            @Nullable List<MRGSModuleParams> moduleParams,
                                            @Nullable JSONObject settings) {
        MRGSLog.function();
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkNotNull(params, "params cannot be null");

        // The application context is stored instead of the one passed in, so an activity passed
        // here is not held through this field.
        appContext = context.getApplicationContext();
        instance.params = params;
        if (context instanceof Activity) {
            instance.currentActivity = new WeakReference<Activity>((Activity) context);
        }
        // Lifecycle callbacks can be registered only on an Application context. Each call of
        // service registers another tracker.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(instance.new ActivityTracker());
        }

        // Keyed by runtime class, so when two params of one class are passed, the later one
        // replaces the earlier. What is stored is the result of copy(), not the caller's object.
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> paramsByClass = new HashMap<>();
        if (moduleParams != null) {
            for (MRGSModuleParams p : moduleParams) {
                paramsByClass.put(p.getClass(), p.copy());
            }
        }
        // Only top-level values that are JSON objects are kept; a key whose value is a string,
        // number or array is dropped. The example's SETTINGS yields the GoogleGames and Didomi
        // blocks.
        Map<String, JSONObject> jsonByName = new HashMap<>();
        if (settings != null) {
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject block = settings.optJSONObject(key);
                if (block != null) {
                    jsonByName.put(key, block);
                }
            }
        }

        // Modules start in MRGSModules declaration order. When init returns false, that is only
        // logged and the loop moves on to the next module.
        for (MRGSModules module : MRGSModules.values()) {
            MRGSModule instanceOfModule = loadModule(module);
            if (instanceOfModule != null) {
                boolean started = instanceOfModule.init(instance, params, paramsByClass, jsonByName);
                MRGSLog.d("MRGService module " + instanceOfModule.getName() + " "
                        + instanceOfModule.getVersionString() + (started ? " started" : " not started"));
            }
        }
    }

    /**
     * The module classes are package-private, so they are created through their declared
     * constructor. A module the app doesn't include is skipped.
     */
    @Nullable
    private static MRGSModule loadModule(MRGSModules module) {
        // Any failure other than a missing class is logged as an error and also yields null. This
        // covers a missing no-argument constructor, a constructor that throws, or a class that is
        // not an MRGSModule.
        try {
            Constructor<?> constructor = Class.forName(module.className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return (MRGSModule) constructor.newInstance();
        } catch (ClassNotFoundException e) {
            MRGSLog.d("MRGService module " + module.moduleName + " is not included, skipped");
        } catch (Exception e) {
            MRGSLog.error("MRGService couldn't create module " + module.moduleName + ": " + e);
        }
        return null;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Nullable
    public MRGServiceParams getServiceParams() {
        return params;
    }

    /**
     * Points currentActivity at the latest activity to be created, started or resumed. Pause and
     * stop leave it unchanged, so a backgrounded activity stays current until another appears or
     * it is destroyed.
     */
    private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Cleared only when the destroyed activity is the tracked one, so destroying an older
            // activity after a newer one resumed keeps the newer one.
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<Activity>(null);
            }
        }
    }
}
