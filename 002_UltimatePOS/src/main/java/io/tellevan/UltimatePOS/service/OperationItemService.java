/*
 * Declares the service contract for OperationItem entities keyed by a String id, joining message
 * support and filtered paging with CRUD through its two parent interfaces. Beyond single-item get,
 * save and delete, it looks items up by Operation, Presentation, UUID or clave, and finds items
 * related to a given item. Several checks over item lists each return their outcome as a
 * String-keyed map.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.dto.OperationItemSearchDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface OperationItemService extends MessageSupportService<OperationItem, String>, PaginableService<OperationItem, String> {

    OperationItem getItem(String id);
    /**
     * The Override annotation makes compilation fail if no parent interface declares a matching
     * save.
     */
    @Override
    OperationItem save(OperationItem item);

    void deleteItem(String id);

    @Override
    Iterable<OperationItem> getAll();

    OperationItemSearchDTO getOperationItemSearchDTOByOperation(UUID operationUuid, UUID presentationItem);

    /**
     * validateItems and validateSupplies take the same arguments (items, status, enterprise), so a
     * call site can switch between them without other changes.
     */
    Map<String, Object> validateItems(List<OperationItem> items, OperationStatus status, Enterprise enterprise);

    Map<String, Object> validateCost(List<OperationItem> items);

    List<OperationItem> getItemsOperation(UUID operation);

    /**
     * Takes a clave, a BigDecimal amount and the Place to search within.
     */
    List<OperationItem> getOperationItemForClave(String clave, BigDecimal amount, Place place);

    Map<String, Object> validateItemsByProvider(List<OperationItem> items, Provider provider);

    void setIgnorable(OperationItem item);

    OperationItem getByOperationAndPresentation(Operation operation, Presentation presentation);

    Map<String, Object> validateSupplies(List<OperationItem> items, OperationStatus status, Enterprise enterprise);

    OperationItem getByUuidAndOperation(UUID uuid, Operation operation);

    List<OperationItem> getBrothersItems(OperationItem operationItem);

    List<OperationItem> getChildsItems(OperationItem operationItem);

    Map<String, Object> validateStampItems(List<OperationItem> items, Enterprise enterprise);


}
