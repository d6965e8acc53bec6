/*
 * Declares three read queries over processed cancellation items. The first computes a preview for
 * a place and date range before anything is stored. The second is a listing shaped by an OData
 * query. The third returns every item belonging to one cancellation id.
 */
package io.tellevan.UltimatePOS.spec.repository.custom;

import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedItem;
import io.tellevan.UltimatePOS.util.HODataQuery;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.apache.olingo.server.api.ODataApplicationException;

public interface CustomizedTransSpecCancellationProcessedItemRepository {

	List<TransSpecCancellationProcessedItem> getTransSpecCancellationProcessedItemPreview(UUID placeUuid, LocalDate initialDate, LocalDate endDate);

	List<TransSpecCancellationProcessedItem> getTransSpecCancellationProcessedItemOptional(HODataQuery hodataQuery) throws ODataApplicationException;

	List<TransSpecCancellationProcessedItem> getTransSpecCancellationProcessedItemsByCancellation(UUID specCancellation);

	
	
}
