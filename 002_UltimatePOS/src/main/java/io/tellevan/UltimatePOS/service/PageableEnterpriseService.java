/*
 * Declares one filtered page lookup taking page, size, a String-keyed filter map and the
 * Enterprise to scope it to.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;

public interface PageableEnterpriseService<T,ID> {
    PagePos<?> findAllPaginableFilter(int page, int size, Map<String, Object> filters, Enterprise enterprise);
}
