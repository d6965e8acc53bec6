/*
 * Extends CrudService with two filtered page lookups, which share the page, size and filter-map
 * parameters, and a getOwner accessor returning a User.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;

public interface PaginableService<T, ID> extends CrudService<T, ID> {
    PagePos<?> findAllPaginableFilter(int page, int size, Map<String, Object> filters);
    PagePos<?> findAllPaginableDTOFilter(int page, int size, Map<String, Object> filters);
    User getOwner();
}
