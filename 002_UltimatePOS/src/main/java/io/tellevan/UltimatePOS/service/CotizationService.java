/*
 * Declares the operations on Cotization records: creating one for an enterprise with an
 * OriginOperation, updating it, validating a request body, reading one by UUID within an
 * enterprise, and filtered paging into maps. It also inherits the generic CRUD, message-save and
 * paging contracts.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Cotization;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;
import java.util.UUID;

public interface CotizationService extends MessageSupportService<Cotization, String>, PaginableService<Cotization, String>{
    public Map<String, Object> create(Cotization cotization, Enterprise enterprise, OriginOperation originOperation); 
    public Map<String, Object> update(Cotization cotization, Enterprise enterprise);
    public PagePos<Map<String, Object>> findAllPaginableFilter(int pageNumber, int pageSize, SearchMovementOperationDTO searchDTO);
    public Cotization getForReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise);
    /**
     * Overloads update without an Enterprise and returns the Cotization itself rather than a
     * result map.
     */
    public Cotization update(Cotization requestCotization);
    public Map<String, Object> validateBody(Cotization cotization, Enterprise enterprise);
}
