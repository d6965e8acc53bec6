/*
 * Allows an action when its required level is at most the current level: needing 3 with level 3
 * passes, needing 4 fails.
 */
package io.tellevan.UltimatePOS.auth;

public interface NeedLevelAuth {
    default boolean authLevel(HasLevelAccess action, int currentLevel) {
        return action.getAccessLevel() <= currentLevel;
    }
}
