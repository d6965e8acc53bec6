package io.tellevan.UltimatePOS.spec.repository;

import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

/**
 * Spring Data CRUD repository for TransSpecCancellationProcessed keyed by UUID, with no added
 * queries.
 */
public interface TransSpecCancellationProcessedRepository extends CrudRepository<TransSpecCancellationProcessed, UUID>{
	
}
