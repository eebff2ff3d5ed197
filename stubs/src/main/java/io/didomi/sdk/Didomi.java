/*
 * Stand-in for Didomi's consent SDK (not served). It keeps the notices published in Didomi's
 * console by API key (publishNotice, set up by a test or the example) and the user's choice in
 * the notice (setUserConsent), and reports readiness and consent to its listeners on the main
 * thread. An API key with no published notice fails, as a config that can't be fetched does.
 */
package io.didomi.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.ReadyEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Didomi {

    public interface DidomiCallable {
        void call() throws Exception;
    }

    private static Didomi instance = new Didomi();
    private static final Map<String, Boolean> notices = new HashMap<>();

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DidomiCallable> readyCallables = new CopyOnWriteArrayList<>();
    private final List<DidomiCallable> errorCallables = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean consentRequired;
    private UserStatus userStatus = new UserStatus(new HashSet<>());
    private boolean agreed;

    public static synchronized Didomi getInstance() {
        return instance;
    }

    /** The notice configured for this API key; consentRequired: the user must choose. */
    public static synchronized void publishNotice(String apiKey, boolean consentRequired) {
        notices.put(apiKey, consentRequired);
    }

    public static synchronized void reset() {
        instance = new Didomi();
        notices.clear();
    }

    public void initialize(Application application, DidomiInitializeParameters parameters) {
        Boolean required;
        synchronized (Didomi.class) {
            required = notices.get(parameters.apiKey);
        }
        main.post(() -> {
            if (required == null) {
                call(errorCallables);
                return;
            }
            consentRequired = required;
            for (EventListener listener : listeners) {
                listener.ready(new ReadyEvent());
            }
            call(readyCallables);
        });
    }

    /** The user's choice in the notice: the vendors they enabled. */
    public void setUserConsent(Set<String> enabledVendors) {
        main.post(() -> {
            userStatus = new UserStatus(new HashSet<>(enabledVendors));
            agreed = true;
            for (EventListener listener : listeners) {
                listener.consentChanged(new ConsentChangedEvent());
            }
        });
    }

    public void onReady(DidomiCallable callable) {
        readyCallables.add(callable);
    }

    public void onError(DidomiCallable callable) {
        errorCallables.add(callable);
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public boolean hasAcceptedAgreement() {
        return agreed;
    }

    public UserStatus getUserStatus() {
        return userStatus;
    }

    private static void call(List<DidomiCallable> callables) {
        for (DidomiCallable callable : callables) {
            try {
                callable.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
