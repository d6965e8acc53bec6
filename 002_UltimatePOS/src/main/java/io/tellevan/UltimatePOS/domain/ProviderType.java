/*
 * Enumerates the two provider kinds, SERVICE and ITEM.
 */
package io.tellevan.UltimatePOS.domain;

public enum ProviderType {

	SERVICE,
	ITEM
	
}
