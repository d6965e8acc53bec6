/*
 * Spring Data paging repository for MeasureUnit, looked up by SAT code.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.MeasureUnit;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface MeasureUnitRepository extends PagingAndSortingRepository<MeasureUnit, UUID> {
    /**
     * The argument is compared with the satCode property; the result is empty when there is no
     * match.
     */
    Optional<MeasureUnit> findBySatCode(String name);
}
