/*
 * Spring Data repository for UseCfdi entities keyed by UUID, looked up by name or by their
 * CUsoCFDI code.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.sat.domain.UseCfdi;
import io.tellevan.UltimatePOS.sat.jaxb.CUsoCFDI;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface UseCfdiRepository extends PagingAndSortingRepository<UseCfdi, UUID> {

    UseCfdi findByName(String name);

    /**
     * Returns null when no entity carries the given CUsoCFDI value.
     */
    UseCfdi findBySatCode(CUsoCFDI satCode);
}
