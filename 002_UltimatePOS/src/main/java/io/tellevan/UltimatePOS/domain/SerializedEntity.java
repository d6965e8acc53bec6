/*
 * Empty marker interface implemented by Presentation and extended by SerializedEntityDestination.
 */
package io.tellevan.UltimatePOS.domain;

public interface SerializedEntity {
	
	
}
