package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.SaleOrder;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

/**
 * Neither finder sets a lock mode, so ToUpdate and ToRead are only labels. Both run the same plain
 * uuid-and-enterprise query.
 */
public interface SaleOrderRepository extends CrudRepository<SaleOrder, UUID> {

    /**
     * Based on the UUID and Enterprise given get the Sale order that have the same
     *
     * @param uuid       Sale Order UUID
     * @param enterprise Sale Order Enterprise Place
     * @return Sale Order object or null!
     */
    SaleOrder getToUpdateByUuidAndEnterprise(UUID uuid, Enterprise enterprise);

    SaleOrder getToReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise);
}
