/*
 * Saves transfer orders and finds one by folio text and status, both by delegating to an injected
 * PurchaseOrderRepository. Spring sets the repository and the entity manager through setter
 * injection before any call is made.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.repository.PurchaseOrderRepository;
import io.tellevan.UltimatePOS.service.PurchaseOrderService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PurchaseOrderServiceImpl extends BaseServiceImpl  implements PurchaseOrderService {
    private PurchaseOrderRepository purchaseOrderReporsitory;
    EntityManager entityManager;


    @Autowired
    public void setPurchaseOrderReporsitory(PurchaseOrderRepository purchaseOrderReporsitory) {
        this.purchaseOrderReporsitory = purchaseOrderReporsitory;
    }
    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    @Override
    public PagePos<TransferOrder> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
        return null;
    }

    @Override
    public Optional<TransferOrder> get(String id) {
        return null;
    }

    @Override
    public Iterable<TransferOrder> getAll() {
        return null;
    }

    @Override
    public void delete(String id) {

    }

    @Override
    public TransferOrder save(TransferOrder entity) {
        // An order with no UUID gets a random one before it is handed to the repository, so every
        // stored order carries an identifier. An order that already has one keeps it.
        if(entity.getUuid()==null){
            entity.setUuid(UUID.randomUUID());
        }

        return purchaseOrderReporsitory.save(entity);
    }

    @Override
    public TransferOrder getByFolio(String folio, OperationStatus status) {
        // The folio is matched as a substring and the status must match exactly. With a
        // single-entity return type, Spring Data gives null when no order matches and throws when
        // more than one does.
        return purchaseOrderReporsitory.findByFolioContainingAndStatus(folio,status);
    }

    @Override
    public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
        return null;
    }
}
