/*
 * Spring Data CRUD repository for AverageCost entities keyed by UUID, with no custom queries.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.AverageCost;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface AverageCostRepository extends CrudRepository<AverageCost, UUID> {
}
