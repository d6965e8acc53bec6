package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.ProductionOrder;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.UUID;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.CrudRepository;

public interface ProductionOrderRepository extends CrudRepository<ProductionOrder, UUID> {

    /**
     * Get the production order with an ID and an enterprise, without any lock for update.
     * @param productionOrder ID of the production order that will be return
     * @param enterprise Enterprise required to get the production order
     * @return Production order when any was found, or else null
     */
    ProductionOrder getForReadByUuidAndEnterprise(UUID productionOrder, Enterprise enterprise);


    /**
     * Get the production order with an ID and an enterprise, with a pessimistic lock for writing,
     * this lock wil be release either the transaction is commit or rollback.
     * @param productionOrder ID of the production order that will be return
     * @param enterprise Enterprise required to get the production order
     * @return Production order when any was found, or else null
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    ProductionOrder getForWriteByUuidAndEnterprise(UUID productionOrder, Enterprise enterprise);

}
