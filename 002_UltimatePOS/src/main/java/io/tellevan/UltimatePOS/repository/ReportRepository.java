/*
 * Spring Data repository for Report entities keyed by UUID, adding a lookup of one report per
 * enterprise and report type.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Report;
import io.tellevan.UltimatePOS.domain.ReportType;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ReportRepository extends PagingAndSortingRepository<Report, UUID> {

    /**
     * Gives an empty Optional rather than null when no report matches.
     */
    Optional<Report> findByEnterpriseAndType(Enterprise enterprise, ReportType type);
}
