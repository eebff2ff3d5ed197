/*
 * Keeps one lazily created instance per diagnostic class in a concurrent map, so every module
 * asking for the same class gets the same object.
 */
package games.my.mrgs.internal.integration;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one diagnostic object per class, shared by every module that reports to it.
 */
public final class MRGSIntegrationCheck {

    private static final Map<Class<?>, Object> diagnostics = new ConcurrentHashMap<>();

    private MRGSIntegrationCheck() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getDiagnosticInfo(Class<T> diagnosticClass) {
        // computeIfAbsent runs the factory at most once per key, even with concurrent callers.
        return (T) diagnostics.computeIfAbsent(diagnosticClass, c -> {
            try {
                Constructor<?> constructor = c.getDeclaredConstructor();
                // setAccessible allows a private no-argument constructor. A class without one
                // throws IllegalStateException, nothing is stored, and the next call tries again.
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Can't create diagnostic info " + c.getName(), e);
            }
        });
    }
}
