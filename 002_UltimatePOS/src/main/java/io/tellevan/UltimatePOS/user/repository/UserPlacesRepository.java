/*
 * Marker interface with no methods that extends no Spring Data type.
 */
package io.tellevan.UltimatePOS.user.repository;

public interface UserPlacesRepository {

}
