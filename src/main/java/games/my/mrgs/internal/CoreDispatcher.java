package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands what the modules report to the parts of the SDK that wait for it.
 */
public final class CoreDispatcher {

    private static final List<Consumer<ConsentStatus>> consentListeners = new CopyOnWriteArrayList<>();

    private CoreDispatcher() {
    }

    public static void addConsentStatusListener(Consumer<ConsentStatus> listener) {
        consentListeners.add(listener);
    }

    public static void dispatchConsentStatus(ConsentStatus status) {
        MRGSLog.d("CoreDispatcher consent status: " + status);
        for (Consumer<ConsentStatus> listener : consentListeners) {
            listener.accept(status);
        }
    }
}
