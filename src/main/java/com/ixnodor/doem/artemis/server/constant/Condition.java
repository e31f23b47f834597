package com.ixnodor.doem.artemis.server.constant;

import java.util.List;

/**
 * How the results of child criteria combine. The constant names are the lower-case condition
 * texts that rules store.
 */
public enum Condition {
    and {
        @Override
        public boolean calcResult(List<Boolean> results) {
            return results.stream().allMatch(Boolean::booleanValue);
        }
    },
    or {
        @Override
        public boolean calcResult(List<Boolean> results) {
            return results.stream().anyMatch(Boolean::booleanValue);
        }
    };

    public abstract boolean calcResult(List<Boolean> results);

    /**
     * True when the condition is "and" or "or" in any letter case.
     */
    public static boolean valide(String condition) {
        for (Condition c : values()) {
            if (c.name().equalsIgnoreCase(condition)) {
                return true;
            }
        }
        return false;
    }
}
