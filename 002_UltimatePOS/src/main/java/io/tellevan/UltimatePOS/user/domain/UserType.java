/*
 * Lists the five user types, from SUPERUSER to COMISSION_AGENT.
 */
package io.tellevan.UltimatePOS.user.domain;

public enum UserType {
	SUPERUSER, EMPLOYEE, GROUP, WAITER, COMISSION_AGENT;
}
