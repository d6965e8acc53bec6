/*
 * Declares the Presentation service on top of message support and Criteria-function paging into
 * PresentationBtnDTO. Lookups go by clave within an Enterprise or Zone, by UUID, or by
 * SearchClaveDTO, with existence checks alongside. Listing and search methods take a String-keyed
 * filter map plus an Enterprise. The contract also covers validation, utility calculation from
 * price and cost, cost-variation reports, and supply lookups returned as KitComplexItemDTO or
 * Presentation lists.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PresentationModifier;
import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.domain.dto.KitComplexItemDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationBtnDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationSearchDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.SearchClaveDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface PresentationService extends MessageSupportService<Presentation, String>, PaginableServiceFunction<Presentation, String, PresentationBtnDTO> {
    Presentation getPresentationByClave(String clave, Enterprise owner);
    Presentation getPresentationByClaveAndZone(String clave, Zone zone);
    @Override
    Iterable<Presentation> getAll();
    Presentation update(Presentation presentation);

    /**
     * Overloaded with the findAllPaginable that takes a PresentationModifier. This version filters
     * by a map and returns PagePos of Presentation; the other returns PagePos of
     * PresentationBtnDTO.
     */
    PagePos<Presentation> findAllPaginable(int page, int size, Map<String, Object> filters, Enterprise enterprise);

    List<PresentationSearchDTO> findPresentationDTO(Map<String, Object> filters, Enterprise enterprise);

    List<PresentationSearchDTO> findPresentation(Map<String, Object> filters, Enterprise enterprise);
    Presentation getPresentationByUuuid(UUID nonStockItem);

    Presentation getPresentationWithItemInfo(UUID uuid, Enterprise enterprise);

    Presentation getPresentationByUuidAndEnterprise(UUID presentationUuid, Enterprise enterprise);

    Presentation getPresentationHidratedByUuidAndEnterprise(UUID presentationUuid, Enterprise enterprise);

    Presentation getPresentationByClaveAndEnterprise(String claveId, Enterprise owner);

    /**
     * The clave can be passed as a plain String or as a SearchClaveDTO.
     */
    Presentation getPresentationByClaveAndEnterprise(SearchClaveDTO barcode, Enterprise owner);

    /**
     * existBy is overloaded to check by SearchClaveDTO or by UUID within an Enterprise.
     */
    boolean existBy(SearchClaveDTO barcode, Enterprise enterprise);

    boolean existBy(UUID barcode, Enterprise enterprise);

    List<PresentationType> getPresentationTypes(PresentationType presentationType);

    PagePos<Map<?, ?>> getCostVariationByDatesWithPagination(int page, int size, Map<String, Object> filters, Enterprise enterprise);

    PagePos<Map<?, ?>> getCostVariationByPresentationAndDatesWithPagination(int page, int size, Map<String, Object> filters, Enterprise enterprise);

    /**
     * Takes a boxed Boolean newPresentation flag and reports through a String-keyed map.
     */
    Map<String, Object> validatePresentation(Presentation prerequisite, Enterprise enterprise, Boolean newPresentation);

    /**
     * Takes price, cost and a map of named BigDecimal values, and returns its results as a map of
     * named BigDecimals.
     */
    Map<String, BigDecimal> calculateUtility(BigDecimal pricePpi, BigDecimal cost, Map<String, BigDecimal> values);

    List<Map<String, Object>> searchByFilters(Map<String, Object> filters, Enterprise enterprise);

    List<KitComplexItemDTO> findSuppliesOfAnyKindOfProduct(Presentation presentation);

    List<KitComplexItemDTO> findSuppliesOfProduct(Presentation presentation);

    List<Presentation> getSaleProducts(Map<String, Object> filters, Enterprise enterprise);

    Presentation getByClaveAndZone(String key, Zone zone, Enterprise owner);

    PagePos<PresentationBtnDTO> findAllPaginable(int page, int size, PresentationModifier modifierPresentationLabel, Enterprise owner);

    List<Presentation> getSupplies(Map<String, Object> filters, Enterprise enterprise);

    PagePos<Presentation> getSaleProductsPaginated(int page, int size, Map<String, Object> filters, Enterprise owner);

    List<Presentation> getSupplyList(List<Presentation> list, Enterprise enterprise);
}
