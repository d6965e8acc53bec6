/*
 * Reports the numeric access level an action requires before it may run.
 */
package io.tellevan.UltimatePOS.auth;

public interface HasLevelAccess {
    int getAccessLevel();
}
