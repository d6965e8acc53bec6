/*
 * Enumerates the two system origins, LOCAL and CLOUD.
 */
package io.tellevan.UltimatePOS.domain;

public enum SystemOrigin {

	LOCAL, 
	CLOUD;
}
