/*
 * Extends CRUD over Report with String ids and adds an Optional lookup by Enterprise and
 * ReportType.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Report;
import io.tellevan.UltimatePOS.domain.ReportType;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.Optional;

public interface ReportService extends CrudService<Report,String> {
  
  Optional<Report> findByEnterpriseAndType(Enterprise enterprise, ReportType configurable);
}
