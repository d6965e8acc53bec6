/*
 * Declares measure unit catalog operations: an Optional lookup by satCode, a text search returning
 * SearchMeasureUnitDTO rows for an enterprise, and the inherited message-save, enterprise paging
 * and catalog CRUD contracts.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.MeasureUnit;
import io.tellevan.UltimatePOS.domain.dto.measuerUnit.SearchMeasureUnitDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.Optional;

public interface MeasureUnitService extends MessageSupportService<MeasureUnit, String>, PageableEnterpriseService<MeasureUnit,String>, CRUDCatalogService<MeasureUnit, String> {
    public Optional<MeasureUnit> findBySatCode(String satCode);
    public List<SearchMeasureUnitDTO> findMeasureUnit( String search,Enterprise enterprise);
}
