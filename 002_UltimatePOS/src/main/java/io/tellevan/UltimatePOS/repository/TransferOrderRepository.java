package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.UUID;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.CrudRepository;

public interface TransferOrderRepository extends CrudRepository<TransferOrder, UUID> {

    /**
     * Get the purchase order by an UUID and and Enterprise associated to it that was sent, without any lock for update
     * @param transferOrderUuid UUID of the purchase order that will be get
     * @param enterprise Enterprise. A purchase order belongs to an enterprise, that is why it is required
     * @return Purchase order found, or else null!
     */
    TransferOrder getForReadByUuidAndEnterprise(UUID transferOrderUuid, Enterprise enterprise);

    /**
     * Get the purchase order by an UUID and and Enterprise associated to it that was sent, with a pessimistic lock
     * @param transferOrderUuid UUID of the purchase order that will be get
     * @param enterprise Enterprise. A purchase order belongs to an enterprise, that is why it is required
     * @return Purchase order found, or else null!
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    TransferOrder getForUpdateByUuidAndEnterprise(UUID transferOrderUuid, Enterprise enterprise);
}
