package com.ixnodor.doem.artemis.server.constant;

/**
 * Level changes an assign rule can notify on (AssignRule.noticeLevelChanges).
 */
public enum LevelChangeEnum {
    /**
     * The new level is more severe than the last one.
     */
    UPGRADE {
        @Override
        public boolean match(SeverityLevelEnum lastLevel, SeverityLevelEnum currentLevel) {
            return currentLevel.isHigherThan(lastLevel);
        }
    },
    /**
     * The new level is less severe than the last one.
     */
    DOWNGRADE {
        @Override
        public boolean match(SeverityLevelEnum lastLevel, SeverityLevelEnum currentLevel) {
            return lastLevel.isHigherThan(currentLevel);
        }
    };

    public abstract boolean match(SeverityLevelEnum lastLevel, SeverityLevelEnum currentLevel);
}
