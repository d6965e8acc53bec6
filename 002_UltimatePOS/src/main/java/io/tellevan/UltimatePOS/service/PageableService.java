/*
 * Declares one Spring Data page lookup driven by a Pageable carrying page, size and sort.
 */
package io.tellevan.UltimatePOS.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PageableService<T> {
    Page<T> findAllPaginable(Pageable pageable);
}
