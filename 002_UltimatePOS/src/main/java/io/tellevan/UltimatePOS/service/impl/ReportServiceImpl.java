/*
 * Reads, saves and deletes reports through the injected ReportRepository, turning the string ids
 * used by callers into the UUID keys the repository expects.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Report;
import io.tellevan.UltimatePOS.domain.ReportType;
import io.tellevan.UltimatePOS.repository.ReportRepository;
import io.tellevan.UltimatePOS.service.ReportService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportServiceImpl implements ReportService {

    private ReportRepository reportRepository;

    @Autowired
    public void setReportRepository(ReportRepository reportRepository) {
        this.reportRepository = reportRepository;
    }

    @Override
    public Optional<Report> findByEnterpriseAndType(Enterprise owner, ReportType type) {

        // Looks a report up by owning enterprise and report type together. The result is empty
        // when that enterprise has no report of that type.
        return reportRepository.findByEnterpriseAndType(owner, type);
    }

    @Override
    public Optional<Report> get(String id) {
        // UUID.fromString throws IllegalArgumentException for a string that is not in UUID form,
        // so a malformed id fails before any repository lookup.
        return reportRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<Report> getAll() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void delete(String id) {
        // The same UUID parsing as get applies here, so a malformed id throws before anything is
        // deleted.
        reportRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public Report save(Report entity) {
        return reportRepository.save(entity);
    }

}
