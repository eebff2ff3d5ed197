/*
 * Stand-in for Didomi's user status: the vendors the user enabled.
 */
package io.didomi.sdk;

import java.util.Set;

public class UserStatus {

    private final Vendors vendors;

    UserStatus(Set<String> enabled) {
        vendors = new Vendors(new Global(enabled));
    }

    public Vendors getVendors() {
        return vendors;
    }

    public static class Vendors {

        private final Global global;

        Vendors(Global global) {
            this.global = global;
        }

        public Global getGlobal() {
            return global;
        }
    }

    public static class Global {

        private final Set<String> enabled;

        Global(Set<String> enabled) {
            this.enabled = enabled;
        }

        public Set<String> getEnabled() {
            return enabled;
        }
    }
}
