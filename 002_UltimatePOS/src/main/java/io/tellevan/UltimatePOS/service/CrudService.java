/*
 * Generic contract over entity T keyed by ID: lookup returning Optional, listing, deletion and
 * save.
 */
package io.tellevan.UltimatePOS.service;

import java.util.Optional;

public interface CrudService<T, ID> {
	Optional<T> get(ID id);
	Iterable<T> getAll();
	void delete(ID id);
	T save(T obj);
}
