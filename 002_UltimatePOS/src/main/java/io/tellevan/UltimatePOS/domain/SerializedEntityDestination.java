/*
 * Marker subtype whose goingTo returns the destination Places.
 */
package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.user.domain.Place;

import java.util.List;

public interface SerializedEntityDestination extends SerializedEntity {

	List<Place> goingTo();
}
