package io.tellevan.UltimatePOS.spec.repository;

import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedItem;
import io.tellevan.UltimatePOS.spec.repository.custom.CustomizedTransSpecCancellationProcessedItemRepository;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

/**
 * Spring Data repository for processed items keyed by UUID. It merges generated CRUD with the
 * preview, OData-filtered and per-cancellation queries of the customized fragment.
 */
public interface TransSpecCancellationProcessedItemRepository
		extends CrudRepository<TransSpecCancellationProcessedItem, UUID>,
		CustomizedTransSpecCancellationProcessedItemRepository {

}
