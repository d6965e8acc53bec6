/*
 * Generic lookup of a T by id scoped to an enterprise, returning Optional.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.Optional;

public interface CRUDCatalogService <T, ID> {
	Optional<T> get(ID id, Enterprise enterprise);
}
